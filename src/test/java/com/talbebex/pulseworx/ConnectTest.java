/*
 * Robolectric tests of connecting to a gateway that GatewaySession runs on a local port. Each test
 * starts the session, writes preferences, connects through the launcher and checks screens, stored
 * state or toast text, and tearDown stops the session. The tests cover the room and device grids
 * with live state, each connect mode and login, discovery without an answer, a design that cannot
 * load, framing of received packets, the home-display setting, connect error messages, and the
 * three ways a connection ends: by the menu, by the gateway going away, and by network changes.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;

import gateway.Gateway;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so every test gets its own session, and tearDown
	 * stops it even after a failed assertion.
	 */
	GatewaySession session = new GatewaySession();

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * Builds a fresh cell view for position i through the adapter instead of reading the one on
	 * screen, so the text and colour reflect the object's state at call time.
	 */
	static TextView cell(GridView grid, int i) {
		return (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.foldername);
	}

	@Test
	public void connectShowsRoomsThenDevicesAndLiveState() throws Exception {
		session.start().settings();
		ActivityController<ObjectListDisplay> home = GatewaySession.connect();
		GridView rooms = (GridView) home.get().findViewById(R.id.foldergrid);
		// The sample design has three rooms, with Kitchen in the first cell.
		assertEquals(3, rooms.getAdapter().getCount());
		assertEquals("Kitchen", cell(rooms, 0).getText().toString());

		// A room tap only records a started intent. The test builds the room activity from that
		// intent and runs setup itself.
		rooms.getAdapter().getView(1, null, rooms).performClick();
		Intent roomIntent = shadowOf(home.get()).getNextStartedActivity();
		ObjectListDisplay room = Robolectric.buildActivity(ObjectListDisplay.class, roomIntent).setup().get();
		assertEquals("Living Room", room.getTitle().toString());
		GridView devices = (GridView) room.findViewById(R.id.foldergrid);
		assertEquals("Lamp", cell(devices, 0).getText().toString());
		// The lamp is off at first, so its label is drawn in the foreground colour rather than the
		// on colour.
		assertEquals(PWXApplication.fg_color, cell(devices, 0).getCurrentTextColor());

		// A tap switches the lamp; the gateway pushes its new state and the cell shows it on.
		devices.getAdapter().getView(0, null, devices).performClick();
		// waitFor polls until the gateway's pushed state reaches the object: 100 means unit 10 is
		// fully on. The cell rebuilt afterwards shows the on colour, and the room's own state
		// turns non-zero because a member is on.
		GatewaySession.waitFor(() -> PWXApplication.findPWXObject(10).getState() == 100);
		assertEquals(PWXApplication.folder_on_color, cell(devices, 0).getCurrentTextColor());
		assertTrue(PWXApplication.findPWXDisplay("Living Room").getState() != 0);
	}

	/**
	 * Toasts are reset first so an older toast cannot satisfy the wait; the text of the first
	 * failure toast is returned.
	 */
	static String connectFailure() {
		ShadowToast.reset();
		GatewaySession.clickConnect();
		GatewaySession.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void connectModesAndLogin() throws Exception {
		// Starts a gateway that requires admin/secret as its login.
		session.start(GatewaySession.SAMPLE, "admin", "secret", false);
		// 1: the primary address is refused, so the secondary one is used with its own login.
		session.settings("connect_mode_preference", "1", "ip_port_preference", "1",
				"ip_address_preference_secondary", "127.0.0.1",
				"ip_port_preference_secondary", String.valueOf(session.port),
				"username_preference_secondary", "admin", "password_preference_secondary", "secret");
		// The gateway version stored after connecting proves that the handshake went through the
		// secondary address.
		GatewaySession.connect();
		assertEquals(Gateway.VERSION, PWXApplication.svrversion);
		// Each mode is tried from a disconnected state, so the next connect starts from scratch.
		PWXApplication.app.disconnectFromPWXServer(true);

		// 3: the secondary address alone.
		session.settings("connect_mode_preference", "3", "ip_port_preference", "1",
				"ip_address_preference_secondary", "127.0.0.1",
				"ip_port_preference_secondary", String.valueOf(session.port),
				"username_preference_secondary", "admin", "password_preference_secondary", "secret");
		GatewaySession.connect();
		PWXApplication.app.disconnectFromPWXServer(true);

		// 0: discovery on the Wi-Fi network, here loopback 127.0.0.1/8.
		loopbackWifi();
		session.settings("connect_mode_preference", "0", "ip_address_preference", "", "ip_port_preference", "1",
				"username_preference", "admin", "password_preference", "secret");
		// Mode 0 with an empty address has to find the gateway by discovery; the address and port
		// it found are stored afterwards.
		GatewaySession.connect();
		assertEquals("127.0.0.1", PWXApplication.mIPAddress);
		assertEquals(String.valueOf(session.port), PWXApplication.mIPPort);
	}

	/** The Wi-Fi network is loopback 127.0.0.1/8, so discovery's broadcast stays on this machine. */
	static WifiManager loopbackWifi() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		return wifi;
	}

	@Test
	public void discoveryWithNoAnswerFailsAndLetsGo() {
		// No gateway answers: after its ten seconds discovery fails, with its lock released.
		WifiManager wifi = loopbackWifi();
		session.settings("connect_mode_preference", "0", "ip_address_preference", "");
		// No session is started here, so nothing answers the discovery.
		assertEquals("Failed to discover Gateway", connectFailure());
		// A lock count of zero shows the Wi-Fi lock taken for discovery was released on the
		// failure path.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
	}

	@Test
	public void designThatCannotLoadEndsTheConnect() throws Exception {
		// The gateway has no export.upe.
		session.start(tmp.newFolder(), null, null, false).settings();
		assertEquals("PWX File Open Error 17", connectFailure());
		// Both the client socket state and the app state must report disconnected, so a failed
		// load leaves no half-open connection.
		assertFalse(PWXApplication.client.getConnected());
		assertFalse(PWXApplication.appState.areConnected);
	}

	@Test
	public void packetsFromTheGateway() throws Exception {
		// A file-read reply and a state change arrive in one read, then a NAK.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each row holds a command id followed by its payload bytes. All three frames go into one
		// stream, so waitForPacket has to split consecutive frames correctly: the 0x63 reply keeps
		// payload 0,'a','b', and the 0xFF frame reads as a NAK.
		int[][] packets = {{0x63, 0, 'a', 'b'}, {0xE2, 20, 1}, {0xFF, 3}};
		for (int[] p : packets) {
			byte[] payload = new byte[p.length - 1];
			for (int i = 1; i < p.length; i++) payload[i - 1] = (byte) p[i];
			PWXCommand frame = new PWXCommand();
			frame.packageCommand(p[0], payload);
			stream.write(frame.getData());
		}
		PWXClient client = PWXApplication.client;
		// Swapping the client's input stream feeds it the bytes directly, without any socket or
		// session.
		client.is = new ByteArrayInputStream(stream.toByteArray());
		PWXCommandResult reply = client.waitForPacket(true);
		assertEquals(0x63, reply.getCmdId());
		assertArrayEquals(new byte[] {0, 'a', 'b'}, reply.responseData());
		assertEquals(0xE2, client.waitForPacket(true).getCmdId());
		assertTrue(client.waitForPacket(true).isNAK());
	}

	@Test
	public void homeDisplayFromSettings() throws Exception {
		session.start().settings();
		// With the setting enabled and a known name, the first screen after connecting is that
		// room instead of the room list.
		GatewaySession.prefs().edit().putBoolean("enable_home_display", true).putString("home_display", "Kitchen").commit();
		assertEquals("Kitchen", GatewaySession.connect().get().getTitle().toString());
		PWXApplication.app.disconnectFromPWXServer(true);

		// An unknown name falls back to the default Rooms list and shows a toast naming the
		// missing display.
		GatewaySession.prefs().edit().putString("home_display", "Attic").commit();
		assertEquals("Rooms", GatewaySession.connect().get().getTitle().toString());
		assertEquals("Could not find home display Attic. Using default", ShadowToast.getTextOfLatestToast());
		PWXApplication.app.disconnectFromPWXServer(true);

		// Switched off, the stored name is not used.
		GatewaySession.prefs().edit().putBoolean("enable_home_display", false).putString("home_display", "Kitchen").commit();
		assertEquals("Rooms", GatewaySession.connect().get().getTitle().toString());
	}

	@Test
	public void connectErrors() throws Exception {
		session.start(GatewaySession.SAMPLE, "admin", "secret", false);
		// No address where the mode needs one: Settings opens.
		session.settings("ip_address_preference", "");
		ActivityController<PWXApp> launcher = GatewaySession.clickConnect();
		assertEquals("Please specify Gateway info in Settings.", ShadowToast.getTextOfLatestToast());
		assertEquals(SettingsPreferences.class.getName(),
				shadowOf(launcher.get()).getNextStartedActivity().getComponent().getClassName());

		session.settings("username_preference", "admin", "password_preference", "wrong");
		assertEquals("Username/Password were incorrect. Please check settings.", connectFailure());

		// A second client is refused while one is connected.
		try (Socket first = new Socket("127.0.0.1", session.port)) {
			first.getOutputStream().write("PWXAND/1.0.12/1".getBytes());
			first.getInputStream().read(new byte[256]);
			assertEquals("Too many connections to the Gateway.", connectFailure());
		}
	}

	@Test
	public void menuDisconnectClosesTheHomeDisplay() throws Exception {
		session.start().settings();
		ObjectListDisplay home = GatewaySession.connect().get();
		// home was opened as the base activity, so the disconnect finishes it directly.
		shadowOf(home).clickMenuItem(R.id.menu_connect);
		assertFalse(PWXApplication.client.getConnected());
		assertTrue(home.isFinishing());
	}

	@Test
	public void gatewayGoingAwayClosesTheDisplays() throws Exception {
		session.start().settings();
		ActivityController<ObjectListDisplay> home = GatewaySession.connect();
		// Stopping the gateway drops the socket. The app shows the lost-connection toast, and the
		// base display restarts PWXApp.
		session.gateway.stop();
		GatewaySession.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Connection to Gateway was lost.\nPlease reconnect.", ShadowToast.getTextOfLatestToast());
		assertTrue(home.get().isFinishing());
		assertEquals(PWXApp.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void networkChangeKeepsOrDropsTheConnection() throws Exception {
		session.start().settings();
		ActivityController<ObjectListDisplay> home = GatewaySession.connect();
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");

		// The network in use is still up: the connection stays.
		context.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PWXApplication.client.getConnected());
		assertFalse(home.get().isFinishing());

		// The network in use went down while another is up: the app reconnects on that one.
		int type = cm.getActiveNetworkInfo().getType();
		int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				other, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(change);
		GatewaySession.waitFor(() -> home.get().isFinishing() && PWXApplication.client.getConnected());

		// No network is left: the app disconnects.
		shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				other, 0, true, NetworkInfo.State.DISCONNECTED));
		// With no active network left, the broadcast ends the connection without a reconnect.
		shadowOf(cm).setActiveNetworkInfo(null);
		context.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PWXApplication.client.getConnected());
	}
}
