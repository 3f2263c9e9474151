/*
 * Checks the settings and help screens under Robolectric. Values edited on the settings screen,
 * including a picked colour, must reach PWXApplication's static fields once the launcher gets the
 * settings result. Changed colours must repaint the connected home grid, and help must show both
 * the app version and the Gateway's VERSION. The first test runs without a gateway; the other two
 * start one through GatewaySession, and tearDown disconnects and stops it after each test.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
	GatewaySession session = new GatewaySession();

	@After
	public void tearDown() {
		session.stop();
	}

	static void type(SettingsPreferences screen, String key, String text) {
		EditTextPreference pref = (EditTextPreference) screen.findPreference(key);
		// Opens the preference's dialog, types the text and presses OK, as a user would, so the
		// preference's own change handling runs. Idling then delivers any posted work.
		pref.performClick(screen.getPreferenceScreen());
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void sliders(View v, List<SeekBar> found) {
		// Collects SeekBars depth first, in view order; the test takes the first three as red,
		// green and blue.
		if (v instanceof SeekBar) found.add((SeekBar) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sliders(((ViewGroup) v).getChildAt(i), found);
	}

	@Test
	public void settingsEditedOnTheScreenReachTheApp() {
		// A colour set on an earlier visit is shown again, not reset to the default.
		GatewaySession.prefs().edit().putInt("app_fg_color", 0xFF336699).commit();
		ActivityController<PWXApp> launcher = Robolectric.buildActivity(PWXApp.class).setup();
		shadowOf(launcher.get()).clickMenuItem(R.id.menu_prefs);
		Intent settings = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
		SettingsPreferences screen = Robolectric.buildActivity(SettingsPreferences.class, settings).setup().get();

		type(screen, "ip_address_preference", "127.0.0.1");
		type(screen, "ip_port_preference", "2202");
		// The mode list's choice, as its dialog stores it.
		((ListPreference) screen.findPreference("connect_mode_preference")).setValue("2");

		// The background colour: red, green and blue on the picker, then OK.
		AmbilWarnaPreference bg = (AmbilWarnaPreference) screen.findPreference("app_bg_color");
		bg.performClick(screen.getPreferenceScreen());
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> rgb = new ArrayList<>();
		sliders(picker.getWindow().getDecorView(), rgb);
		// Progress 0x10, 0x20 and 0x30 are expected to give 0xFF102030: opaque, with one byte per
		// channel in red, green, blue order.
		rgb.get(0).setProgress(0x10);
		rgb.get(1).setProgress(0x20);
		rgb.get(2).setProgress(0x30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		shadowOf(Looper.getMainLooper()).idle();
		screen.finish();
		// The launcher takes up the new preferences when the settings result arrives, so the
		// static fields are checked after receiveResult.
		shadowOf(launcher.get()).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals("127.0.0.1", PWXApplication.mIPAddress);
		assertEquals("2202", PWXApplication.mIPPort);
		assertEquals("2", PWXApplication.mConnectMode);
		assertEquals(0xFF102030, PWXApplication.bg_color);
		// The foreground colour was never touched on the screen, so it keeps the value committed
		// before the screen opened.
		assertEquals(0xFF336699, PWXApplication.fg_color);
	}

	@Test
	public void changedColoursShowOnTheGrid() throws Exception {
		session.start().settings();
		ObjectListDisplay home = GatewaySession.connect().get();
		shadowOf(home).clickMenuItem(R.id.menu_prefs);
		Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
		// The colours are written straight to the preferences while settings is open; the result
		// alone must make home repaint its background and the grid's text.
		GatewaySession.prefs().edit().putInt("app_bg_color", 0xFF204060).putInt("app_fg_color", 0xFFE0E0E0).commit();
		shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(0xFF204060, ((ColorDrawable) home.findViewById(R.id.ObjectListLayout).getBackground()).getColor());
		GridView rooms = (GridView) home.findViewById(R.id.foldergrid);
		assertEquals(0xFFE0E0E0, ConnectTest.cell(rooms, 0).getCurrentTextColor());
	}

	@Test
	public void helpShowsAppAndGatewayVersions() throws Exception {
		session.start().settings();
		ObjectListDisplay home = GatewaySession.connect().get();
		shadowOf(home).clickMenuItem(R.id.menu_help);
		HelpMain help = Robolectric.buildActivity(HelpMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The gateway part comes from the handshake, where the Gateway answers with "PCS PIM-IP2/"
		// followed by VERSION.
		assertEquals("App: 1.0.12, Gateway: " + gateway.Gateway.VERSION,
				((TextView) help.findViewById(R.id.textViewVersion)).getText().toString());
	}
}
