/*
 * Robolectric tests that control devices through the app's screens against a GatewaySession
 * gateway. setUp connects and keeps the home display; helpers open a room from it, find a device's
 * cell, open a device's control page and wait for the page's spinner to go away. The tests cover
 * tap toggling, on and off buttons, dimming, keypad buttons with links, a link id above 127, the
 * timeout message, and the help and disconnect menu items, where the test passes each activity
 * result down by hand.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	GatewaySession session = new GatewaySession();
	ObjectListDisplay home;

	@Before
	public void setUp() throws Exception {
		session.start().settings();
		home = GatewaySession.connect().get();
	}

	@After
	public void tearDown() {
		session.stop();
	}

	/** The room's grid, as a tap on the room opens it. */
	ObjectListDisplay room(String name) {
		// Clicks the cell whose name matches, then builds the most recently started display with
		// setup so it runs through its whole start lifecycle.
		GridView rooms = (GridView) home.findViewById(R.id.foldergrid);
		for (int i = 0; i < rooms.getAdapter().getCount(); i++)
			if (((PWXBase) rooms.getAdapter().getItem(i)).getName().equals(name))
				rooms.getAdapter().getView(i, null, rooms).performClick();
		return Robolectric.buildActivity(ObjectListDisplay.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	static View cell(ObjectListDisplay room, String device) {
		GridView grid = (GridView) room.findViewById(R.id.foldergrid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((PWXBase) grid.getAdapter().getItem(i)).getName().equals(device))
				return grid.getAdapter().getView(i, null, grid);
		// The error message is the device name that was not found in the grid.
		throw new AssertionError(device);
	}

	/** A long tap (a tap for a keypad) opens the device's control page. */
	static ObjectDisplay page(ObjectListDisplay room, String device, boolean longTap) {
		View cell = cell(room, device);
		if (longTap) cell.performLongClick(); else cell.performClick();
		Intent intent = shadowOf(room).getNextStartedActivity();
		// The next started activity must be the device's control page, otherwise the tap opened
		// something else.
		assertEquals(ObjectDisplay.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ObjectDisplay.class, intent).setup().get();
	}

	static void waitForAnswer(ObjectDisplay page) {
		// The spinner must be up right after the command is sent; the wait ends when the gateway's
		// answer removes it.
		assertNotNull(page.findViewById(R.id.spinnerlayout));
		GatewaySession.waitFor(() -> page.findViewById(R.id.spinnerlayout) == null);
	}

	@Test
	public void tapTogglesOneChannel() {
		ObjectListDisplay outside = room("Outside");
		cell(outside, "Porch Module 2").performClick();
		// Unit 12 has two channels. Tapping channel 2 switches only it, and channel 1 stays at 0.
		GatewaySession.waitFor(() -> PWXApplication.findPWXObject(12, 2).getState() == 100);
		assertEquals(0, PWXApplication.findPWXObject(12, 1).getState());

		cell(outside, "Porch Module 2").performClick();
		GatewaySession.waitFor(() -> PWXApplication.findPWXObject(12, 2).getState() == 0);
	}

	@Test
	public void onAndOffButtons() {
		ObjectDisplay page = page(room("Kitchen"), "Counter", true);
		Button on = (Button) page.getWindow().getDecorView().findViewWithTag("On");
		Button off = (Button) page.getWindow().getDecorView().findViewWithTag("Off");
		// The device is off at the start, so the Off button is the one shown in black.
		assertEquals(Color.BLACK, off.getCurrentTextColor());

		on.performClick();
		waitForAnswer(page);
		assertEquals(100, PWXApplication.findPWXObject(11).getState());
		assertEquals(Color.BLACK, on.getCurrentTextColor());

		off.performClick();
		waitForAnswer(page);
		assertEquals(0, PWXApplication.findPWXObject(11).getState());
		assertEquals(Color.BLACK, off.getCurrentTextColor());
	}

	@Test
	public void dimSendsTheLevelOnRelease() {
		ObjectDisplay page = page(room("Living Room"), "Lamp", true);
		SeekBar dim = (SeekBar) page.getWindow().getDecorView().findViewWithTag("Dim");
		dim.setProgress(40);
		// setProgress does not fire the touch callbacks, so the test calls onStopTrackingTouch
		// itself; the level is sent at that point.
		shadowOf(dim).getOnSeekBarChangeListener().onStopTrackingTouch(dim);
		waitForAnswer(page);
		assertEquals(40, PWXApplication.findPWXObject(10).getState());
		assertEquals(40, dim.getProgress());
	}

	@Test
	public void keypadButtonSendsItsLinkThenTheOtherCommand() {
		ObjectDisplay page = page(room("Kitchen"), "Keypad", false);
		Button all = (Button) page.getWindow().getDecorView().findViewWithTag("Bulb1");
		// The Bulb1 button is labelled with its link's name, All Lights, the same name the sample
		// design gives link 1.
		assertEquals("All Lights", all.getText().toString());

		all.performClick();
		waitForAnswer(page);
		// Black text marks the button as lit once its link is active; the gateway then reports
		// both lamp and counter on.
		assertEquals(Color.BLACK, all.getCurrentTextColor());
		GatewaySession.waitFor(() -> PWXApplication.findPWXObject(10).getState() == 100
				&& PWXApplication.findPWXObject(11).getState() == 100);

		// The button is lit now, so the next press deactivates the link.
		all.performClick();
		waitForAnswer(page);
		// White text is the unlit button after the deactivating press.
		assertEquals(Color.WHITE, all.getCurrentTextColor());
		GatewaySession.waitFor(() -> PWXApplication.findPWXObject(10).getState() == 0);

		// A button that only sends its link's devices off leaves the keypad's indicators as they
		// are, so the counter's report alone ends the spinner. The counter is switched on
		// directly, which lights no button.
		PWXDevice counter = (PWXDevice) PWXApplication.findPWXObject(11);
		// The counter is given its own command and link settings for a direct switch, so turning
		// it on changes no keypad indicator.
		counter.setCmdLinkInfo((byte) 0xFF, (byte) 0, true, (byte) 0xFF, (byte) 0, true);
		counter.turnOn();
		GatewaySession.waitFor(() -> counter.getState() == 100);
		((PWXDevice) PWXApplication.findPWXObject(20)).buttonInfo[1].cmds[0] = (byte) PWXDevice.PIM_XMT_GotoOff;
		((Button) page.getWindow().getDecorView().findViewWithTag("Bulb2")).performClick();
		GatewaySession.waitFor(() -> counter.getState() == 0 && page.findViewById(R.id.spinnerlayout) == null);
		// Advancing the clock by five seconds would show a timeout toast if the spinner's wait
		// were still pending; there must be none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkAbove127SwitchesAndDims() {
		// The sample's lamp also answers link 200, which goes out as the one byte C8.
		PWXDevice lamp = (PWXDevice) PWXApplication.findPWXObject(10);
		// (byte)200 is -56 in Java, but the bit pattern 0xC8 is what goes out, so the gateway sees
		// link 200.
		lamp.setCmdLinkInfo((byte) 200, (byte) PWXDevice.PIM_XMT_GotoOn, false, (byte) 200, (byte) PWXDevice.PIM_XMT_GotoOff, false);
		lamp.turnOn();
		GatewaySession.waitFor(() -> lamp.getState() == 100);
		lamp.dimToLevel(40);
		GatewaySession.waitFor(() -> lamp.getState() == 40);
		lamp.turnOff();
		GatewaySession.waitFor(() -> lamp.getState() == 0);
	}

	@Test
	public void noAnswerEndsInTheTimeoutMessage() {
		ObjectDisplay page = page(room("Kitchen"), "Counter", true);
		// The counter is off already, so the gateway has no change to report.
		((Button) page.getWindow().getDecorView().findViewWithTag("Off")).performClick();
		// Advancing the main looper by five seconds lets the spinner's timeout fire, and the toast
		// names the device that was waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("Timeout waiting for Counter", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageMenuHelpAndDisconnectCloseTheDisplays() {
		ObjectListDisplay kitchen = room("Kitchen");
		ObjectDisplay page = page(kitchen, "Counter", true);
		shadowOf(page).clickMenuItem(R.id.menu_object_help);
		// The help page is started from the page's menu, and building it must yield a content
		// view.
		HelpDevice help = Robolectric.buildActivity(HelpDevice.class, shadowOf(page).getNextStartedActivity()).setup().get();
		assertNotNull(shadowOf(help).getContentView());

		// Disconnect on the page goes back as a result through the room to the home display.
		shadowOf(page).clickMenuItem(R.id.menu_connect);
		assertTrue(page.isFinishing());
		// Robolectric does not deliver results on its own, so each result is handed down: page to
		// kitchen, then kitchen to home. Home is the base display, so it restarts PWXApp.
		shadowOf(kitchen).receiveResult(page.getIntent(), Activity.RESULT_OK, shadowOf(page).getResultIntent());
		assertTrue(kitchen.isFinishing());
		Intent fromRoom = shadowOf(kitchen).getResultIntent();
		shadowOf(home).receiveResult(fromRoom, Activity.RESULT_OK, fromRoom);
		assertTrue(home.isFinishing());
		assertEquals(PWXApp.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
