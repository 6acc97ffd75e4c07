/*
 * On boot, restores the weekly alarms for stored event triggers and starts LocationService if a
 * place event is in progress now. onReceive fills the context, db and alarmManager fields that
 * rescheduleEvents and scheduleAlarm read, so those two must run after it. rescheduleEvents rolls
 * each trigger time forward by whole weeks until it is ahead of now, saves it, and sets an alarm
 * that delivers the event details to EventTrigger. An "eventSetterTrigger" action runs only the
 * rescheduling.
 */
package com.caltezo.apps.schedulesilentmode;

import app.db.DatabaseHelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import app.AppConstants;
import models.EventItem;

import java.util.ArrayList;
import java.util.Calendar;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    EventItem event;
    ArrayList<EventItem> events;
    DatabaseHelper db;
    AlarmManager alarmManager;
    int dayOfWeek;
    long now, triggerTime;
    Context context;
    Calendar calendar;
    /**
     * Every trigger whose time has passed is pushed forward by whole weeks until it is ahead, then
     * both saved and rescheduled.
     */
    private void rescheduleEvents() {
        events = db.getEventTriggers();
        for (int i = 0; i < events.size(); i++) {
            event = events.get(i);

            // re-calculate trigger time
            triggerTime = event.getEventTriggerTime();
            now = System.currentTimeMillis();
            // Weeks are added until the trigger is ahead, so one missed by more than a week does
            // not fire at once.
            while (now >= triggerTime) {
                // Example: a trigger 10 days in the past is still 3 days behind after one pass and
                // 4 days ahead after two; a trigger equal to now is also pushed, since the test is
                // >=.
                triggerTime += DateUtils.WEEK_IN_MILLIS;
            }
            // The new time is saved before the alarm is set, so the database holds the same time
            // the alarm carries.
            db.updateEventTriggerTime(event.getEventTriggerID(), triggerTime);

            //re-schedule alarm
            scheduleAlarm(context,event.getEventID(), event.getEventType(), event.getEventTriggerID(), event.getEventActionType(), triggerTime);
        }
    }

    /**
     * The request code is the trigger ID and FLAG_UPDATE_CURRENT is used, so setting a trigger
     * again replaces that trigger's pending alarm and its extras instead of adding a second one;
     * the extras are the ones EventTrigger reads back.
     */
    public void scheduleAlarm(Context context, long eventId, String eventType, int eventTriggerId, String eventAction, long time) {
        Intent intentToFire = new Intent(context, EventTrigger.class);
        intentToFire.putExtra(AppConstants.eventIdKey, eventId);
        intentToFire.putExtra(AppConstants.eventTypeKey, eventType);
        intentToFire.putExtra(AppConstants.eventTriggerIdKey, eventTriggerId);
        intentToFire.putExtra(AppConstants.eventActionTypeKey, eventAction);
        intentToFire.putExtra(AppConstants.eventTriggerTimeKey, time);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventTriggerId, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
        // From M, setExactAndAllowWhileIdle lets the alarm fire during Doze; from KitKat, plain
        // set may be deferred, so setExact is used; before KitKat, set is already exact.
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
        // These fields must be set first because rescheduleEvents and scheduleAlarm use them.
        this.context=context;
        db = new DatabaseHelper(this.context);
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            try {
                // re-schedule event triggers.
                rescheduleEvents();

                // check for location search service
                calendar = Calendar.getInstance();
                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                now = System.currentTimeMillis();
                events = db.getPlaceEventTriggers(dayOfWeek);
                boolean requireSearch = false;
                // The place triggers for today are read as pairs, start at i and end at i+1, so
                // the list needs an even length.
                for (int i = 0; i < events.size(); i += 2) {
                    long start = events.get(i).getEventTriggerTime();
                    // more than two days ahead means it belongs to last week
                    if ((start - now) > 2 * DateUtils.DAY_IN_MILLIS) {
                        // Example: a start stored 6 days ahead is moved to 1 day back, while one
                        // stored 1 day ahead is kept.
                        start -= DateUtils.WEEK_IN_MILLIS;
                    }
                    long end = events.get(i + 1).getEventTriggerTime();
                    if ((end - now) > 2 * DateUtils.DAY_IN_MILLIS) {
                        end -= DateUtils.WEEK_IN_MILLIS;
                    }
                    // Both bounds are inclusive; the first pair that contains now is enough to
                    // start the search.
                    if (start <= now && now <= end) {
                        requireSearch = true;
                        break;
                    }
                }
                if(requireSearch) {
                    Intent service = new Intent(this.context, LocationService.class);
                    // From Android O a background start needs startForegroundService;
                    // LocationService then calls startForeground in its onCreate.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        this.context.startService(service);
                    } else {
                        this.context.startForegroundService(service);
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else if(intent.getAction().equalsIgnoreCase("eventSetterTrigger"))
        {
            try {
                rescheduleEvents();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
