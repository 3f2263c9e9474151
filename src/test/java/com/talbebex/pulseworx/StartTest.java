/*
 * Checks app start with no gateway and no settings. The manifest's PWXApplication is in place,
 * with a client whose native library reports network 0. The launcher shows its splash and the
 * versioned title, and its first menu item points to Settings.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashTitleAndMenu() {
		// The manifest's Application ran InitApplication: preferences, client and native library.
		assertTrue(RuntimeEnvironment.getApplication() instanceof PWXApplication);
		assertNotNull(PWXApplication.client);
		assertEquals(0, PWXApplication.client.getPwxLib().networkId());

		PWXApp app = Robolectric.buildActivity(PWXApp.class).setup().get();
		assertEquals(View.VISIBLE, app.findViewById(R.id.splash).getVisibility());
		assertEquals("PulseWorx 1.0.12", ((TextView) app.findViewById(R.id.title_bar)).getText().toString());

		// The PopupMenu only supplies an empty Menu; onCreateOptionsMenu is called by hand so the
		// item titles can be read.
		Menu menu = new PopupMenu(app, app.findViewById(R.id.splash)).getMenu();
		app.onCreateOptionsMenu(menu);
		assertEquals("Use Settings To Get Started", menu.findItem(R.id.menu_connect).getTitle().toString());
		assertEquals("Settings", menu.findItem(R.id.menu_prefs).getTitle().toString());
		assertEquals("Help", menu.findItem(R.id.menu_help).getTitle().toString());
	}
}
