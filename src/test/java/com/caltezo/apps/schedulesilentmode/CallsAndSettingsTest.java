/*
 * Checks, under Robolectric, the SMS reply to a call during an active event, blocking and
 * unblocking numbers, and how the settings screen loads, saves or drops its switches and reply
 * text. A PHONE_STATE_CHANGED broadcast registers PhoneCallListener with the TelephonyManager once
 * the permissions are held. ring() then sets the ringing state and reads back the last SMS sent.
 * Events are written straight into DatabaseHelper with start and end triggers relative to now.
 * reset() runs before and after every test, clearing the static listeners and the last SMS so
 * nothing carries over.
 */
package com.caltezo.apps.schedulesilentmode;

import static android.Manifest.permission.PROCESS_OUTGOING_CALLS;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import app.AppConstants;
import app.AppController;
import app.PrefsStore;
import app.db.DatabaseHelper;
import models.EventItem;

/** A call during an event, blocked numbers, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CallsAndSettingsTest {
    /**
     * One hour and one week in milliseconds, used for trigger times relative to now.
     */
    private static final long HOUR = 3600000L, WEEK = 604800000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A separate PrefsStore instance; the tests rely on it reading and writing the same stored
     * values the app uses.
     */
    private final PrefsStore prefs = new PrefsStore();
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    @After
    public void reset() {
        // The listener is static; nulling it lets the next broadcast register a fresh one.
        PhoneCallListener.callStateListener = null;
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        AppController.adEventListener = null;
        AppController.connectionListener = null;
    }

    @Test
    public void callDuringEventGetsReplySms() {
        prefs.putBoolean(app, AppConstants.responseSmsEnabledKey, true);
        prefs.putString(app, AppConstants.responseSmsTextKey, "In a meeting");
        shadowOf(app).grantPermissions(PROCESS_OUTGOING_CALLS, SEND_SMS);
        // Started an hour ago (its start trigger already moved a week on), ends in an hour.
        storeEvent(WEEK - HOUR, HOUR);
        // The broadcast registers the call-state listener, and idling the looper lets the receiver
        // run.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TextSmsParams sent = ring("555");
        assertEquals("555", sent.getDestinationAddress());
        assertEquals("In a meeting", sent.getText());
    }

    @Test
    public void callRules() {
        prefs.putBoolean(app, AppConstants.responseSmsEnabledKey, true);
        db.insertBlockedNumber("777");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)); // before the permission
        shadowOf(Looper.getMainLooper()).idle();
        // Without the permissions, no listener is registered.
        assertNull(telephony().getListener());
        shadowOf(app).grantPermissions(PROCESS_OUTGOING_CALLS, SEND_SMS);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Object listener = telephony().getListener();
        // A repeated broadcast must keep the same listener rather than add a second one.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(listener, telephony().getListener());

        storeEvent(WEEK - 2 * HOUR, WEEK - HOUR); // ended an hour ago today
        // Here the next start trigger comes before the next end, the reverse of the active case
        // below, so no reply is expected.
        assertNull(ring("555"));
        storeEvent(WEEK - HOUR, HOUR);
        // No reply text was saved in this test, so the default text is sent.
        assertEquals("I am busy, call you later", ring("555").getText());
        // A blocked caller's call is ended through the telephony service (not here): no reply.
        assertNull(ring("777"));
        // Each of these alone stops the reply: SEND_SMS denied, replies switched off, or the auto
        // mode preference set to false.
        shadowOf(app).denyPermissions(SEND_SMS);
        assertNull(ring("555"));
        shadowOf(app).grantPermissions(SEND_SMS);
        prefs.putBoolean(app, AppConstants.responseSmsEnabledKey, false);
        assertNull(ring("555"));
        prefs.putBoolean(app, AppConstants.responseSmsEnabledKey, true);
        prefs.putBoolean(app, "isAutoHusherModeEnabled", false);
        assertNull(ring("555"));
    }

    @Test
    public void blockNumbersFromSettings() {
        MainActivity main = openSettings();
        // The block-numbers row in Settings starts AddBlockNumbersActivity, and the test builds
        // that activity from the started intent.
        main.findViewById(R.id.llBlockNumbers).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AddBlockNumbersActivity.class.getName(), next.getComponent().getClassName());
        AddBlockNumbersActivity block = Robolectric.buildActivity(AddBlockNumbersActivity.class, next).setup().get();
        EditText number = block.findViewById(R.id.etNo);
        RecyclerView list = block.findViewById(R.id.rvBlockedNumbers);
        number.setText("555");
        block.findViewById(R.id.ivAddBlockNo).performClick();
        number.setText("777");
        block.findViewById(R.id.ivAddBlockNo).performClick();
        // A successful add clears the input field.
        assertEquals("", number.getText().toString());
        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand before any row is read.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // The first number added, 555, is in the first row.
        assertEquals("555", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // Deleting removes the number from both the database and the adapter.
        assertEquals(Arrays.asList("777"), db.getBlockedNumbers());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void blockNumberRefusals() {
        AddBlockNumbersActivity block = Robolectric.buildActivity(AddBlockNumbersActivity.class,
                new Intent(app, AddBlockNumbersActivity.class)).setup().get();
        EditText number = block.findViewById(R.id.etNo);
        View add = block.findViewById(R.id.ivAddBlockNo);
        // Blank or whitespace-only input is refused with a toast.
        number.setText("  ");
        add.performClick();
        assertEquals("Plz enter no", ShadowToast.getTextOfLatestToast());
        // Input is trimmed before storing: " 555 " is stored as 555. "555 " then matches it as a
        // duplicate, so the refusal toast shows and the text stays in the field.
        number.setText(" 555 ");
        add.performClick();
        number.setText("555 ");
        add.performClick();
        assertEquals("Number already blocked", ShadowToast.getTextOfLatestToast());
        assertEquals("555 ", number.getText().toString());
        assertEquals(Arrays.asList("555"), db.getBlockedNumbers());
    }

    @Test
    public void settingsComeUpAsStoredAndSaveGoesBack() {
        // Values are stored before the screen opens, so the test can check that the switches show
        // them.
        prefs.putBoolean(app, "isAutoHusherModeEnabled", false);
        prefs.putBoolean(app, AppConstants.vibrationEnabledKey, true);
        prefs.putBoolean(app, AppConstants.responseSmsEnabledKey, true);
        MainActivity main = openSettings();
        Switch auto = main.findViewById(R.id.switchAutoHusherMode);
        Switch vibration = main.findViewById(R.id.switchVibration);
        Switch reply = main.findViewById(R.id.switchResponse);
        EditText text = main.findViewById(R.id.etResponseSMS);
        assertFalse(auto.isChecked());
        assertTrue(vibration.isChecked() && reply.isChecked() && text.isEnabled());
        // No text was stored, so the field shows the default reply.
        assertEquals("I am busy, call you later", text.getText().toString());
        // Turning replies off disables the text field and greys its text.
        reply.performClick();
        assertFalse(text.isEnabled());
        assertEquals(app.getColor(R.color.colorMedGrey), text.getCurrentTextColor());
        auto.performClick();
        vibration.performClick();
        text.setText("Later");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Save is a toolbar action. It stores all three switches and the text, then removes the
        // settings fragment.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.actionSave, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(app, "isAutoHusherModeEnabled"));
        assertFalse(prefs.getBoolean(app, AppConstants.vibrationEnabledKey));
        assertFalse(prefs.getBoolean(app, AppConstants.responseSmsEnabledKey));
        assertEquals("Later", prefs.getString(app, AppConstants.responseSmsTextKey));
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.flMainContainer));
    }

    @Test
    public void settingsLeftWithoutSaveKeepOldValues() {
        MainActivity main = openSettings();
        assertFalse(((EditText) main.findViewById(R.id.etResponseSMS)).isEnabled()); // auto reply is off at first
        ((Switch) main.findViewById(R.id.switchAutoHusherMode)).performClick();
        ((Switch) main.findViewById(R.id.switchResponse)).performClick();
        ((EditText) main.findViewById(R.id.etResponseSMS)).setText("Later");
        // Back without Save closes the fragment but stores nothing, so the toggled switches and
        // the new text are dropped and the preferences keep their earlier values.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.flMainContainer));
        assertTrue(prefs.getBoolean(app, "isAutoHusherModeEnabled"));
        assertFalse(prefs.getBoolean(app, AppConstants.responseSmsEnabledKey));
        assertEquals("I am busy, call you later", prefs.getString(app, AppConstants.responseSmsTextKey));
    }

    /**
     * The shadow of the app's TelephonyManager, which holds the registered listener and the call
     * state.
     */
    private ShadowTelephonyManager telephony() {
        return shadowOf(app.getSystemService(TelephonyManager.class));
    }

    /** Rings as the system does and answers the SMS sent in reply, or null. */
    private TextSmsParams ring(String number) {
        // Cleared first, so an SMS from an earlier ring is never read as this one's.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // The shadow passes the ringing state and number to the registered listener right away, so
        // any reply is already sent when it is read on the next line.
        telephony().setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /**
     * Stores an event with a start and an end trigger at now plus each offset. The start offset
     * goes into the title so every stored event gets a distinct title.
     */
    private void storeEvent(long startFromNow, long endFromNow) {
        EventItem event = new EventItem();
        event.setEventTitle("Meeting " + startFromNow);
        event.setEventType("");
        long id = db.insertEvent(event);
        long now = System.currentTimeMillis();
        db.insertEventTrigger(id, now + startFromNow, 1, "start");
        db.insertEventTrigger(id, now + endFromNow, 1, "end");
    }

    private MainActivity openSettings() {
        // Marks the welcome slides as done and goes offline, so MainActivity opens straight to the
        // event list before Settings is picked from the drawer.
        prefs.putString(app, AppConstants.firstRunKey, "false");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.action_settings));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
