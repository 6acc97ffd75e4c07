/*
 * Hushes incoming calls during scheduled events. Each broadcast builds fresh preference and
 * database helpers, then registers one static call-state listener per process if none exists and
 * permission allows. On a ringing call with auto mode enabled, isInSchedule checks the stored
 * start/end trigger pairs; a number in the blocked list goes to endCall through the hidden
 * getITelephony accessor, and any other caller gets the saved reply text by SMS when that option
 * is on. The inner listener reads the outer receiver's eventStore and preferences fields, which
 * belong to the receiver instance that created it.
 */
package com.caltezo.apps.schedulesilentmode;

import app.AppConstants;
import app.PrefsStore;
import app.db.DatabaseHelper;
import models.EventItem;
import telephony.ITelephony;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

public class PhoneCallListener extends BroadcastReceiver {
    DatabaseHelper eventStore;
    PrefsStore preferences;
    /**
     * Static so later broadcasts see a listener already registered and don't add another to
     * TelephonyManager.
     */
    static CallStateListener callStateListener;

    /**
     * Reflection reaches TelephonyManager's hidden getITelephony to get the interface whose
     * endCall is invoked; a null number skips the call, and any reflection or call error is only
     * printed.
     */
    private void endCall(Context context, String incomingNumber) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method m = tm.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            if (incomingNumber != null)
                telephonyService.endCall();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Membership is an exact string match against the database's blocked numbers, so a number
     * written differently, such as with a country prefix, doesn't match.
     */
    private boolean isInExceptionList(String incomingNumber) {
        return eventStore.getBlockedNumbers().contains(incomingNumber);
    }

    public void sendSms(String incomingNumber, String message) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(incomingNumber, null, message, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pairs are read as (i, i+1), so an odd count makes get(i+1) throw, which the caller's catch
     * swallows. rescheduleAlarms keeps stored times in the future, so one more than two days ahead
     * is taken as last week's occurrence. Example: now Wednesday 10:00, event 9:00–11:00: the
     * start already fired and sits next Wednesday, 6 d 23 h ahead, so a week is subtracted to
     * today 9:00; the end, 1 h ahead, stays; 9:00 ≤ 10:00 ≤ 11:00 gives true.
     */
    public boolean isInSchedule() {
        //If event exists within schedule or not
        Calendar calendar = Calendar.getInstance();
        ArrayList<EventItem> eventTriggers = eventStore.getEventTriggers();
        long now = System.currentTimeMillis();
        boolean isInSchedule = false;
        // Triggers come as start/end pairs
        for (int i = 0; i < eventTriggers.size(); i = i + 2) {
            long startTime = eventTriggers.get(i).getEventTriggerTime();
            if (startTime - now > 2 * DateUtils.DAY_IN_MILLIS)
                startTime = startTime - DateUtils.WEEK_IN_MILLIS;
            long endTime = eventTriggers.get(i + 1).getEventTriggerTime();
            if (endTime - now > 2 * DateUtils.DAY_IN_MILLIS)
                endTime = endTime - DateUtils.WEEK_IN_MILLIS;
            if (startTime <= now && now <= endTime) {
                isInSchedule = true;
                break;
            }
        }
        return isInSchedule;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fresh helpers are made on each broadcast and stored on this receiver, which the listener
        // created here then uses.
        preferences = new PrefsStore();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        eventStore = new DatabaseHelper(context);
        try {
            // TELEPHONY MANAGER class object to register one listener
            TelephonyManager tmgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            //Create Listener
            if (callStateListener == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                    context.checkCallingOrSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED)) {
                // Registered only once per process and, from API 23, only with
                // PROCESS_OUTGOING_CALLS granted; without it no call handling happens.
                callStateListener = new CallStateListener(context);
                // Register listener for LISTEN_CALL_STATE
                tmgr.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class CallStateListener extends PhoneStateListener {
        Context context;

        private CallStateListener(Context context) {
            this.context = context;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Off-hook and idle are ignored; only ringing does any work.
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // incoming call
                    try {
                        if (preferences.getBoolean(context, "isAutoHusherModeEnabled")) {
                            if (isInSchedule()) {
                                // Blocked numbers are hung up and never get the SMS; other callers
                                // get it only when reply SMS is enabled and, from API 23, SEND_SMS
                                // is granted.
                                if (isInExceptionList(incomingNumber))
                                    endCall(context, incomingNumber);
                                else if (preferences.getBoolean(context, AppConstants.responseSmsEnabledKey)) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                                            context.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                                        String message = preferences.getString(context, AppConstants.responseSmsTextKey);
                                        sendSms(incomingNumber, message);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        }
    }
}
