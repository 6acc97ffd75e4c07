/*
 * Handles each fired event alarm: it reads the event details from the extras, saves the trigger
 * time one week later and re-arms the same trigger for it. When the "isAutoHusherModeEnabled"
 * preference is on and DND access is not denied, a "start" action either starts LocationService
 * for place events or sets vibrate or silent by the vibration preference. Any other action
 * restores normal ringing and stops LocationService unless some place event is still in progress.
 * onReceive fills the fields that scheduleAlarm uses, so scheduleAlarm depends on onReceive
 * running first.
 */
package com.caltezo.apps.schedulesilentmode;

import app.db.DatabaseHelper;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.text.format.DateUtils;

import app.AppConstants;
import app.PrefsStore;
import models.EventItem;

import java.util.ArrayList;
import java.util.Calendar;

public class EventTrigger extends BroadcastReceiver {
    PrefsStore prefs;
    AudioManager audioManager;
    DatabaseHelper db;
    AlarmManager alarmManager;

    /**
     * Keyed by trigger ID with FLAG_UPDATE_CURRENT, so re-arming replaces this trigger's pending
     * alarm; the extras written here are exactly those onReceive reads.
     */
    public void scheduleAlarm(Context context, long eventId, String eventType, int eventTriggerId, String eventAction, long time) {
        Intent intentToFire = new Intent(context, EventTrigger.class);
        intentToFire.putExtra(AppConstants.eventIdKey, eventId);
        intentToFire.putExtra(AppConstants.eventTypeKey, eventType);
        intentToFire.putExtra(AppConstants.eventTriggerIdKey, eventTriggerId);
        intentToFire.putExtra(AppConstants.eventActionTypeKey, eventAction);
        intentToFire.putExtra(AppConstants.eventTriggerTimeKey, time);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventTriggerId, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        prefs = new PrefsStore();
        db = new DatabaseHelper(context);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            long eventId = intent.getLongExtra(AppConstants.eventIdKey, 0);
            String eventType = intent.getStringExtra(AppConstants.eventTypeKey);
            String eventAction = intent.getStringExtra(AppConstants.eventActionTypeKey);
            int triggerEventId = intent.getIntExtra(AppConstants.eventTriggerIdKey, 0);
            // If the time extra is missing, the current clock is used, so the next trigger lands
            // one week from now.
            long currentTriggerTime = intent.getLongExtra(AppConstants.eventTriggerTimeKey, System.currentTimeMillis());

            //Calculating next Trigger time (one week later)
            long nextTriggerTime = currentTriggerTime + DateUtils.WEEK_IN_MILLIS;

            //Updating next event trigger time in db
            db.updateEventTriggerTime(triggerEventId, nextTriggerTime);

            //Checking if automation is on or off
            boolean isAutomationOn = prefs.getBoolean(context, "isAutoHusherModeEnabled");
            if(isAutomationOn) {
                //check for DND permission and then continue
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Below M there is no policy-access check, so the flag stays false and ringer
                // changes go ahead; on newer versions, changing to or from silent without this
                // access can throw SecurityException.
                boolean isNotificationPolicyAccessDenied = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isNotificationPolicyAccessDenied = !mNotificationManager.isNotificationPolicyAccessGranted();
                }
                if(!isNotificationPolicyAccessDenied) {
                    // Any action other than "start", compared case-insensitively, is treated as an
                    // event end.
                    if (!eventAction.equalsIgnoreCase("start")) {
                        // Event end -> make sound mode on.
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                        // Stop location Service.
                        // check all events
                        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                        ArrayList<EventItem> events = db.getPlaceEventTriggers(dayOfWeek);
                        boolean stopLocationService = true;
                        long now = System.currentTimeMillis();
                        // Triggers are read as start/end pairs with the same week shift as
                        // elsewhere; one pair still in progress, bounds inclusive, keeps the
                        // location service running.
                        for(int i=0; i<events.size() ;i+=2) {
                            long start = events.get(i).getEventTriggerTime();
                            long end = events.get(i+1).getEventTriggerTime();
                            // more than two days ahead means it belongs to last week
                            if((start-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                                start -= DateUtils.WEEK_IN_MILLIS;
                            }
                            if((end-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                                end -= DateUtils.WEEK_IN_MILLIS;
                            }
                            if(start <= now && now <= end) {
                                stopLocationService = false;
                                break;
                            }
                        }
                        // isRunning reads the static flag that LocationService sets in
                        // onStartCommand and clears in onDestroy.
                        if(stopLocationService && LocationService.isRunning()) {
                            Intent intentToStop = new Intent(context, LocationService.class);
                            context.stopService(intentToStop);
                        }
                    } else {
                        // Event starts now -> make appropriate mode on
                        if(eventType.equalsIgnoreCase("Place Events")) {
                            //start location service
                            Intent service = new Intent(context, LocationService.class);
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                context.startService(service);
                            } else {
                                context.startForegroundService(service);
                            }
                        } else {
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
                        }
                    }
                }
            }

            // This call is inside the try, so an exception earlier in onReceive skips it and the
            // alarm is not re-armed, even though the database already holds the next time.
            scheduleAlarm(context, eventId, eventType, triggerEventId, eventAction, nextTriggerTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
