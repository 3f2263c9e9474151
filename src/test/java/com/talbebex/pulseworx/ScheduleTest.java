/*
 * Drives the schedule screens end to end under Robolectric against a Gateway server that
 * GatewaySession starts on a free loopback port. Each test writes the connection settings,
 * connects through the launcher and the home display, then opens ScheduleMain and, below it, the
 * entry lists and editors. Activities started for result are built by hand from the intents the
 * shadows recorded. Results are handed back with receiveResult, so each screen gets them in the
 * same order as on a device. The tests share static app state (PWXApplication.schedules,
 * scheduleIsModified, the client), which tearDown resets through session.stop.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	/**
	 * A fresh folder for each test, removed afterwards; it holds a changed export.upe, or an
	 * export without schedule.dat.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new ScheduleTest for each test, so a gateway and its port are never shared
	 * between tests.
	 */
	GatewaySession session = new GatewaySession();

	@After
	public void tearDown() {
		// Runs after failing tests too, so the disconnect, the reset of PWXApplication's static
		// state and the server shutdown happen before the next test connects.
		session.stop();
	}

	/** Menu Schedules on the home display; returns ScheduleMain once the current schedule shows. */
	static ScheduleMain openSchedules() {
		ObjectListDisplay home = GatewaySession.connect().get();
		shadowOf(home).clickMenuItem(R.id.menu_sched);
		ScheduleMain main = Robolectric.buildActivity(ScheduleMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TextView current = (TextView) main.findViewById(R.id.textViewCurSched);
		// The label is filled after the gateway's answer arrives, so waitFor keeps idling the main
		// looper until text appears and fails after 15 seconds.
		GatewaySession.waitFor(() -> current.getText().length() > 0);
		return main;
	}

	static ScheduleEntryList openList(ScheduleMain main, int button) {
		// The button starts ScheduleEntryList for result; setup then runs create, start and resume
		// on the activity built from that recorded intent.
		main.findViewById(button).performClick();
		return Robolectric.buildActivity(ScheduleEntryList.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
	}

	static View row(ScheduleEntryList list, int i) {
		ListView lv = (ListView) list.findViewById(R.id.entryList);
		// A null convert view makes the adapter build the row for position i, so rows can be read
		// and clicked without the ListView laying them out.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Closes a screen started for result and hands its result to the one below. */
	static void back(Activity child, Activity parent) {
		child.finish();
		// The child's own intent serves as both request and result data, so the parent's
		// onActivityResult sees whatever extras the child put on it.
		shadowOf(parent).receiveResult(child.getIntent(), Activity.RESULT_OK, child.getIntent());
	}

	static void pick(ScheduleEntryEditor editor, int button, int option) {
		editor.findViewById(button).performClick();
		ListView picker = (ListView) editor.findViewById(R.id.listPicker);
		// The position also goes in as the row id; the picker list is shared by every picker
		// button of the editor.
		picker.performItemClick(null, option, option);
	}

	@Test
	public void editAnEntrySaveAndLoadAgain() throws Exception {
		// settings() with no pairs writes only the loopback address, the port, connect mode 2 and
		// the timeout.
		session.start().settings();
		ScheduleMain main = openSchedules();
		assertEquals("Current Schedule: Weekdays", ((TextView) main.findViewById(R.id.textViewCurSched)).getText().toString());
		assertEquals("Weekend", ((Button) main.findViewById(R.id.schedB)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.saveButton).getVisibility());

		ScheduleEntryList list = openList(main, R.id.schedA);
		assertEquals("Activate All Lights", text(row(list, 0), R.id.title));
		row(list, 0).performClick();
		ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		// Option 1 of the action picker is Deactivate, as the next assert checks.
		pick(editor, R.id.buttonAction, 1);
		assertEquals("Deactivate", ((Button) editor.findViewById(R.id.buttonAction)).getText().toString());
		// Results go back down in order, editor to list to main; only then does main show Save.
		back(editor, list);
		back(list, main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.saveButton).getVisibility());

		main.findViewById(R.id.saveButton).performClick();
		// The toast appears only after the gateway has answered the write. The Gateway keeps
		// written files in memory for its run, so the reload below reads the edited bytes, not the
		// sample file.
		GatewaySession.waitFor(() -> "Schedule saved to the gateway".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.saveButton).getVisibility());

		// The next load reads the change back from the gateway.
		main.finish();
		// A new ScheduleMain built from the same intent loads the schedules again.
		ScheduleMain again = Robolectric.buildActivity(ScheduleMain.class, main.getIntent()).setup().get();
		GatewaySession.waitFor(() -> ((TextView) again.findViewById(R.id.textViewCurSched)).getText().length() > 0);
		assertEquals("Deactivate All Lights", text(row(openList(again, R.id.schedA), 0), R.id.title));
		// A name with letters past ASCII is written back as it was read.
		assertEquals("Jours fériés", ((Button) again.findViewById(R.id.schedD)).getText().toString());
	}

	@Test
	public void setTheCurrentSchedule() throws Exception {
		session.start().settings();
		ScheduleMain main = openSchedules();
		main.findViewById(R.id.SetSchedule).performClick();
		Intent set = shadowOf(main).getNextStartedActivityForResult().intent;
		SetCurrentSchedule picker = Robolectric.buildActivity(SetCurrentSchedule.class, set).setup().get();
		Button vacation = (Button) picker.findViewById(R.id.schedC);
		// Choosing schedC sends the set request; the picker finishes once the answer is handled,
		// so isFinishing is the signal to go on.
		vacation.performClick();
		GatewaySession.waitFor(picker::isFinishing);
		assertEquals(Color.BLACK, vacation.getCurrentTextColor());

		// The label changes asynchronously after main gets the result, so the test waits for the
		// text instead of asserting it at once.
		shadowOf(main).receiveResult(set, Activity.RESULT_OK, null);
		TextView current = (TextView) main.findViewById(R.id.textViewCurSched);
		GatewaySession.waitFor(() -> current.getText().toString().equals("Current Schedule: Vacation"));
	}

	@Test
	public void entryDescriptions() throws Exception {
		session.start().settings();
		ScheduleMain main = openSchedules();
		// Subtitles keep their leading and trailing spaces and put a suspend line after a newline,
		// so they are compared as exact strings. Each list comes from a fresh openList call on the
		// same main.
		assertEquals(" Monday - Friday at 7:30 AM ", text(row(openList(main, R.id.schedA), 0), R.id.subTitle));
		assertEquals(" Saturday and Sunday at Sunset within 10 minutes", text(row(openList(main, R.id.schedB), 0), R.id.subTitle));
		View date = row(openList(main, R.id.schedC), 0);
		assertEquals("Go to 100% Movie Time", text(date, R.id.title));
		assertEquals(" December 24 at Sunrise plus 15 minutes", text(date, R.id.subTitle));
		assertEquals(" Mondays Wednesdays at 6:45 PM \n Suspend on Kitchen Scene", text(row(openList(main, R.id.schedD), 0), R.id.subTitle));
	}

	@Test
	public void editorDaysAndDate() throws Exception {
		session.start().settings();
		ScheduleEntryList list = openList(openSchedules(), R.id.schedA);
		row(list, 0).performClick();
		ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		Button days = (Button) editor.findViewById(R.id.buttonSpecificDays);

		pick(editor, R.id.buttonDays, 3);   // these weekdays
		assertEquals("choose days", days.getText().toString());
		days.performClick();
		((CheckBox) editor.findViewById(R.id.checkBoxMon)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.checkBoxFri)).setChecked(true);
		// 0x22 is 2 + 32, bits 1 and 5: one bit for each of the two checked days, stored in the
		// shared entry's date1.
		assertEquals(" M F", days.getText().toString());
		assertEquals(0x22, PWXApplication.schedules[0].entries.get(0).date1);

		pick(editor, R.id.buttonDays, 4);   // this date
		// This date shows January 15 before any date has been picked.
		assertEquals("January 15", days.getText().toString());
		days.performClick();
		((DatePicker) editor.findViewById(R.id.datePicker)).updateDate(2016, 2, 5);
		assertEquals("March  5", days.getText().toString());
	}

	@Test
	public void deleteWithConfirmationAndAddAnEntry() throws Exception {
		session.start().settings();
		ScheduleMain main = openSchedules();
		ScheduleEntryList list = openList(main, R.id.schedA);
		Schedule weekdays = PWXApplication.schedules[0];

		row(list, 0).findViewById(R.id.buttonDelete).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button carries out the delete; idling runs the work it posted before the
		// sizes are checked.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, weekdays.entries.size());   // one entry and the add row
		assertTrue(weekdays.isModified);

		// The add row opens the editor on a new entry; left unchanged, it is dropped again.
		row(list, 1).performClick();
		// Clicking the add row appends the new entry at once: the kept entry, the new one and the
		// add row.
		assertEquals(3, weekdays.entries.size());
		// A cancelled editor result removes the untouched new entry again.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, weekdays.entries.size());
		assertTrue(weekdays.isModified);   // the deletion still is to be saved

		row(list, 1).performClick();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class, edit).setup().get();
		pick(editor, R.id.buttonAction, 2);
		back(editor, list);
		assertEquals("Go to 100% All Lights", text(row(list, 1), R.id.title));
		// Going back to main takes the add row out of entries, so size 2 now counts the kept entry
		// and the added one.
		back(list, main);
		assertEquals(2, weekdays.entries.size());   // the add row is gone
	}

	@Test
	public void editorWithMoreThan128Links() throws Exception {
		File folder = tmp.newFolder();
		// ISO-8859-1 maps every byte to one char and back, so the sample export is written out
		// unchanged apart from the appended lines.
		StringBuilder export = new StringBuilder(new String(Files.readAllBytes(new File(GatewaySession.SAMPLE, "export.upe").toPath()), "ISO-8859-1"));
		// 134 type-2 lines for links 7 to 140, so the link list runs past 128 entries.
		for (int link = 7; link <= 140; link++) export.append("2,").append(link).append(",Link ").append(link).append('\n');
		Files.write(new File(folder, "export.upe").toPath(), export.toString().getBytes("ISO-8859-1"));
		// The sample schedule.dat is copied as is, so the entries still load.
		Files.copy(new File(GatewaySession.SAMPLE, "schedule.dat").toPath(), new File(folder, "schedule.dat").toPath());
		session.start(folder, null, null, false).settings();
		ScheduleEntryList list = openList(openSchedules(), R.id.schedA);
		row(list, 0).performClick();
		// The entry has no suspend link: "- none -" stands at position 140 of the suspend list.
		ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("- none -", ((Button) editor.findViewById(R.id.buttonSuspend)).getText().toString());
		// The editor lists links by number from position 0, so 129 is Link 130. device() confirms
		// that the pick reached the shared entry, not only the button.
		pick(editor, R.id.buttonActionTarget, 129);
		assertEquals("Link 130", ((Button) editor.findViewById(R.id.buttonActionTarget)).getText().toString());
		assertEquals("Link 130", PWXApplication.schedules[0].entries.get(0).device());
	}

	@Test
	public void listRecreatedWhileTheEditorIsOpen() throws Exception {
		session.start().settings();
		ScheduleMain main = openSchedules();
		main.findViewById(R.id.schedA).performClick();
		ActivityController<ScheduleEntryList> list = Robolectric.buildActivity(ScheduleEntryList.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		row(list.get(), 0).performClick();
		ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class,
				shadowOf(list.get()).getNextStartedActivityForResult().intent).setup().get();
		pick(editor, R.id.buttonAction, 1);
		// The rebuilt list is a new activity instance; a cancelled result reaching it must not
		// clear isModified, since the editor's pick already changed the shared entry.
		list.recreate();   // a rotation, say
		list.get().onActivityResult(9, Activity.RESULT_CANCELED, null);
		assertTrue(PWXApplication.schedules[0].isModified);
	}

	@Test
	public void requestsAtOnceEachGetTheirAnswer() throws Exception {
		session.start().settings();
		GatewaySession.connect();
		List<Integer> tags = new ArrayList<>();
		// The listener records the tag of each answer that reaches it.
		PWXApplication.scheduleListener.add((tag, param, error) -> tags.add(tag));
		// The stand-in sends under its own lock: held here, both requests are out before any answer.
		synchronized (session.gateway) {
			PWXApplication.app.getSchedule();
			PWXApplication.app.getCurrentSchedule();
			Thread.sleep(300);
		}
		GatewaySession.waitFor(() -> tags.contains(PWXApplication.SCHED_RETRIEVED) && tags.contains(PWXApplication.SCHED_CUR_GET));
		// Two answers back to back must not break the connection.
		assertTrue(PWXApplication.client.getConnected());
	}

	@Test
	public void noScheduleFileClosesTheScreen() throws Exception {
		File folder = tmp.newFolder();
		// Only export.upe is copied. Opening schedule.dat for reading then gets status 0x11,
		// because the Gateway's file() returns null for a file the folder lacks.
		Files.copy(new File(GatewaySession.SAMPLE, "export.upe").toPath(), new File(folder, "export.upe").toPath());
		session.start(folder, null, null, false).settings();
		ObjectListDisplay home = GatewaySession.connect().get();
		shadowOf(home).clickMenuItem(R.id.menu_sched);
		ScheduleMain main = Robolectric.buildActivity(ScheduleMain.class, shadowOf(home).getNextStartedActivity()).setup().get();
		GatewaySession.waitFor(main::isFinishing);
		// The missing file closes only this screen: its result carries the noSchedule extra as the
		// string "true", and the connection stays up.
		assertEquals("true", shadowOf(main).getResultIntent().getStringExtra("com.talbebex.pulseworx.noSchedule"));
		assertTrue(PWXApplication.client.getConnected());
	}

	@Test
	public void refusedWriteShowsTheError() throws Exception {
		// With readOnly set, every write-chunk request is answered with status 0x1D, which is 29
		// in decimal, the number in the expected message.
		session.start(GatewaySession.SAMPLE, null, null, true).settings();
		ScheduleMain main = openSchedules();
		// Marks the schedules as changed, so Save goes down the write path without any edit first.
		PWXApplication.scheduleIsModified = true;
		main.findViewById(R.id.saveButton).performClick();
		GatewaySession.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unexpected error 29 when accessing Schedule data. Please contact technical support with the exact text of this message",
				ShadowToast.getTextOfLatestToast());
		// A refused save must leave the change flag set and the screen open.
		assertTrue(PWXApplication.scheduleIsModified);
		assertFalse(main.isFinishing());
	}
}
