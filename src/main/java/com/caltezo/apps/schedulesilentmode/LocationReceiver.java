/*
 * Sets the ringer when a place-event location broadcast arrives. With the
 * "isAutoHusherModeEnabled" preference on, entering before the end time stored for the
 * "eventTriggerID" extra gives vibrate or silent by the vibration preference, while leaving, or
 * arriving after that time, restores normal ringing. With automation off, nothing changes.
 */
package com.caltezo.apps.schedulesilentmode;

import app.db.DatabaseHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.AppConstants;
import app.PrefsStore;

public class LocationReceiver extends BroadcastReceiver {
    PrefsStore prefs;
    DatabaseHelper db;
    AudioManager audioManager;
    long now;
    long eventEnd;
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = new PrefsStore();
        db = new DatabaseHelper(context);
        now = System.currentTimeMillis();
        // The trigger's time is taken as the event's end; a missing ID reads as -1.
        eventEnd = db.getEventTriggerTime(intent.getIntExtra("eventTriggerID",-1));
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean entering = intent.getBooleanExtra("entering", false);
        boolean isAutomationOn = prefs.getBoolean(context, "isAutoHusherModeEnabled");

        //Automation is on and event's not over.
        if(isAutomationOn) {
            // The end bound is inclusive: with an end of 18:00, entering at 18:00 still silences,
            // entering at 18:01 restores normal ringing.
            if (now <= eventEnd && entering) {
                // if vibration mode is on
                if(prefs.getBoolean(context, AppConstants.vibrationEnabledKey)) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                }
                // if vibration mode is off
                else {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    try{
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
    }
}
