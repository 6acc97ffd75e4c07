/*
 * Drives the event form and main screen under Robolectric and checks the alarms, stored trigger
 * times, ringer mode and list rows that result. setUp fixes today and a different weekday, marks
 * the first run done, removes the network and starts the main screen. openAdd and open build the
 * form from the intent the main screen started, save fills and submits it, and back returns its
 * result so the list refreshes. Alarms are looked up by request code: each event's start and end
 * take consecutive codes counting from 1. next computes each expected trigger time for armedAt to
 * compare.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import adapters.DayListAdapter;
import app.AppConstants;
import app.AppController;
import app.PrefsStore;

/** Time events from the main screen, their alarms, the ringer, re-arming, the day list. */
@RunWith(RobolectricTestRunner.class)
public class TimeEventTest {
    /**
     * Milliseconds: a day is 86,400,000 and a week 604,800,000, the step by which a fired trigger
     * moves on.
     */
    static final long DAY = 86400000L, WEEK = 7 * DAY;
    final Context app = RuntimeEnvironment.getApplication();
    final AlarmManager am = app.getSystemService(AlarmManager.class);
    final AudioManager audio = app.getSystemService(AudioManager.class);
    final PrefsStore prefs = AppController.getPrefs();
    int today, other; // 0 = Sunday; other is never today
    MainActivity main;

    @Before
    public void setUp() throws InterruptedException {
        // The app reads the clock for "this week" and "today": a test never straddles midnight.
        Calendar c = Calendar.getInstance();
        // Milliseconds left until midnight, ignoring the current milliseconds; at 23:59:30 this
        // gives 30,000, so the next line sleeps 31 s before today is read.
        long left = DAY - c.get(Calendar.HOUR_OF_DAY) * 3600000L - c.get(Calendar.MINUTE) * 60000L - c.get(Calendar.SECOND) * 1000L;
        if (left < 60000) Thread.sleep(left + 1000);
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so subtracting one gives the 0-based index used for
        // dialog rows and the eventDays array.
        today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        // Adding 3 modulo 7 never lands back on today; today 5 (Friday) gives 1 (Monday).
        other = (today + 3) % 7;
        // Marks the first run as done before the main screen is created.
        prefs.putString(app, AppConstants.firstRunKey, "false");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no request leaves the machine
        // setup() runs create, start and resume; every helper below works against this one main
        // screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    AddEditEventActivity openAdd() {
        // The add item starts the form for a result; open() then builds the form from that queued
        // intent.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddEvent));
        return open();
    }

    AddEditEventActivity open() {
        // getNextStartedActivityForResult takes the queued start off the list, so each call must
        // follow exactly one start from the main screen.
        return Robolectric.buildActivity(AddEditEventActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    static View row(RecyclerView rv, int pos) {
        // A fixed 480 x 3000 px layout makes the RecyclerView bind its rows; without it
        // findViewHolderForAdapterPosition finds no holder and itemView fails on null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 3000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Fills the form (24-hour times), toggles day rows in the days dialog, saves; answers the toast. */
    static String save(AddEditEventActivity a, String title, int fh, int fm, int th, int tm, int... days) {
        ((EditText) a.findViewById(R.id.etTitle)).setText(title);
        int[] ids = {R.id.npFromHour, R.id.npFromMinute, R.id.npFromAMPM, R.id.npToHour, R.id.npToMinute, R.id.npToAMPM};
        // Converts 24-hour times to picker values: hour % 12, minute, and hour / 12 as the AM/PM
        // index, so 13:30 becomes 1, 30, 1.
        int[] values = {fh % 12, fm, fh / 12, th % 12, tm, th / 12};
        for (int i = 0; i < 6; i++) ((NumberPicker) a.findViewById(ids[i])).setValue(values[i]);
        // With no days the dialog is never opened, which lets formRefusals submit with no day
        // chosen.
        if (days.length > 0) {
            a.findViewById(R.id.llDays).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            // Each index is a row position in the unfiltered list and each click toggles, so
            // naming a day twice leaves it off.
            for (int day : days) row(d.findViewById(R.id.rvDays), day).performClick();
            d.findViewById(R.id.btnDone).performClick();
        }
        a.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the form so the caller can hand it to back().
     */
    AddEditEventActivity saved(String title, int fh, int fm, int th, int tm, int... days) {
        AddEditEventActivity add = openAdd();
        save(add, title, fh, fm, th, tm, days);
        return add;
    }

    /** Hands a finished form's result back to the main screen, as Android does. */
    void back(AddEditEventActivity a) {
        // The form finishes with RESULT_OK only when the save was accepted; a refused save fails
        // here.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The form's own intent is the one the main screen started for a result, so Robolectric
        // can match it and deliver the result to the main screen.
        shadowOf(main).receiveResult(a.getIntent(), Activity.RESULT_OK, null);
    }

    /**
     * Reads only the top row, so tests that use it keep a single event.
     */
    String mainRow(int id) {
        return ((TextView) row(main.findViewById(R.id.rvEvents), 0).findViewById(id)).getText().toString();
    }

    /**
     * Returns null when nothing is armed with the code, which is how cancellation is asserted.
     */
    ScheduledAlarm alarm(int code) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == code) return a;
        return null;
    }

    void reboot() {
        // Cancels every scheduled alarm, so only code that arms them again can make later lookups
        // succeed.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
        assertNull(alarm(1));
    }

    void fire(int code) {
        // Sends the alarm's PendingIntent; idling the main looper lets the receiver's work finish
        // before the ringer and database are read.
        shadowOf(am).fireAlarm(alarm(code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grantDnd() {
        // Without this access the ringer is left unchanged, as the ringer tests check both ways.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
    }

    /** The next time of day h:m on the given day: this week's, or a week on when already past; plusDay for an end before its start. */
    static long next(int day, int h, int m, boolean plusDay) {
        Calendar c = Calendar.getInstance();
        // Setting DAY_OF_WEEK stays within the current calendar week, so the result can be in the
        // past until the check below adds a week.
        c.set(Calendar.DAY_OF_WEEK, day + 1);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        // plusDay moves an end that falls before its start to the following day: an event from
        // 23:00 to 01:00 on Monday ends at 01:00 on Tuesday.
        long t = c.getTimeInMillis() + (plusDay ? DAY : 0);
        // The past check runs after plusDay; on Wednesday at 10:00, next(1, 9, 0, false) gives
        // Monday of this week, which has passed, so a week is added.
        return t <= System.currentTimeMillis() ? t + WEEK : t;
    }

    /** The alarm with this request code is armed at t (to the second; the app keeps the current milliseconds). */
    void armedAt(int code, long t) {
        assertEquals(t / 1000, alarm(code).triggerAtTime / 1000);
    }

    @Test
    public void addTimeEventFromMainScreen() {
        AddEditEventActivity add = openAdd();
        assertEquals("Event added successfully", save(add, "Work", 9, 0, 10, 30, other));
        // The start arms code 1 at 9:00 on the chosen day, and the end arms code 2 at 10:30.
        armedAt(1, next(other, 9, 0, false));
        armedAt(2, next(other, 10, 30, false));
        // The end alarm's intent carries action type "end" and its trigger id, which equals its
        // request code.
        Intent fired = shadowOf(alarm(2).operation).getSavedIntent();
        assertEquals("end", fired.getStringExtra(AppConstants.eventActionTypeKey));
        assertEquals(2, fired.getIntExtra(AppConstants.eventTriggerIdKey, 0));
        // The database keeps exactly the armed time, milliseconds included.
        assertEquals(alarm(2).triggerAtTime, main.db.getEventTriggerTime(2));
        back(add);
        assertEquals("Work", mainRow(R.id.tvTitle));
        // Rows show 12-hour times with AM/PM, zero-padded.
        assertEquals("09:00 AM - 10:30 AM", mainRow(R.id.tvTime));
        // A single day is shown by its full name from eventDays at that index.
        assertEquals(app.getResources().getStringArray(R.array.eventDays)[other], mainRow(R.id.tvDays));
        assertEquals(View.GONE, main.findViewById(R.id.tvNoEventAdded).getVisibility());
    }

    @Test
    public void formRefusals() {
        // A title of only a space is refused as empty.
        assertEquals("Please enter title", save(openAdd(), " ", 9, 0, 10, 0, other));
        assertEquals("Both times can't be same", save(openAdd(), "A", 21, 15, 21, 15, other));
        assertEquals("Please choose at least one day", save(openAdd(), "A", 9, 0, 10, 0));
        // None of the three refused saves armed an alarm.
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals("Event added successfully", save(openAdd(), "A", 9, 0, 10, 0, other));
        // A repeated title is refused even with different times and days, so only one event is
        // stored.
        assertEquals("Title already exits", save(openAdd(), "A", 11, 0, 12, 0, today));
        assertEquals(1, main.db.getEvents("").size());
    }

    @Test
    public void triggerTimesFollowTheWeek() {
        Calendar now = Calendar.getInstance();
        // a is three hours from now modulo 24 and b two hours after that, both at the current
        // minute; at 22:40, a is 1 and b is 3.
        int a = (now.get(Calendar.HOUR_OF_DAY) + 3) % 24, b = (a + 2) % 24, m = now.get(Calendar.MINUTE);
        // Two events on every day, a -> b and b -> a: one of them always ends before it starts.
        save(openAdd(), "A", a, m, b, m, 0, 1, 2, 3, 4, 5, 6);
        save(openAdd(), "B", b, m, a, m, 0, 1, 2, 3, 4, 5, 6);
        // Two events on seven days, each with a start and an end alarm: 2 x 7 x 2 = 28.
        assertEquals(28, shadowOf(am).getScheduledAlarms().size());
        for (int i = 0; i < 28; i++) {
            // Codes 1 to 14 belong to A and 15 to 28 to B, ordered by day with the start first; i
            // = 17 is code 18, B's end on Monday.
            int from = i < 14 ? a : b, to = i < 14 ? b : a, day = i % 14 / 2;
            if (i % 2 == 0) armedAt(i + 1, next(day, from, m, false));
            else armedAt(i + 1, next(day, to, m, to < from));
        }
    }

    @Test
    public void runningEventAppliesRingerAtOnce() {
        // A window that starts today and contains now: 00:00 to 12:30 in the morning, otherwise
        // 11:30 to 00:30, which ends the next day.
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        int fh = morning ? 0 : 11, fm = morning ? 0 : 30, th = morning ? 12 : 0; // a window around now that starts today
        // Without Do Not Disturb access the running event leaves the ringer normal.
        save(openAdd(), "No access", fh, fm, th, 30, today);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        grantDnd();
        // The same window on another day is not running, so nothing changes.
        save(openAdd(), "Not now", fh, fm, th, 30, other);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        save(openAdd(), "Silent", fh, fm, th, 30, today);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // With vibration on, the running event sets vibrate instead of silent.
        prefs.putBoolean(app, AppConstants.vibrationEnabledKey, true);
        save(openAdd(), "Vibrate", fh, fm, th, 30, today);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Resets to normal so the next check shows that turning this setting off leaves the ringer
        // untouched.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        prefs.putBoolean(app, "isAutoHusherModeEnabled", false);
        save(openAdd(), "Auto off", fh, fm, th, 30, today);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void editEventFromItsRow() {
        back(saved("Work", 9, 0, 10, 0, other));
        // Tapping a row starts the form in edit mode for that event; open() builds it from that
        // intent.
        row(main.findViewById(R.id.rvEvents), 0).performClick();
        AddEditEventActivity edit = open();
        String[] names = app.getResources().getStringArray(R.array.eventDays);
        assertEquals("Work", ((EditText) edit.findViewById(R.id.etTitle)).getText().toString());
        assertEquals(names[other], ((TextView) edit.findViewById(R.id.tvDays)).getText().toString());
        // The picker shows the loaded 9:00 as hour 9.
        assertEquals(9, ((NumberPicker) edit.findViewById(R.id.npFromHour)).getValue());
        // A day two after other, so it is neither other nor equal to it.
        int added = (other + 2) % 7;
        // The loaded day stays selected and save only toggles the added one, leaving two days.
        assertEquals("Event edited successfully", save(edit, "Work", 13, 30, 15, 0, added));
        assertNull(alarm(1));
        assertNull(alarm(2));
        // Codes 1 and 2 are cancelled and four new alarms take codes 3 to 6, so codes keep
        // counting instead of being reused.
        assertEquals(4, shadowOf(am).getScheduledAlarms().size());
        // Triggers are ordered by day index, so the lower index gets codes 3 and 4; with other 6
        // and added 1, Monday comes first.
        int first = Math.min(other, added), second = Math.max(other, added);
        armedAt(3, next(first, 13, 30, false));
        armedAt(4, next(first, 15, 0, false));
        armedAt(5, next(second, 13, 30, false));
        armedAt(6, next(second, 15, 0, false));
        back(edit);
        assertEquals("01:30 PM - 03:00 PM", mainRow(R.id.tvTime));
        // Days are joined with ", " in index order.
        assertEquals(names[first] + ", " + names[second], mainRow(R.id.tvDays));
        main.db.deleteEvent(main.events.get(0).getEventID()); // gone while its row still shows
        row(main.findViewById(R.id.rvEvents), 0).performClick();
        // For an event that no longer exists, the form shows an empty days field.
        assertEquals("", ((TextView) open().findViewById(R.id.tvDays)).getText().toString());
    }

    @Test
    public void deleteEventWithTheBin() {
        // Two days give four alarms, all of which the delete must cancel.
        back(saved("Work", 9, 0, 10, 0, other, today));
        row(main.findViewById(R.id.rvEvents), 0).findViewById(R.id.ivDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The deletion work runs on the main looper after the confirm click, so it is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
        assertEquals(0, main.db.getEventTriggers().size());
        assertEquals(0, main.db.getEvents("").size());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.rvEvents)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvNoEventAdded).getVisibility());
    }

    @Test
    public void alarmFiresEventTrigger() {
        grantDnd();
        saved("Work", 9, 0, 10, 0, other);
        // Read before firing, since firing re-arms both codes.
        long start = alarm(1).triggerAtTime, end = alarm(2).triggerAtTime;
        fire(1);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // A fired start moves its stored time on by exactly one week and arms the alarm again at
        // that time.
        assertEquals(start + WEEK, main.db.getEventTriggerTime(1));
        assertEquals(start + WEEK, alarm(1).triggerAtTime);
        fire(2);
        // The end restores the normal ringer.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(end + WEEK, alarm(2).triggerAtTime);
    }

    @Test
    public void eventTriggerStartFollowsSettings() {
        saved("Work", 9, 0, 10, 0, other);
        long start = alarm(1).triggerAtTime;
        fire(1); // no Do Not Disturb access
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        grantDnd();
        // Turns off the setting that lets a trigger change the ringer.
        prefs.putBoolean(app, "isAutoHusherModeEnabled", false);
        fire(1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        prefs.putBoolean(app, "isAutoHusherModeEnabled", true);
        prefs.putBoolean(app, AppConstants.vibrationEnabledKey, true);
        fire(1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // Moved a week on and armed again each time, whatever the settings.
        assertEquals(start + 3 * WEEK, main.db.getEventTriggerTime(1));
        assertEquals(start + 3 * WEEK, alarm(1).triggerAtTime);
    }

    @Test
    public void bootCompletedRearms() {
        saved("Work", 9, 0, 10, 0, other);
        long start = alarm(1).triggerAtTime, end = alarm(2).triggerAtTime;
        // Re-arming must bring this past time forward to the next occurrence.
        main.db.updateEventTriggerTime(1, start - WEEK); // its time passed while the phone was off
        reboot();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The start, set a week in the past, is re-armed at its next occurrence, and the end keeps
        // its time.
        assertEquals(start, alarm(1).triggerAtTime);
        assertEquals(end, alarm(2).triggerAtTime);
        // The advanced time is also written back to the database.
        assertEquals(start, main.db.getEventTriggerTime(1));
    }

    @Test
    public void setterBroadcastAndMainScreenRearm() {
        saved("Work", 9, 0, 10, 0, other);
        long start = alarm(1).triggerAtTime, end = alarm(2).triggerAtTime;
        main.db.updateEventTriggerTime(2, end - WEEK);
        reboot();
        // This action re-arms from the database in the same way boot does.
        app.sendBroadcast(new Intent("eventSetterTrigger"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start, alarm(1).triggerAtTime);
        assertEquals(end, alarm(2).triggerAtTime);
        main.db.updateEventTriggerTime(1, start - WEEK);
        reboot();
        // Just creating a new main screen re-arms the alarms.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(start, alarm(1).triggerAtTime);
        assertEquals(end, alarm(2).triggerAtTime);
    }

    @Test
    public void daysDialogTogglesAndFilters() throws Exception {
        AddEditEventActivity add = openAdd();
        add.findViewById(R.id.llDays).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView rv = d.findViewById(R.id.rvDays);
        DayListAdapter days = (DayListAdapter) rv.getAdapter();
        row(rv, 2).performClick();
        // Two clicks leave the day unchanged.
        row(rv, 2).performClick(); // Tuesday on, then off again
        // The query "MON" leaves one row, Monday.
        filter(days, "MON", 1);
        // In the filtered list Monday is at position 0.
        row(rv, 0).performClick(); // Monday, toggled while the list is filtered
        // "uR" matches Thursday and Saturday, so the match ignores case and looks anywhere in the
        // name.
        filter(days, "uR", 2); // Thursday, Saturday
        filter(days, "", 7);
        // Monday, back at position 1, is still checked, so the checked state follows the day and
        // not the row position.
        assertTrue(((android.widget.CheckBox) row(rv, 1).findViewById(R.id.cbDay)).isChecked());
        d.findViewById(R.id.btnDone).performClick();
        // Only Monday is left checked.
        assertEquals("Monday", ((TextView) add.findViewById(R.id.tvDays)).getText().toString());
    }

    static void filter(DayListAdapter days, String part, int count) throws InterruptedException {
        // Filtering runs off the main thread and posts its result to the main looper, so the count
        // is polled.
        days.getFilter().filter(part);
        // Polls up to 200 times at 10 ms, about 2 s, idling the main looper each time so the
        // result can be published.
        for (int i = 0; i < 200 && days.getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, days.getItemCount());
    }
}
