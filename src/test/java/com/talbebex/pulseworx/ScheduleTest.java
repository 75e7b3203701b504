/*
 * Tests the schedule screens against the running gateway: ScheduleMain, SetCurrentSchedule,
 * ScheduleEntryList and ScheduleEntryEditor. Each test connects to home first, because
 * openSchedules opens the schedules from the grid's menu and waits for the asynchronous load to
 * show the current schedule. Robolectric only records started activities and never returns
 * results, so the tests build each screen from its intent and pass results back up the chain by
 * calling onActivityResult. Gateway files under data are changed before connecting so that the app
 * reads the altered copy. The edits live in the static PWXApplication.schedules.
 */
package com.talbebex.pulseworx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The schedules, read, set, edited and saved back to the gateway. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends GatewayTestSupport {

    /**
     * Set by each test before openSchedules, which clicks this screen's menu.
     */
    ObjectListDisplay home;

    /** Schedules from the grid's menu, loaded. */
    ScheduleMain openSchedules() {
        shadowOf(home).clickMenuItem(R.id.menu_sched);
        ScheduleMain main = Robolectric.buildActivity(ScheduleMain.class, started(home, ScheduleMain.class)).setup().get();
        // Loading is asynchronous, so the title reading "Current" is the sign the schedules have
        // arrived.
        waitFor("the current schedule", () -> text(main, R.id.textViewCurSched).startsWith("Current"));
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Inflates a fresh view each time, with no convert view, so every lookup or click goes through
     * the adapter's current binding.
     */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Opens a choice list, then clicks the entry equal to option, using its position as both
     * position and id. An AssertionError names the option when it is missing, so a renamed choice
     * fails loudly instead of leaving the old value.
     */
    static void pick(ScheduleEntryEditor editor, int button, String option) {
        editor.findViewById(button).performClick();
        ListView picker = editor.findViewById(R.id.listPicker);
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (picker.getAdapter().getItem(i).equals(option)) {
                picker.performItemClick(picker.getAdapter().getView(i, null, picker), i, i);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void namesAndCurrentScheduleShowAndAnotherIsSet() throws Exception {
        startGateway(null, null);
        home = connectToHome();
        ScheduleMain main = openSchedules();
        assertEquals("Weekdays", text(main, R.id.schedA));
        assertEquals("Weekends", text(main, R.id.schedB));
        assertEquals("Vacation", text(main, R.id.schedC));
        assertEquals("Holidays", text(main, R.id.schedD));
        assertEquals("Current Schedule: Weekdays", text(main, R.id.textViewCurSched));
        // The save button stays hidden while no schedule is modified.
        assertEquals(View.GONE, main.findViewById(R.id.saveButton).getVisibility());

        main.findViewById(R.id.SetSchedule).performClick();
        Intent set = started(main, SetCurrentSchedule.class);
        SetCurrentSchedule chooser = Robolectric.buildActivity(SetCurrentSchedule.class, set).setup().get();
        // Choosing the fourth schedule sends it to the gateway, and the chooser finishes only on
        // the answer. The gateway then holds index 3, counting Weekdays as 0.
        chooser.findViewById(R.id.schedD).performClick();
        waitFor("the gateway's answer", chooser::isFinishing);
        assertEquals(3, gateway.currentSchedule());

        // Handing the result back by hand makes the main screen reload the current schedule from
        // the gateway.
        main.onActivityResult(PWXApplication.AR_SET_SCHED, Activity.RESULT_OK, null);
        waitFor("the new current schedule", () -> text(main, R.id.textViewCurSched).endsWith("Holidays"));
    }

    @Test
    public void entriesAreDescribedAddedDeletedAndSaved() throws Exception {
        startGateway(null, null);
        // a Latin-1 name for the fourth schedule, and links enough to fill more than 128 rows
        byte[] schedule = Files.readAllBytes(data.resolve("schedule.dat"));
        // ê is one byte in ISO 8859-1, so the five letters and three NULs fill the eight bytes
        // copied.
        System.arraycopy("F\u00eates\0\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, schedule, 49, 8);
        Files.write(data.resolve("schedule.dat"), schedule);
        // The trailing "1\n" is removed, links 7 to 140 are added as 134 lines, and the "1\n" is
        // appended again so that it stays last.
        StringBuilder design = new StringBuilder(Files.readString(data.resolve("export.upe")).replaceFirst("1\n$", ""));
        for (int link = 7; link <= 140; link++) design.append("2,").append(link).append(",Link ").append(link).append('\n');
        Files.writeString(data.resolve("export.upe"), design.append("1\n"));
        home = connectToHome();
        ScheduleMain main = openSchedules();
        main.findViewById(R.id.schedA).performClick();
        Intent listIntent = started(main, ScheduleEntryList.class);
        ScheduleEntryList list = Robolectric.buildActivity(ScheduleEntryList.class, listIntent).setup().get();
        ListView rows = list.findViewById(R.id.entryList);
        // Three entries plus the final row used to add a new entry.
        assertEquals(4, rows.getAdapter().getCount());
        String[][] described = {
            {"Activate Evening", " Monday - Friday at 6:30 PM "},
            {"Deactivate Night", " Everyday at Sunset within 10 minutes"},
            {"Go to 100% Kitchen Lights", " Everyday at Sunrise plus 15 minutes\n Suspend on Bedtime"}};
        for (int i = 0; i < described.length; i++) {
            assertEquals(described[i][0], ((TextView) row(rows, i).findViewById(R.id.title)).getText().toString());
            assertEquals(described[i][1], ((TextView) row(rows, i).findViewById(R.id.subTitle)).getText().toString());
        }
        assertEquals("Tap here to add a new entry", ((TextView) row(rows, 3).findViewById(R.id.subTitle)).getText().toString());

        // delete the second entry, confirmed in the dialog
        row(rows, 1).findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the confirmation queued, so the delete is applied before the rows are read
        // again.
        idle();

        // an add left without a change keeps the delete's mark
        row(rows, 2).performClick();
        started(list, ScheduleEntryEditor.class);
        list.onActivityResult(PWXApplication.AR_EDIT_SCHED_ENTRY, Activity.RESULT_OK, null);
        assertTrue(PWXApplication.schedules[0].isModified);

        // add one (a date tried first): Saturday and Sunday, sunset plus 15 minutes, Deactivate Movie
        row(rows, 2).performClick();
        Intent editIntent = started(list, ScheduleEntryEditor.class);
        ScheduleEntryEditor editor = Robolectric.buildActivity(ScheduleEntryEditor.class, editIntent).setup().get();
        pick(editor, R.id.buttonDays, "This Date");
        editor.findViewById(R.id.buttonSpecificDays).performClick();
        ((DatePicker) editor.findViewById(R.id.datePicker)).updateDate(2016, 6, 4);
        assertEquals("July  4", ((Button) editor.findViewById(R.id.buttonSpecificDays)).getText().toString());
        pick(editor, R.id.buttonDays, "Saturday and Sunday");
        pick(editor, R.id.buttonTimes, "Sunset plus");
        pick(editor, R.id.buttonSpecificTimes, "15 Min");
        pick(editor, R.id.buttonAction, "Deactivate");
        assertEquals("- none -", text(editor, R.id.buttonSuspend));
        // Link 140, the last line added to the design, must still be offered, which shows the
        // target list keeps more than 128 rows.
        pick(editor, R.id.buttonActionTarget, "Link 140");
        assertEquals("Link 140", text(editor, R.id.buttonActionTarget));
        pick(editor, R.id.buttonActionTarget, "Movie");
        assertEquals("Movie", ((Button) editor.findViewById(R.id.buttonActionTarget)).getText().toString());
        // The results are passed back up the chain, from the editor to the list and then to the
        // main screen. That leaves 3 entries: 3 loaded, 1 deleted, 1 added.
        editor.finish();
        list.onActivityResult(PWXApplication.AR_EDIT_SCHED_ENTRY, Activity.RESULT_OK, null);
        list.finish();
        main.onActivityResult(PWXApplication.AR_EDIT_SCHED, Activity.RESULT_OK, null);
        assertEquals(3, PWXApplication.schedules[0].entries.size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.saveButton).getVisibility());

        main.findViewById(R.id.saveButton).performClick();
        waitFor("the save", () -> ShadowToast.showedToast("Schedule saved to the gateway"));
        assertEquals(View.GONE, main.findViewById(R.id.saveButton).getVisibility());
        // After the save the gateway's file has the size this layout of schedules is expected to
        // give.
        assertEquals(2881, Files.size(data.resolve("schedule.dat")));

        // Opening the schedules again reloads them from the gateway, so the checks below read what
        // was saved. The Go to entry has moved up to index 1, the added entry comes last, and the
        // second schedule is untouched. The Latin-1 name reads back with its ê.
        main.finish();
        openSchedules();
        Schedule first = PWXApplication.schedules[0];
        assertEquals(3, first.entries.size());
        assertEquals("Go to 100% Kitchen Lights", first.entries.get(1).describeEntryAction());
        ScheduleEntry added = first.entries.get(2);
        assertEquals("Deactivate Movie", added.describeEntryAction());
        assertEquals(" Saturday and Sunday at Sunset plus 15 minutes", added.describeEntryTiming());
        assertEquals(2, PWXApplication.schedules[1].entries.size());
        assertEquals("F\u00eates", PWXApplication.schedules[3].name);
    }

    @Test
    public void aSaveTheGatewayRefusesIsTold() throws Exception {
        startGateway(null, null);
        home = connectToHome();
        ScheduleMain main = openSchedules();
        Files.delete(data.resolve("schedule.dat"));
        // With a directory at the path, the gateway cannot write the file and answers the save
        // with an error.
        Files.createDirectory(data.resolve("schedule.dat"));   // the stand-in cannot store it
        main.findViewById(R.id.saveButton).performClick();
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Unexpected error 20 when accessing Schedule data"));
        assertFalse(ShadowToast.showedToast("Schedule saved to the gateway"));
    }

    @Test
    public void withoutAScheduleTheUserIsToldAndTheGridStays() throws Exception {
        startGateway(null, null);
        // Without the file, ScheduleMain finishes at once and returns noSchedule as "true".
        Files.delete(data.resolve("schedule.dat"));
        home = connectToHome();
        shadowOf(home).clickMenuItem(R.id.menu_sched);
        Intent schedIntent = started(home, ScheduleMain.class);
        ScheduleMain main = Robolectric.buildActivity(ScheduleMain.class, schedIntent).setup().get();
        waitFor("the answer", main::isFinishing);
        Intent result = shadowOf(main).getResultIntent();
        assertEquals("true", result.getStringExtra("com.talbebex.pulseworx.noSchedule"));

        // The grid shows a message, keeps its screen open and keeps the connection.
        home.onActivityResult(PWXApplication.AR_EDIT_SCHED, Activity.RESULT_OK, result);
        assertEquals("No Schedule exists on the Gateway.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertTrue(PWXApplication.client.getConnected());
    }
}
