package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

/**
 * Test helper: the gateway stand-in on a free loopback port, settings pointed at it, and the app
 * connected to it through the launcher's menu.
 */
class GatewaySession {
	static final File SAMPLE = new File("stubs/gateway");

	Gateway gateway;
	int port;

	GatewaySession start(File folder, String user, String password, boolean readOnly) throws Exception {
		gateway = new Gateway(folder, 0, user, password, readOnly);
		port = gateway.start();
		return this;
	}

	GatewaySession start() throws Exception {
		return start(SAMPLE, null, null, false);
	}

	/** Primary address at the stand-in, then the given key/value pairs; read as PWXApp does. */
	void settings(String... pairs) {
		SharedPreferences.Editor e = prefs().edit()
				.putString("ip_address_preference", "127.0.0.1")
				.putString("ip_port_preference", String.valueOf(port))
				.putString("connect_mode_preference", "2")
				.putString("timeout_preferences", "5000");
		for (int i = 0; i < pairs.length; i += 2) e.putString(pairs[i], pairs[i + 1]);
		e.commit();
		PWXApplication.getPreferences();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.talbebex.pulseworx2_preferences", 0);
	}

	/** Menu Connect on the launcher; returns the launcher's controller once the gateway answered. */
	static ActivityController<PWXApp> clickConnect() {
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		ActivityController<PWXApp> launcher = Robolectric.buildActivity(PWXApp.class).setup();
		shadowOf(launcher.get()).clickMenuItem(R.id.menu_connect);
		return launcher;
	}

	/** Connects and returns the home display that PWXApp started. */
	static ActivityController<ObjectListDisplay> connect() {
		ActivityController<PWXApp> launcher = clickConnect();
		Intent home = nextStarted(launcher.get());
		assertEquals(ObjectListDisplay.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(ObjectListDisplay.class, home).setup();
	}

	static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void stop() {
		PWXApplication.app.disconnectFromPWXServer(true);
		PWXApplication.appState = new PWXApplication.AppState();
		PWXApplication.scheduleIsModified = false;
		if (gateway != null) gateway.stop();
	}
}
