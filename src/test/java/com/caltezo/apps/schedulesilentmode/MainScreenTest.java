/*
 * Exercises MainActivity and WelcomeSlidesActivity under Robolectric. It covers the first-run
 * slides and their Do Not Disturb step, the event list following add, edit and delete, drawer
 * navigation to About and Settings, the back order that ends in the exit dialog, and the store,
 * more-apps and share intents. setUp goes offline and waits a second for the start ads, and main()
 * marks the first run done so the slides are skipped. Robolectric draws no frames, so settle()
 * steps the looper and computeScroll() by hand to finish pager and drawer scrolls. tearDown clears
 * the static listeners MainActivity leaves in AppController.
 */
package com.caltezo.apps.schedulesilentmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppConstants;
import app.AppController;
import app.db.DatabaseHelper;
import app.welcome.AboutFragment;
import app.welcome.SettingsFragment;
import models.EventItem;

/** Welcome slides, the event list and drawer, About, back and the exit dialog, store and share. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Offline: the config request stays on this machine (fetchConfigs takes its offline branch).
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        idle(1000); // the start ads load
    }

    @After
    public void tearDown() { // MainActivity registers itself in AppController's statics
        AppController.adEventListener = null;
        AppController.connectionListener = null;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Robolectric does not draw: run the scroll (pager, drawer) as frames would. */
    private static void settle(View v) {
        // Sixty steps of 16 ms make 960 ms of frames, enough for the scroll to finish.
        for (int i = 0; i < 60; i++) {
            idle(16);
            v.computeScroll();
        }
    }

    private MainActivity main() {
        AppController.getPrefs().putString(app, AppConstants.firstRunKey, "false");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle(1000);
        return m;
    }

    /** A tap on a drawer item: the activity's listener, then the item is checked when it says so. */
    private static void tap(MainActivity m, int id) {
        MenuItem item = m.navigationView.getMenu().findItem(id);
        // The item is checked only when the listener returns true, matching what NavigationView
        // does for a real tap.
        if (m.onNavigationItemSelected(item))
            item.setChecked(true);
        idle(100);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View page(WelcomeSlidesActivity w, int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" followed by the pager id, a
        // colon and the position; that tag finds the page's fragment.
        return w.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpSlides + ":" + position).getView();
    }

    private static void click(WelcomeSlidesActivity w, int position, int id) {
        page(w, position).findViewById(id).performClick();
        settle(w.findViewById(R.id.vpSlides));
    }

    @Test
    public void firstRunShowsWelcomeSlidesOnce() {
        // With no first-run flag stored, MainActivity starts the welcome slides.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeSlidesActivity.class.getName(), intent.getComponent().getClassName());
        WelcomeSlidesActivity w = Robolectric.buildActivity(WelcomeSlidesActivity.class, intent).setup().get();
        ViewPager pager = w.findViewById(R.id.vpSlides);
        assertEquals(3, pager.getAdapter().getCount());
        // The first slide has no back arrow, and the last one has no forward arrow.
        assertEquals(View.GONE, page(w, 0).findViewById(R.id.ivLeft).getVisibility());
        // Traced: right to slide 1, right to slide 2, left back to 1, then right to 2 again.
        click(w, 0, R.id.ivRight);
        click(w, 1, R.id.ivRight);
        click(w, 2, R.id.ivLeft);
        assertEquals(1, pager.getCurrentItem());
        click(w, 1, R.id.ivRight);
        assertEquals(2, pager.getCurrentItem());
        View last = page(w, 2);
        assertEquals(app.getString(R.string.allow_notification_permission), text(last, R.id.tvTitle));
        assertEquals(View.GONE, last.findViewById(R.id.ivRight).getVisibility());

        // Settings asks for Do Not Disturb access; Start shows only once it is granted.
        for (boolean granted : new boolean[] {false, true}) {
            // Start stays hidden after the refusal; after the grant it appears and the Settings
            // button is hidden.
            assertEquals(View.GONE, last.findViewById(R.id.btnStart).getVisibility());
            last.findViewById(R.id.btnSettings).performClick();
            Intent settings = shadowOf(w).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
            shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(granted);
            // Returning from the access settings screen makes the slide check access again.
            shadowOf(w).receiveResult(settings, Activity.RESULT_OK, null);
        }
        assertEquals(View.GONE, last.findViewById(R.id.btnSettings).getVisibility());
        last.findViewById(R.id.btnStart).performClick();
        // Start finishes the slides.
        assertTrue(w.isFinishing());

        // Only once: the next main screen opens no slides.
        shadowOf(w).clearNextStartedActivities();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The flag stored by the slides keeps a new MainActivity from starting them again.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /**
     * Stores an event for Monday and Friday from 9:00 to 5:30 with the to-AM/PM flag set to 1, and
     * adds one start trigger an hour from now.
     */
    private static long store(DatabaseHelper db, String title) {
        EventItem e = new EventItem();
        e.setEventTitle(title);
        e.setEventType("");
        e.setEventDays("Monday, Friday");
        e.setEventFromHours(9);
        e.setEventToHours(5);
        e.setEventToMinutes(30);
        e.setEventToAMPM(1);
        long id = db.insertEvent(e);
        db.insertEventTrigger(id, System.currentTimeMillis() + 3600000, 2, "start"); // saved events have triggers
        return id;
    }

    @Test
    public void mainListShowsEventsAndFollowsAddEditDelete() {
        DatabaseHelper db = new DatabaseHelper(app);
        store(db, "Office");
        MainActivity m = main();
        RecyclerView list = m.findViewById(R.id.rvEvents);
        View empty = m.findViewById(R.id.tvNoEventAdded);
        View row = list.getChildAt(0);
        assertEquals("Office", text(row, R.id.tvTitle));
        // Hours and minutes are padded to two digits; the unset from-AM/PM of 0 shows AM, and the
        // to-AM/PM of 1 shows PM.
        assertEquals("09:00 AM - 05:30 PM", text(row, R.id.tvTime));
        assertEquals("Monday, Friday", text(row, R.id.tvDays));
        assertEquals(View.GONE, empty.getVisibility());

        // + : what the add screen stored shows on its return
        m.onOptionsItemSelected(new RoboMenuItem(R.id.actionAddEvent));
        // The test stores the new event itself, then returns RESULT_OK so the list reloads.
        Intent add = shadowOf(m).getNextStartedActivityForResult().intent;
        int id = (int) store(db, "Gym");
        shadowOf(m).receiveResult(add, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(2, list.getAdapter().getItemCount());
        // In the reloaded list, Gym is in the first row.
        assertEquals("Gym", text(list.getChildAt(0), R.id.tvTitle));

        // a tap on a row edits it
        list.getChildAt(0).performClick();
        Intent edit = shadowOf(m).getNextStartedActivityForResult().intent;
        // Tapping a row passes the event's id as the eventID extra; the stored long id was
        // narrowed to int to compare with it.
        assertEquals(id, edit.getIntExtra("eventID", -1));
        EventItem e = db.getEvent(id);
        e.setEventTitle("Pool");
        db.updateEvent(e);
        shadowOf(m).receiveResult(edit, Activity.RESULT_OK, null);
        idle(100);
        assertEquals("Pool", text(list.getChildAt(0), R.id.tvTitle));

        // the bin deletes; the "no event" text comes back with the last one
        for (int left = 1; left >= 0; left--) {
            // Each delete asks for confirmation, and the positive button removes the row.
            list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            assertEquals(left, list.getAdapter().getItemCount());
        }
        // Once the last event is gone, the empty text shows again.
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    private static Fragment shown(MainActivity m) {
        return m.getSupportFragmentManager().findFragmentById(R.id.flMainContainer);
    }

    @Test
    public void drawerAboutAndBackOrderToExitDialog() {
        MainActivity m = main();
        DrawerLayout drawer = m.findViewById(R.id.drawer_layout);
        // Place Events starts EventsListActivity with the event type as an extra, rather than
        // showing a fragment.
        tap(m, R.id.action_place_events);
        Intent places = shadowOf(m).getNextStartedActivity();
        assertEquals(EventsListActivity.class.getName(), places.getComponent().getClassName());
        assertEquals("Place Events", places.getStringExtra("eventType"));
        tap(m, R.id.action_settings);
        assertTrue(shown(m) instanceof SettingsFragment);
        tap(m, R.id.action_home);
        // Home removes any fragment and restores the Events title.
        assertNull(shown(m));
        assertEquals("Events", m.getSupportActionBar().getTitle());

        // The drawer opens without animation. Picking About must close it, and settle() lets that
        // closing scroll finish.
        drawer.openDrawer(GravityCompat.START, false);
        tap(m, R.id.action_about_app);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(m) instanceof AboutFragment);
        assertEquals("About", m.getSupportActionBar().getTitle());

        // back: the drawer first, then the fragment, then the exit dialog
        drawer.openDrawer(GravityCompat.START, false);
        // Back first closes an open drawer and leaves the fragment in place.
        m.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(m) instanceof AboutFragment);
        // The next back removes the fragment and marks Home as checked again.
        m.onBackPressed();
        idle(100);
        assertNull(shown(m));
        assertEquals("Events", m.getSupportActionBar().getTitle());
        assertTrue(m.navigationView.getMenu().findItem(R.id.action_home).isChecked());
        // With nothing left to close, back shows the exit dialog instead of finishing the
        // activity.
        m.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        idle(100); // the exit ad loads and shows its label: the dialog keeps its width
        assertTrue(exit.findViewById(R.id.exit_dialog_exitTextView).getWidth() > 0);
        // No closes the dialog and keeps the activity running.
        exit.findViewById(R.id.exit_dialog_noTextView).performClick();
        assertFalse(exit.isShowing());
        assertFalse(m.isFinishing());

        m.onBackPressed();
        // Rate opens the store listing through a market URI, and Exit finishes the activity.
        exit.findViewById(R.id.exit_dialog_rateTextView).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(m).getNextStartedActivity().getDataString());
        exit.findViewById(R.id.exit_dialog_exitTextView).performClick();
        assertTrue(m.isFinishing());
    }

    @Test
    public void exitInterstitialComesBeforeTheExitDialogWhereAllowed() {
        // With this flag on, the first back shows an interstitial and holds back the exit dialog
        // until that ad is dismissed.
        AppController.getPrefs().putBoolean(app, "shouldShowBeforeExitDialogAd", true);
        MainActivity m = main();
        m.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit == null || !exit.isShowing());
        idle(100); // the ad is shown and dismissed
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Showing that ad resets the shared action counter, as any interstitial does.
        assertEquals(0, AppController.getPrefs().getInt(app, "currentInterstitialCounterForAllActions"));
    }

    @Test
    public void rateMoreAppsShareOpenTheirIntentsOrSayNothingCan() {
        MainActivity m = main();
        String listing = "details?id=" + app.getPackageName();
        tap(m, R.id.rating);
        assertEquals("market://" + listing, shadowOf(m).getNextStartedActivity().getDataString());
        tap(m, R.id.more_app);
        // More apps opens a store search by publisher.
        assertEquals("market://search?q=pub:Example+Apps", shadowOf(m).getNextStartedActivity().getDataString());
        tap(m, R.id.nav_share);
        Intent chooser = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends with the app's web listing on the store.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/" + listing));

        // a device where nothing can open them
        shadowOf(m.getApplication()).checkActivities(true);
        tap(m, R.id.rating);
        assertEquals("No app found to open play store", ShadowToast.getTextOfLatestToast());
        tap(m, R.id.nav_share);
        assertEquals("No app found to start share process", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
    }
}
