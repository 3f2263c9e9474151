/*
 * Checks how the gateway's design export becomes app objects. One test connects to the sample and
 * checks the devices' names, rooms, layouts, icons, keypad buttons, link names and network values.
 * The other calls GatewayLibrary.ImportUPE on hand-written export text to check the layout chosen
 * for each kind of device, the room icon fallback, and the non-zero result for unreadable input.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GatewayLibraryTest {
	GatewaySession session = new GatewaySession();

	@After
	public void tearDown() {
		session.stop();
	}

	/**
	 * The tests pass channel 255 for units that have a single object, and the channel number for
	 * each object of a multi-channel unit.
	 */
	static PWXDevice device(int unit, int channel) {
		return (PWXDevice) PWXApplication.findPWXObject(unit, channel);
	}

	@Test
	public void designLoadsFromTheSampleExport() throws Exception {
		session.start().settings();
		GatewaySession.connect();
		PWXApplication app = PWXApplication.app;
		// The network id and password come from the sample export.
		assertEquals(5, app.getNetId());
		assertEquals(1234, app.getPassword());

		PWXDevice lamp = device(10, 255);
		assertEquals("Lamp", lamp.getName());
		assertEquals("Living Room", lamp.getFolderName());
		assertEquals("onoffdim", lamp.getLayoutName());
		assertEquals("light_bulb", lamp.getIconName());
		assertEquals("room_living_room", lamp.getRoomIconName());
		assertEquals(PWXBase.PWX_DEVICE, lamp.getKind());
		assertEquals("onoff", device(11, 255).getLayoutName());
		assertEquals("appliance", device(11, 255).getIconName());

		// The two-channel module gives one object a channel.
		assertEquals(2, PWXApplication.findAllPWXObjects(12).size());
		assertEquals("Porch Module 2", device(12, 2).getName());
		assertEquals("onoff", device(12, 2).getLayoutName());
		assertEquals("onoffdim", device(12, 1).getLayoutName());

		PWXDevice keypad = device(20, 255);
		assertEquals(PWXBase.PWX_CONTROLLER, keypad.getKind());
		assertEquals("keypad6", keypad.getLayoutName());
		assertEquals(6, keypad.getButtonCount());
		assertEquals("Kitchen Scene", keypad.getButtonName(1));
		// Keypad button 1 uses link 2, activating it on the first command and deactivating it on
		// the alternate one.
		assertEquals(2, keypad.buttonInfo[1].linkId);
		assertEquals(PWXDevice.PIM_XMT_Activate, keypad.buttonInfo[1].cmds[0]);
		assertEquals(PWXDevice.PIM_XMT_Deactivate, keypad.buttonInfo[1].cmdsA[0]);

		// Link names are indexed by link id over all 256 ids; unused ids hold empty names and are
		// false in the in-use table, and defaultLink returns 1 for this sample.
		assertEquals(256, app.getLinkNames().length);
		assertEquals("All Lights", app.getLinkNames()[1]);
		assertEquals("", app.getLinkNames()[7]);
		assertTrue(app.getLinkInUse()[6]);
		assertFalse(app.getLinkInUse()[7]);
		assertEquals(1, app.defaultLink());
	}

	@Test
	public void layoutsByKindAndUnreadableFiles() throws Exception {
		session.start().settings();
		ObjectListDisplay home = GatewaySession.connect().get();
		GatewayLibrary lib = PWXApplication.getPwxLib();
		String export = "0,1,0,0,9,77,1\n2,3,Hall\n"
				+ "3,30,9,1,5,1,0,1,1,7,1,Hall,Keys\n8,1,30,1\n"
				+ "3,31,9,1,6,1,0,4,0,0,0,Hall,Sensor\n";
		// ImportUPE returns 0 on success and then exposes the parsed devices in file order.
		assertEquals(0, lib.ImportUPE(export.getBytes(), export.length()));
		PWXBase[] devices = lib.devices();
		assertEquals("keypad7loaddim", devices[0].getLayoutName());
		assertTrue(((PWXDevice) devices[0]).supportsOnOff);
		assertEquals("None", devices[1].getLayoutName());
		// The second device gets the layout None and is marked inert.
		assertTrue(devices[1].isInert());
		// Room Hall has no image of its own, so its cell shows the generic "onoff" one.
		PWXDisplay hall = new PWXDisplay("Hall", devices[0].getRoomIconName(), devices);
		// The adapter is given no spinner and no parent because it only renders a cell here.
		View cell = new PWXBaseAdapter(home, R.layout.foldercell, Arrays.<PWXBase>asList(hall), "Rooms", false, null)
				.getView(0, null, null);
		assertEquals(ResourceHelper.drawableResourceId(home, "onoff"),
				shadowOf(((ImageView) cell.findViewById(R.id.foldericon)).getDrawable()).getCreatedFromResId());
		assertEquals(9, lib.networkId());
		assertEquals(1, lib.hasRepeater());

		// Both text that is not an export and empty input give a non-zero result.
		assertNotEquals(0, lib.ImportUPE("not an export".getBytes(), 13));
		assertNotEquals(0, lib.ImportUPE(new byte[0], 0));
	}
}
