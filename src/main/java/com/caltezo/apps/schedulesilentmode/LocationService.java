/*
 * Foreground service that watches the device location while a place event is in progress and sets
 * the ringer from it. onStartCommand creates the shared managers once, marks the service running
 * and requests GPS and network updates. onLocationChanged then checks whether now falls inside a
 * place event's start/end pair and the position lies within its radius, and sets vibrate or
 * silent, else normal. The service stops itself when automation is off or no place event is in
 * progress, and onDestroy removes the updates and clears the running flag that EventTrigger reads.
 */
package com.caltezo.apps.schedulesilentmode;

import app.db.DatabaseHelper;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateUtils;

import app.AppConstants;
import app.PrefsStore;
import models.EventItem;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements LocationListener {
    /**
     * Static so EventTrigger can query it without binding; set true in onStartCommand and false in
     * onDestroy.
     */
    private static boolean running = false;
    /**
     * Static and created only when null, so later instances reuse the same manager; onDestroy
     * removes this listener but keeps the manager.
     */
    static LocationManager locationManager;
    PrefsStore prefs;
    DatabaseHelper db;
    AudioManager audioManager;
    Double latitude, longitude;
    ArrayList<EventItem> events;
    int dayOfWeek;
    long now;
    Calendar calendar;
    /**
     * Set in onCreate, which Android runs before onStartCommand, so the objects built there can
     * use it.
     */
    static Context appContext;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    public static boolean isRunning() {
        return running;
    }


    /**
     * Returns null below O, where onCreate does not call it. The app name serves as both channel
     * ID and name, and the channel has no sound so the ongoing notice stays silent.
     */
    public Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.app_name);
            NotificationChannel serviceChannel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            serviceChannel.setDescription(channelName);
            serviceChannel.setSound(null, null);
            notificationManager.createNotificationChannel(serviceChannel);

            Notification notification = new Notification.Builder(this, channelName)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Location search is active.")
                    .setSmallIcon(R.drawable.ic_about_app)
                    .build();
            return notification;
        }
        return null;
    }

    /**
     * distanceBetween writes the distance in metres to results[0]; a distance equal to the radius
     * counts as inside, so with radius 100, 100.0 m gives true and 100.5 m gives false.
     */
    private boolean isWithinRadius(double currentLat, double currentLng, double zoneLat, double zoneLng, int radius) {
        float[] results = new float[2];
        Location.distanceBetween(currentLat, currentLng, zoneLat, zoneLng, results);
        if(results[0] > radius) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate() {
        appContext = this;
        //starting foreground service
        try {
            // From O, a service started with startForegroundService must call startForeground soon
            // after, or the system stops the app.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // build a notification
                Notification generalNotification = buildNotification(appContext);
                // start service in foreground
                startForeground(AppConstants.locationNotificationId, generalNotification);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        if (locationManager != null)
            locationManager.removeUpdates(this);
        // Cleared so the isRunning check in EventTrigger sees the service as stopped.
        running = false;
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        if(location == null) {
            return;
        }
        try {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // The Calendar from onStartCommand is moved to now, so dayOfWeek follows the day
            // past midnight.
            calendar.setTimeInMillis(System.currentTimeMillis());
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            now = System.currentTimeMillis();
            // Start and end triggers come back as consecutive pairs for today; the week shift
            // below moves a time more than two days ahead back one week.
            events = db.getPlaceEventTriggers(dayOfWeek);
            boolean condition = false;

            //checking for any running event and associated circle
            for(int i=0; i<events.size(); i+=2) {
                long start = events.get(i).getEventTriggerTime();
                // more than two days ahead means it belongs to last week
                if((start-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                    start -= DateUtils.WEEK_IN_MILLIS;
                }
                long end = events.get(i+1).getEventTriggerTime();
                if((end-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                    end -= DateUtils.WEEK_IN_MILLIS;
                }
                // An in-progress event whose circle does not contain the position does not end the
                // loop, so a later event's circle can still match.
                if(start <= now && now <= end) {
                    if(isWithinRadius(latitude, longitude, events.get(i).getEventLat(), events.get(i).getEventLng(), events.get(i).getEventRadius())) {
                        condition = true;
                        break;
                    }
                }
            }
            // The preference is read on each location update, so turning automation off takes
            // effect on the next one.
            boolean isAutomationOn = prefs.getBoolean(appContext, "isAutoHusherModeEnabled");
            // point is inside circle and automation is on.
            if(isAutomationOn) {
                if (condition) {
                    // if vibration mode is on
                    if(prefs.getBoolean(appContext, AppConstants.vibrationEnabledKey)) {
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
            } else {
                //Automation is off, stopping location updates and service.
                locationManager.removeUpdates(this);
                LocationService.this.stopSelf();
            }
            // check all Place Events
            condition = true;
            for(int i=0; i<events.size(); i+=2) {
                long start = events.get(i).getEventTriggerTime();
                if((start-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                    start -= DateUtils.WEEK_IN_MILLIS;
                }
                long end = events.get(i+1).getEventTriggerTime();
                if((end-now) > 2 * DateUtils.DAY_IN_MILLIS) {
                    end -= DateUtils.WEEK_IN_MILLIS;
                }
                if(start <= now && now <= end) {
                    condition = false;
                    break;
                }
            }
            //if outside all Events.
            if(condition) {
                //stopping location updates and service.
                locationManager.removeUpdates(this);
                LocationService.this.stopSelf();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null checks let repeated start commands reuse the same objects, including the
        // Calendar that onLocationChanged moves to the current time.
        if(locationManager==null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if(db == null) {
            db = new DatabaseHelper(appContext);
        }
        if(calendar == null) {
            calendar = Calendar.getInstance();
        }
        if(audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        if(prefs == null) {
            prefs = new PrefsStore();
        }
        // Set before the permission check, so the flag is true even when no updates are requested.
        running = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates come at most every 5000 ms and after at least 1 m of movement; both
            // providers feed this same listener, so a reading from either runs the same checks.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 1, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 1, this);
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // intent can be null, and this method does not read it.
        return START_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
