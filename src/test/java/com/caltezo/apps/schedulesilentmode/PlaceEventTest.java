/*
 * Drives place events end to end under Robolectric, from the drawer, list and form down to
 * EventTrigger, LocationService and LocationReceiver, and checks the results in the database, the
 * shadow AlarmManager, the ringer mode and the started or stopped services. Rows come either from
 * the form or from placeEvent, which writes an event plus one start and one end trigger straight
 * through DatabaseHelper. setUp grants Do Not Disturb policy access, empties the geocoder results,
 * drops the active network and clears the static LocationService.locationManager. A test must call
 * startService before fix, because fix reads the LocationManager that the running service leaves
 * in that static.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.AppConstants;
import app.AppController;
import app.db.DatabaseHelper;
import models.EventItem;

/** Place events: their list and form, EventTrigger, LocationService, LocationReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaceEventTest.GeocoderShadow.class)
public class PlaceEventTest {
    /**
     * Both are in milliseconds: 60 000 is one minute and 604 800 000 is 7 × 24 × 60 × 60 × 1000,
     * one week. Trigger times are built as now plus or minus multiples of these.
     */
    private static final long MIN = 60000L, WEEK = 604800000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context as the activities and the service, so rows inserted
     * here are the ones they read.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    /**
     * Kept so that tearDown can destroy whatever service the test started; it stays null in tests
     * that never call startService.
     */
    private ServiceController<LocationService> service;

    /** Robolectric's ShadowGeocoder fakes only the listener form of the name lookup that the app calls. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Static, because Robolectric creates its own shadow for each Geocoder the app builds, and
         * every one of them must return what the test put here. setUp replaces it with an empty
         * list, which the form reports as "No location found".
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The same list comes back whatever name and maximum are asked for, so a test controls
            // the search result only through found.
            return found;
        }
    }

    @Before
    public void setUp() {
        // Granted up front, so the Do Not Disturb access dialog that StartTest goes through does
        // not stand in the way of these flows.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        GeocoderShadow.found = new ArrayList<>();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null); // no request leaves the machine
        LocationService.locationManager = null; // a static that would keep an earlier test's LocationManager
    }

    @After
    public void tearDown() {
        // Destroying the service lets it unregister from its LocationManager before the next test
        // resets the static.
        if (service != null) service.destroy();
        LocationService.locationManager = null;
    }

    private static void idle() {
        // Runs every task already due on the main looper, so posted work such as dialogs, adapter
        // updates and broadcast delivery has finished before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AddEditEventActivity form(Intent intent) {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // work posted during that setup run before the test reads views or the marker.
        AddEditEventActivity form = Robolectric.buildActivity(AddEditEventActivity.class, intent).setup().get();
        idle();
        return form;
    }

    /**
     * setText fires the field's text watchers at once, which is why the radius edit in the first
     * test shows on radiusCircle without idling.
     */
    private static void text(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** A place event at (1, 2), radius 100 m, Sundays 9-10 AM, with a start and an end trigger for today; returns the start's id. */
    private int placeEvent(long start, long end) {
        EventItem e = new EventItem();
        // The start time is added to the title so that two events made in one test do not share a
        // title.
        e.setEventTitle("Gym" + start);
        e.setEventType("Place Events");
        e.setEventLat(1);
        e.setEventLng(2);
        e.setEventRadius(100);
        e.setEventDays("Sunday");
        e.setEventFromHours(9);
        e.setEventToHours(10);
        long id = db.insertEvent(e);
        // Today's day of week, so both triggers belong to the current day.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The start trigger is inserted first and the end trigger right after, so tests take start
        // + 1 as the end trigger's id. This relies on the two inserts getting consecutive row ids.
        int startId = (int) db.insertEventTrigger(id, start, day, "start");
        db.insertEventTrigger(id, end, day, "end");
        return startId;
    }

    private void trigger(int triggerId, String action, long time) {
        // Calls onReceive directly on this thread instead of going through AlarmManager, so its
        // effects can be asserted as soon as it returns.
        new EventTrigger().onReceive(app, new Intent(app, EventTrigger.class).putExtra(AppConstants.eventIdKey, 1L)
                .putExtra(AppConstants.eventTypeKey, "Place Events").putExtra(AppConstants.eventTriggerIdKey, triggerId)
                .putExtra(AppConstants.eventActionTypeKey, action).putExtra(AppConstants.eventTriggerTimeKey, time));
    }

    private LocationService startService() {
        // Fine location is granted before the service starts, so it can register for updates when
        // it starts.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // create() followed by startCommand(0, 1) delivers the start Intent with no flags and
        // start id 1, as a startService call would.
        service = Robolectric.buildService(LocationService.class, new Intent(app, LocationService.class)).create().startCommand(0, 1);
        return service.get();
    }

    private static void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // the service asks for a fix every 5 s
        // Stamped after the clock has moved on, so the fix counts as current rather than as one
        // taken before the wait.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners the service registered on its LocationManager; the
        // idle after it lets the service act on it.
        shadowOf(LocationService.locationManager).simulateLocation(l);
        idle();
    }

    @Test
    public void drawerOpensPlaceListWhoseFormSavesPlaceEvent() {
        // A time event is stored first, so the empty place list below shows that the list filters
        // by event type.
        EventItem time = new EventItem();
        time.setEventTitle("Work");
        time.setEventType("Time Events");
        db.insertEvent(time);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears whatever MainActivity started during setup, so the next started activity is the
        // one opened from the drawer.
        shadowOf(main).clearNextStartedActivities();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_place_events));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(EventsListActivity.class.getName(), open.getComponent().getClassName());
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class, open).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvEvents);
        assertEquals(0, rows.getAdapter().getItemCount()); // the time event is not listed

        list.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddEvent));
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        AddEditEventActivity form = form(add);
        text(form, R.id.etTitle, "Office");

        View map = form.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A down and an up event 100 px right of the map's centre form a tap that puts the marker
        // east of AppConstants.longitude.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            map.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, map.getWidth() / 2f + 100, map.getHeight() / 2f, 0));
        assertTrue(form.marker.getPosition().longitude > AppConstants.longitude);

        Address paris = new Address(Locale.US);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        // The shadow Geocoder will answer the search with this one address, so the marker should
        // move to 48.85, 2.35.
        GeocoderShadow.found.add(paris);
        text(form, R.id.etLocationSearch, "Paris");
        form.findViewById(R.id.ivLocationSearch).performClick();
        assertEquals(48.85, form.marker.getPosition().latitude, 1e-9);
        text(form, R.id.etRadius, "150");
        assertEquals(150, form.radiusCircle.getRadius(), 0);

        // From this hour's start to a minute before it (ending tomorrow, or at 23:59 in the first hour): it runs now.
        Calendar now = Calendar.getInstance();
        // endHour is one hour before the current one, wrapped at 24. At 14:xx it is 13, so the
        // event runs from 2:00 PM to 1:59 PM; at 00:xx it is 23, so it runs from 12:00 AM to 11:59
        // PM the same day.
        int hour = now.get(Calendar.HOUR_OF_DAY), endHour = (hour + 23) % 24;
        // The hour picker takes hour % 12 and the AM/PM picker takes hour / 12, so 14 becomes 2
        // and index 1.
        form.npFromHour.setValue(hour % 12);
        form.npFromMinute.setValue(0);
        form.npFromAMPM.setValue(hour / 12);
        form.npToHour.setValue(endHour % 12);
        form.npToMinute.setValue(59);
        form.npToAMPM.setValue(endHour / 12);
        form.findViewById(R.id.llDays).performClick();
        idle();
        RecyclerView days = ShadowDialog.getLatestDialog().findViewById(R.id.rvDays);
        // Calendar numbers days 1 to 7 starting with Sunday, so subtracting one gives the adapter
        // position of today's row, with Sunday at 0.
        days.findViewHolderForAdapterPosition(now.get(Calendar.DAY_OF_WEEK) - 1).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDone).performClick();

        form.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        assertEquals("Event added successfully", ShadowToast.getTextOfLatestToast());
        EventItem saved = db.getEvent(db.getEvents("Place Events").get(0).getEventID());
        assertEquals(2.35, saved.getEventLng(), 1e-9);
        assertEquals(150, saved.getEventRadius());
        // One day is selected, and two alarms are expected for it: its start and its end.
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        // The saved event is running now, so saving also starts LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Handing the form's RESULT_OK back to the list makes it reload, and the new place event
        // then shows.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void formRefusesEmptySearchUnknownPlaceAndSmallRadius() {
        // The "Place Events" extra opens the form in place mode, with the map, the search field
        // and the radius.
        AddEditEventActivity form = form(new Intent(app, AddEditEventActivity.class).putExtra("eventType", "Place Events"));
        form.findViewById(R.id.ivLocationSearch).performClick();
        assertEquals("Please enter some location", ShadowToast.getTextOfLatestToast());
        text(form, R.id.etLocationSearch, "Nowhere");
        form.findViewById(R.id.ivLocationSearch).performClick();
        assertEquals("No location found", ShadowToast.getTextOfLatestToast());
        // A failed search leaves the marker at the default latitude.
        assertEquals(AppConstants.latitude, form.marker.getPosition().latitude, 1e-9);

        text(form, R.id.etTitle, "Gym");
        // 9 m is one less than the 10 m minimum, so saving must be refused and nothing stored.
        text(form, R.id.etRadius, "9");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        assertEquals("Radius must be equal or greater than 10 meters", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getEvents("").isEmpty());
    }

    @Test
    public void placeListEditsAndDeletesItsRows() {
        long now = System.currentTimeMillis();
        // The event starts in an hour, so nothing runs; the test needs only a row to edit and
        // delete.
        placeEvent(now + 60 * MIN, now + 120 * MIN);
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class,
                new Intent(app, EventsListActivity.class).putExtra("eventType", "Place Events")).setup().get();
        RecyclerView rows = list.findViewById(R.id.rvEvents);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        AddEditEventActivity form = form(edit);
        // The form is filled from the stored row: the radius of 100 and the latitude of 1 set by
        // placeEvent.
        assertEquals("100", ((EditText) form.findViewById(R.id.etRadius)).getText().toString());
        assertEquals(1.0, form.marker.getPosition().latitude, 1e-9);
        text(form, R.id.etTitle, "Pool");
        form.onOptionsItemSelected(new RoboMenuItem(R.id.actionSave));
        assertEquals("Event edited successfully", ShadowToast.getTextOfLatestToast());
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
        // Idling lets the list rebind its rows after the result, before the edited title is read.
        idle();
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pool", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        row.findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(db.getEvents("Place Events").isEmpty());
    }

    @Test
    public void startTriggerStartsLocationServiceAndMovesOnAWeek() {
        long now = System.currentTimeMillis();
        int start = placeEvent(now, now + 30 * MIN);
        // The start trigger fires at exactly its stored time.
        trigger(start, "start", now);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After firing, the trigger's stored time moves on one week: now + 604 800 000 ms.
        assertEquals(now + WEEK, db.getEventTriggerTime(start));
        // The next alarm is scheduled for that same time a week later.
        assertEquals(now + WEEK, shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void endTriggerStopsLocationServiceOnlyWhenNoPlaceEventRuns() {
        // The service is started first, so that a stop request can be seen or shown not to happen.
        startService();
        long now = System.currentTimeMillis();
        // Its start lies one week minus an hour ahead, as a start trigger that has already fired
        // leaves it, and it ended a minute ago; ended + 1 is its end trigger.
        int ended = placeEvent(now - 60 * MIN + WEEK, now - MIN);
        // Another one runs now; its start has moved on a week, as its own trigger left it.
        placeEvent(now - 10 * MIN + WEEK, now + 10 * MIN);
        trigger(ended + 1, "end", now - MIN);
        // The end trigger puts the ringer back to normal even though the service keeps running.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertNull(shadowOf(app).getNextStoppedService());

        // Deleting the first listed place event leaves none running, so the same end trigger,
        // fired again, now stops the service.
        db.deleteEvent(db.getEvents("Place Events").get(0).getEventID());
        trigger(ended + 1, "end", now - MIN);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationServiceRunsInForegroundAndSilencesInsideRunningZone() {
        long now = System.currentTimeMillis();
        placeEvent(now - 10 * MIN + WEEK, now + 10 * MIN); // start moved on a week: counted as this week's
        LocationService s = startService();
        // The service runs in the foreground, and its notification text is read from the standard
        // text extra.
        assertEquals("Location search is active.",
                shadowOf(s).getLastForegroundNotification().extras.getString("android.text"));
        // One degree of latitude is about 111 km, so 0.0005° is about 55 m from (1, 2), inside the
        // 100 m radius.
        fix(1.0005, 2); // about 55 m from the centre
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        // 0.002° is about 220 m, outside the radius, so the ringer goes back to normal.
        fix(1.002, 2); // about 220 m
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // With vibration switched on in the prefs, a fix inside the zone gives vibrate instead of
        // silent.
        AppController.getPrefs().putBoolean(app, AppConstants.vibrationEnabledKey, true);
        fix(1, 2);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // While an event is still running, the service does not stop itself.
        assertFalse(shadowOf(s).isStoppedBySelf());
        service.destroy(); // stopped from outside, as an end trigger does
        // After destroy, the service has removed its location listener.
        assertTrue(shadowOf(LocationService.locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationServiceStopsWhenNoPlaceEventRunsOrAutoModeIsOff() {
        long now = System.currentTimeMillis();
        // The event starts in ten minutes, so none is running when the fix arrives.
        placeEvent(now + 10 * MIN, now + 20 * MIN);
        // The ringer starts silent so that the service can be seen to put it back to normal.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        LocationService s = startService();
        fix(1, 2);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // With nothing running, the service stops itself after the fix and unregisters its
        // listener.
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertTrue(shadowOf(LocationService.locationManager).getLocationUpdateListeners().isEmpty());

        service.destroy();
        placeEvent(now - 10 * MIN, now + 10 * MIN);
        // With auto mode off, the service leaves the ringer alone and stops itself even inside a
        // running zone.
        AppController.getPrefs().putBoolean(app, "isAutoHusherModeEnabled", false);
        s = startService();
        fix(1, 2); // inside a running zone, but the ringer is left alone
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void zoneBroadcastSilencesOnEnteringBeforeTheEnd() {
        long now = System.currentTimeMillis();
        int start = placeEvent(now - 10 * MIN, now + 10 * MIN);
        int over = placeEvent(now - 20 * MIN, now - MIN);
        // Each row holds a trigger id, the entering flag and the expected ringer. start + 1 is the
        // end trigger of the event that is running, and over + 1 is the end trigger of one that
        // ended a minute ago. Entering before the end silences, leaving gives normal, and entering
        // after the end gives normal.
        Object[][] cases = {{start + 1, true, AudioManager.RINGER_MODE_SILENT}, {start + 1, false, AudioManager.RINGER_MODE_NORMAL},
                {over + 1, true, AudioManager.RINGER_MODE_NORMAL}};
        for (Object[] c : cases) {
            // The ringer is reset to vibrate before each case, so any change the receiver makes
            // shows up.
            audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            // An explicit broadcast to LocationReceiver; the idle after it is what delivers it.
            app.sendBroadcast(new Intent(app, LocationReceiver.class).putExtra("eventTriggerID", (int) c[0]).putExtra("entering", (boolean) c[1]));
            idle();
            assertEquals(c[2], audio.getRingerMode());
        }
    }
}
