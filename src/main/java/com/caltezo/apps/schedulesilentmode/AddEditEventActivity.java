/*
 * Lets the user create or edit a place-based or time-based silent-mode event and turns it into
 * weekly alarms. onCreate reads the event type, edit flag and event id from the launching extras.
 * When editing, it fills the pickers, day list and coordinates from the stored event, then
 * requests the map, whose onMapReady places the marker and radius circle. Map taps, geocoder
 * searches and radius edits all update the shared latitude, longitude and radius fields and redraw
 * the circle. Saving validates the form and writes the event through db. For each selected day it
 * stores a start and an end trigger row and schedules an exact broadcast to EventTrigger, using
 * the row id as request code, and applies the ringer change at once when the window already
 * contains the current time.
 */
package com.caltezo.apps.schedulesilentmode;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.DayListAdapter;

import app.AppConstants;
import app.AppController;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import helper.WidthDependentSquareLayout;
import helper.WorkaroundMapFragment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import models.DayItem;
import models.EventItem;

/**
 * Keeps the form state in fields shared by the map callbacks, the days dialog and the save
 * handler. The activity is its own click listener for the search icon and the days row, and its
 * own map-ready callback.
 */
public class AddEditEventActivity extends AppBaseActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Created in onMapReady and null until then, which is why drawRadiusCircle and searchLocation
     * check it before use.
     */
    Marker marker;
    Geocoder geocoder;
    /**
     * Radius in meters. It starts at 10, the smallest value the save check accepts, and becomes 0
     * when the radius field is emptied.
     */
    int radius = 10;
    /**
     * Id of the event being edited, read from the extras. In edit mode it is also the saved
     * event's id and the owner of its trigger rows.
     */
    int eventId = -1;
    /**
     * Coordinates are seeded from AppConstants, replaced by the stored event's when editing, then
     * by map taps and searches, and saved as they stand even if no marker exists.
     */
    double latitude = 0;
    double longitude = 0;
    boolean isEditMode;
    AlarmManager alarmManager;
    /**
     * Scratch values reused by the save loop. savedEventId is the row id of a newly inserted
     * event. alarmRequestId is the id of the trigger row just inserted (-1 on failure) and doubles
     * as the PendingIntent request code.
     */
    long savedEventId, nowMillis, triggerMillis, alarmRequestId;
    EventItem editingEvent;
    Circle radiusCircle;
    LatLng selectedLatLng;
    /**
     * Recomputed from the radius each time the circle is drawn; 17 is only the starting value.
     */
    int zoomLevel = 17;
    /**
     * Compared case-insensitively with Place Events to choose between map-based and time-only
     * behavior; overwritten from the extras in onCreate.
     */
    String eventType = "Place Events";
    String alarmType = "";
    /**
     * Comma-separated day names of the stored event, in the format the days dialog produces; stays
     * empty for a new event, so the days label starts blank.
     */
    String selectedDays = "";
    String ampmStrings[] = {"AM", "PM"};
    /**
     * Scratch reference reused as a loop variable by onCreate and by the days dialog.
     */
    DayItem currentDay;
    ArrayList<DayItem> dayItems;
    DayListAdapter daysAdapter;
    NumberPicker npFromHour, npFromMinute, npFromAMPM, npToHour, npToMinute, npToAMPM;
    WidthDependentSquareLayout mapContainer;
    AdView adView;
    LinearLayout llLocationSearch, llRadius, llDays;
    private LocationManager locationManager;
    TextView tvDays;
    EditText etTitle, etRadius, etLocationSearch;
    ImageView ivLocationSearch;
    SupportMapFragment mapFragment;
    private GoogleMap map;
    MarkerOptions markerOptions;

    /**
     * Rebuilds the broadcast PendingIntent with the same target and request code that
     * scheduleEventAlarm used; extras take no part in PendingIntent matching, so this identifies
     * the stored alarm without its payload. Exceptions are logged and ignored, so one failed
     * cancel does not stop the loop over the remaining trigger ids.
     */
    private void cancelAlarm(int tId) {
        Intent intent = new Intent(getBaseContext(), EventTrigger.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getBaseContext(), tId, intent, 0);
        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawRadiusCircle() {
        // Does nothing until both the map and the marker exist, so radius edits made before
        // onMapReady only change the field, and the circle appears when onMapReady calls this.
        if (map != null && marker != null)
            try {
                // Removing the previous circle first keeps exactly one circle on the map;
                // otherwise every radius keystroke or map tap would leave another ring behind.
                if (radiusCircle != null) {
                    radiusCircle.remove();
                }
                CircleOptions circleOptions = new CircleOptions();
                circleOptions.center(marker.getPosition());
                circleOptions.radius(radius);
                circleOptions.strokeColor(context.getColor(R.color.colorPrimary));
                circleOptions.strokeWidth(2 * 5);
                radiusCircle = map.addCircle(circleOptions);

                // The zoom follows the new circle, so a larger radius zooms out, and the camera is
                // animated to the marker's position.
                zoomLevel = computeZoomForRadius(radiusCircle);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), zoomLevel));
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Works on the same DayItem objects held in dayItems, so the adapter's selection changes
     * persist between openings; the dialog cannot be cancelled and closes only through Done.
     */
    private void showDaysDialog(final ArrayList<DayItem> days) {
        final Dialog dialog = new Dialog(context, R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_multi_selection_days);
        dialog.setCancelable(false);

        RecyclerView rvDays = dialog.findViewById(R.id.rvDays);
        Button btnDone = dialog.findViewById(R.id.btnDone);

        rvDays.setLayoutManager(new LinearLayoutManager(context));
        daysAdapter = new DayListAdapter(context, days);
        rvDays.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        rvDays.setAdapter(daysAdapter);

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the label from the selected names in list order, joined by a comma and
                // space; Monday and Friday give "Monday, Friday" once the trailing separator is
                // cut. The save handler checks this text for emptiness and stores it as the event
                // days.
                StringBuilder selectedDaysBuilder = new StringBuilder();
                for (int i = 0; i < days.size(); i++) {
                    currentDay = days.get(i);
                    if (currentDay.isSelected()) {
                        selectedDaysBuilder.append(currentDay.getName()).append(", ");
                    }
                }

                // Any selection leaves at least one name plus the two-character separator, so a
                // length above one means something was picked, and the last two characters are the
                // trailing separator.
                if (selectedDaysBuilder.length() > 1)
                    tvDays.setText(selectedDaysBuilder.substring(0, selectedDaysBuilder.length() - 2));
                else
                    tvDays.setText("");

                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Applies the event's effect at once when a saved event is already inside its time window.
     * Nothing happens when the stored auto mode flag is off, or on Android M and later when
     * notification policy access has not been granted.
     */
    private void applyRingerMode() {
        if (prefs.getBoolean(context, "isAutoHusherModeEnabled")) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            } else {
                // Place events are handed to LocationService, started as a foreground service from
                // Android O onward, where background service starts are restricted; time events
                // switch the ringer directly.
                if (eventType.equalsIgnoreCase("Place Events")) {
                    Intent intent = new Intent(context, LocationService.class);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        context.startService(intent);
                    } else {
                        context.startForegroundService(intent);
                    }
                } else {
                    AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);

                    // The stored vibration preference decides between vibrate and silent.
                    if (prefs.getBoolean(context, AppConstants.vibrationEnabledKey))
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    else {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                        try {
                            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the current time moved to the given weekday within the current Calendar week, with
     * seconds zeroed and milliseconds left as they are. day uses Calendar numbering (Sunday is 1),
     * hour is the 0 to 11 picker value, and ampm is 0 for AM and 1 for PM, matching Calendar.HOUR
     * and Calendar.AM_PM. The result can lie in the past, such as Monday 9 AM computed on a
     * Wednesday, so callers push it forward a week.
     */
    public long computeTriggerMillis(int day, int hour, int minute, int ampm) {
        final Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.DAY_OF_WEEK, day);
        alarmStartTime.set(Calendar.HOUR, hour);
        alarmStartTime.set(Calendar.MINUTE, minute);
        alarmStartTime.set(Calendar.SECOND, 0);
        alarmStartTime.set(Calendar.AM_PM, ampm);

        return alarmStartTime.getTimeInMillis();
    }

    // Zoom level derived from the circle's radius so the whole circle stays visible
    public int computeZoomForRadius(Circle circle) {
        // Multiplies the radius by 1.5, divides by 500 meters and subtracts the base-2 logarithm
        // of that from 16, so each doubling of the radius lowers the zoom by one. Radius 10 gives
        // 15/500 = 0.03, log2 about -5.06, zoom 21; radius 500 gives 750/500 = 1.5, log2 about
        // 0.58, zoom 15 after truncation. Without a circle the result is 11.
        if (circle != null)
            return (int) (16 - Math.log((circle.getRadius() + circle.getRadius() / 2f) / 500f) / Math.log(2));

        return 11;
    }

    /**
     * Schedules one exact wakeup broadcast to EventTrigger at time. The request id is both the
     * PendingIntent request code and an extra, so with FLAG_UPDATE_CURRENT an alarm with the same
     * id gets its extras replaced instead of being added twice. The event type extra comes from
     * the activity's eventType field, not from a parameter.
     */
    public void scheduleEventAlarm(Context context, int eventID, int alarmRequestId, String alarmType, long time) {
        final Intent alarmIntent = new Intent(context, EventTrigger.class);

        // The event id is stored as a long even though it arrives as an int.
        alarmIntent.putExtra(AppConstants.eventIdKey, (long) eventID);
        alarmIntent.putExtra(AppConstants.eventTypeKey, eventType);
        alarmIntent.putExtra(AppConstants.eventTriggerIdKey, alarmRequestId);
        alarmIntent.putExtra(AppConstants.eventActionTypeKey, alarmType);
        alarmIntent.putExtra(AppConstants.eventTriggerTimeKey, time);

        final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, alarmRequestId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Android M, setExactAndAllowWhileIdle lets the alarm fire during Doze. From KitKat,
        // set is inexact, so setExact keeps the exact time; older versions use plain set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent);
    }

    /**
     * Takes the first geocoder match only; on no match or a failed lookup the marker stays put.
     */
    public void searchLocation(String search) {
        List<Address> addresses;
        try {
            // Asks for at most one result; a failed lookup throws IOException and is reported with
            // a generic message below.
            addresses = geocoder.getFromLocationName(search, 1);
            if (addresses.isEmpty()) {
                showToast("No location found", Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            } else {
                Address userLatLng = addresses.get(0);
                latitude = userLatLng.getLatitude();
                longitude = userLatLng.getLongitude();
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.something_wrong), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }

        // If the map is not ready yet, the new coordinates are still kept and used on save, and
        // onMapReady places the marker at them later.
        if (marker != null) {
            selectedLatLng = new LatLng(latitude, longitude);
            marker.setPosition(selectedLatLng);
            drawRadiusCircle();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        ((WorkaroundMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).setTouchListener(new WorkaroundMapFragment.OnMapTouchListener() {
            @Override
            public void onMapTouch() {
                ((ScrollView) findViewById(R.id.svMain)).requestDisallowInterceptTouchEvent(true);
            }
        });

        this.map = googleMap;
        // Below Android M the location permission is granted at install, so it counts as granted;
        // otherwise the fine location permission decides whether the my-location layer is turned
        // on.
        int res = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? PackageManager.PERMISSION_GRANTED : context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (res == PackageManager.PERMISSION_GRANTED)
            this.map.setMyLocationEnabled(true);

        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                hideKeyboard(AddEditEventActivity.this, false, null);
                // With GPS off, the user is sent to location settings and returning true consumes
                // the click; returning false lets the map do its default move to the current
                // location.
                final boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!gpsStatus) {
                    final Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(callGPSSettingIntent);
                    return true;
                }
                return false;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                hideKeyboard(AddEditEventActivity.this, false, null);
                // A tap moves the event location to the tapped point and redraws the circle there;
                // the marker is created later in this same callback, before any tap can be
                // delivered.
                latitude = latLng.latitude;
                longitude = latLng.longitude;
                selectedLatLng = new LatLng(latitude, longitude);
                marker.setPosition(selectedLatLng);
                drawRadiusCircle();
            }
        });

        // Uses the latitude and longitude current when the map becomes ready: the defaults for a
        // new event or the stored coordinates when editing.
        selectedLatLng = new LatLng(latitude, longitude);

        markerOptions = new MarkerOptions();
        markerOptions.position(selectedLatLng);
        markerOptions.title("Location");
        markerOptions.visible(true);
        marker = map.addMarker(markerOptions);

        // The camera starts at zoom 17, and drawRadiusCircle then re-zooms to fit the radius.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 17));
        drawRadiusCircle();
    }

    @Override
    public void onClick(View v) {
        // Only the search icon and the days row register this listener.
        switch (v.getId()) {
            case R.id.ivLocationSearch:
                hideKeyboard(this, false, null);
                String search = etLocationSearch.getText().toString().trim();
                // Input that is blank after trimming is rejected with a toast instead of being
                // sent to the geocoder.
                if (search.isEmpty())
                    showToast("Please enter some location", Toast.LENGTH_LONG, Gravity.CENTER);
                else
                    searchLocation(search);
                break;
            case R.id.llDays:
                hideKeyboard(this, false, null);
                // Passes the shared dayItems list, so earlier selections show again.
                showDaysDialog(dayItems);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_edit_event);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(context, Locale.getDefault());

        adView = findViewById(R.id.avBottom);

        // The banner loads only when the app is not in its skip-ads state.
        if (!AppController.isSkipAds()) {
            adView.setVisibility(View.VISIBLE);
            final AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }

        etTitle = findViewById(R.id.etTitle);
        mapContainer = findViewById(R.id.slMap);
        etRadius = findViewById(R.id.etRadius);
        llLocationSearch = findViewById(R.id.llLocationSearch);
        ivLocationSearch = findViewById(R.id.ivLocationSearch);
        etLocationSearch = findViewById(R.id.etLocationSearch);
        llDays = findViewById(R.id.llDays);
        tvDays = findViewById(R.id.tvDays);
        llRadius = findViewById(R.id.llRadius);
        npFromHour = findViewById(R.id.npFromHour);
        npFromMinute = findViewById(R.id.npFromMinute);
        npFromAMPM = findViewById(R.id.npFromAMPM);
        npToHour = findViewById(R.id.npToHour);
        npToMinute = findViewById(R.id.npToMinute);
        npToAMPM = findViewById(R.id.npToAMPM);

        // Hour pickers run from 0 to 11, with a separate AM/PM picker; the value maps straight
        // onto Calendar.HOUR.
        npFromHour.setMinValue(0);
        npFromHour.setMaxValue(11);

        npFromMinute.setMinValue(0);
        npFromMinute.setMaxValue(59);

        npFromAMPM.setMinValue(0);
        npFromAMPM.setMaxValue(1);
        npFromAMPM.setDisplayedValues(ampmStrings);

        npToHour.setMinValue(0);
        npToHour.setMaxValue(11);

        npToMinute.setMinValue(0);
        npToMinute.setMaxValue(59);

        npToAMPM.setMinValue(0);
        npToAMPM.setMaxValue(1);
        npToAMPM.setDisplayedValues(ampmStrings);

        NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Shows 0 as 12, so the picker reads 12, 01 to 11 like a clock while still storing
                // 0.
                return value == 0 ? String.format("%02d", 12) : String.format("%02d", value);
            }
        };

        NumberPicker.Formatter minuteFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        };

        npFromHour.setFormatter(hourFormatter);
        npFromMinute.setFormatter(minuteFormatter);

        npToHour.setFormatter(hourFormatter);
        npToMinute.setFormatter(minuteFormatter);

        // A new event defaults to 09:00 AM to 10:00 AM, since both AM/PM pickers start at 0.
        npFromHour.setValue(9);
        npToHour.setValue(10);

        llDays.setOnClickListener(this);
        ivLocationSearch.setOnClickListener(this);

        // Default coordinates come from AppConstants; edit mode overwrites them below.
        latitude = AppConstants.latitude;
        longitude = AppConstants.longitude;

        // The event type, edit flag and event id are read from the launching extras; eventType is
        // dereferenced right after.
        eventType = extras.getString("eventType");
        isEditMode = extras.getBoolean("isEditMode");
        eventId = extras.getInt("eventID");
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Time events hide the radius, map and search rows, but the map is still requested and the
        // coordinates are still saved.
        if (eventType.equalsIgnoreCase("Place Events")) {
            setTitle(isEditMode ? "Edit Place Event" : "Add Place Event");
        } else {
            llRadius.setVisibility(View.GONE);
            mapContainer.setVisibility(View.GONE);
            llLocationSearch.setVisibility(View.GONE);
            setTitle(isEditMode ? "Edit Time Event" : "Add Time Event");
        }

        if (isEditMode) {
            // If no stored event is found, the form keeps its defaults while isEditMode stays
            // true, so saving still takes the update path.
            editingEvent = db.getEvent(eventId);

            if (editingEvent != null) {
                etTitle.setText(editingEvent.getEventTitle());
                latitude = editingEvent.getEventLat();
                longitude = editingEvent.getEventLng();
                radius = editingEvent.getEventRadius();
                etRadius.setText(String.valueOf(radius));
                // Stored hour, minute and AM/PM values are the raw picker values, so they restore
                // directly.
                npFromHour.setValue(editingEvent.getEventFromHours());
                npFromMinute.setValue(editingEvent.getEventFromMinutes());
                npFromAMPM.setValue(editingEvent.getEventFromAMPM());
                npToHour.setValue(editingEvent.getEventToHours());
                npToMinute.setValue(editingEvent.getEventToMinutes());
                npToAMPM.setValue(editingEvent.getEventToAMPM());
            }
        }

        etRadius.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty field sets the radius to 0, which the save check rejects; every change
                // redraws the circle and re-zooms.
                radius = editable.toString().length() > 0 ? Integer.parseInt(etRadius.getText().toString()) : 0;
                drawRadiusCircle();
            }
        });

        dayItems = new ArrayList<>();
        // Position in the resource array decides the weekday: index i becomes Calendar day i + 1
        // on save, so index 0 is matched against Sunday here and scheduled as Calendar.SUNDAY
        // later.
        final List<String> days = Arrays.asList(getResources().getStringArray(R.array.eventDays));
        for (int i = 0; i < days.size(); i++) {
            currentDay = new DayItem();
            if (isEditMode && editingEvent != null) {
                // Selection is restored by substring search in the stored label; "Monday, Friday"
                // marks indexes 1 and 5.
                selectedDays = editingEvent.getEventDays();
                switch (i) {
                    case 0:
                        if (selectedDays.contains("Sunday"))
                            currentDay.setSelected(true);
                        break;
                    case 1:
                        if (selectedDays.contains("Monday"))
                            currentDay.setSelected(true);
                        break;
                    case 2:
                        if (selectedDays.contains("Tuesday"))
                            currentDay.setSelected(true);
                        break;
                    case 3:
                        if (selectedDays.contains("Wednesday"))
                            currentDay.setSelected(true);
                        break;
                    case 4:
                        if (selectedDays.contains("Thursday"))
                            currentDay.setSelected(true);
                        break;
                    case 5:
                        if (selectedDays.contains("Friday"))
                            currentDay.setSelected(true);
                        break;
                    case 6:
                        if (selectedDays.contains("Saturday"))
                            currentDay.setSelected(true);
                        break;
                }
            }
            // The display name comes from the resources, while the matching above compares against
            // fixed names.
            currentDay.setName(days.get(i));
            dayItems.add(currentDay);
        }
        // Shows the stored day label in edit mode and an empty label for a new event.
        tvDays.setText(selectedDays);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the save action on every path, including failed validation; other items
        // go to the superclass.
        final int id = item.getItemId();

        if (id == R.id.actionSave) {
            String title = etTitle.getText().toString().trim();

            if (title.isEmpty()) {
                showToast("Please enter title", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }

            // Duplicate titles are refused only when adding.
            if (!isEditMode && db.hasEventTitle(title)) {
                showToast("Title already exits", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }

            // This check runs for time events too, where the hidden radius keeps its default 10 or
            // its stored value.
            if (radius < 10) {
                showToast("Radius must be equal or greater than 10 meters", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }

            final Calendar c = Calendar.getInstance();
            int currentHour = c.get(Calendar.HOUR);
            int currentMinute = c.get(Calendar.MINUTE);

            String currentTime = String.format("%02d", currentHour) + ":" + String.format("%02d", currentMinute);
            if (c.get(Calendar.AM_PM) == 1)
                currentTime = String.format("%02d", currentHour + 12) + ":" + String.format("%02d", currentMinute);

            int startHour = npFromHour.getValue();
            int startMinute = npFromMinute.getValue();
            int startAMPM = npFromAMPM.getValue();
            // Converts picker values to 24-hour HH:mm text for comparison; hour 9 with PM gives
            // 21:00, and hour 0 with AM gives 00:00.
            String startTime = String.format("%02d", startHour) + ":" + String.format("%02d", startMinute);
            if (startAMPM == 1)
                startTime = String.format("%02d", startHour + 12) + ":" + String.format("%02d", startMinute);

            int endHour = npToHour.getValue();
            int endMinute = npToMinute.getValue();
            int endAMPM = npToAMPM.getValue();
            String endTime = String.format("%02d", endHour) + ":" + String.format("%02d", endMinute);
            if (endAMPM == 1)
                endTime = String.format("%02d", endHour + 12) + ":" + String.format("%02d", endMinute);

            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            Date cTime = null;
            Date sTime = null;
            Date eTime = null;
            try {
                cTime = sdf.parse(currentTime);
                sTime = sdf.parse(startTime);
                eTime = sdf.parse(endTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Equal start and end times are rejected; a start later than the end is accepted as a
            // window that crosses midnight.
            if (sTime.compareTo(eTime) == 0) {
                showToast("Both times can't be same", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }

            // Day selection is checked through the label text, which the dialog leaves empty when
            // nothing is picked.
            if (tvDays.getText().toString().trim().isEmpty()) {
                showToast("Please choose at least one day", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }

            EventItem eventItem = new EventItem();

            eventItem.setEventID(eventId);
            eventItem.setEventTitle(title);
            eventItem.setEventType(eventType);
            eventItem.setEventLat(latitude);
            eventItem.setEventLng(longitude);
            eventItem.setEventRadius(radius);
            eventItem.setEventDays(tvDays.getText().toString());
            eventItem.setEventFromHours(startHour);
            eventItem.setEventFromMinutes(startMinute);
            eventItem.setEventFromAMPM(startAMPM);
            eventItem.setEventToHours(endHour);
            eventItem.setEventToMinutes(endMinute);
            eventItem.setEventToAMPM(endAMPM);

            if (isEditMode) {
                // Only a successful update replaces the schedule: each alarm recorded for the
                // event is cancelled by its trigger id, the trigger rows are deleted, and new ones
                // are built from the form.
                if (db.updateEvent(eventItem)) {

                    ArrayList<Integer> allAlarmIntentIds = db.getEventTriggerIds(eventId);
                    for (int j = 0; j < allAlarmIntentIds.size(); j++) {
                        int tId = allAlarmIntentIds.get(j);
                        cancelAlarm(tId);
                    }

                    db.deleteEventTriggers(eventId);

                    // Each selected day yields a start trigger and an end trigger; each row is
                    // stored first so that its id can serve as the alarm request code.
                    for (int i = 0; i < dayItems.size(); i++) {
                        if (dayItems.get(i).isSelected()) {
                            int dayNo = i + 1;
                            triggerMillis = computeTriggerMillis(dayNo, startHour, startMinute, startAMPM);
                            long startMillis = triggerMillis;
                            nowMillis = System.currentTimeMillis();
                            // A time already past in this week moves to next week: 7 * 24 * 3600 *
                            // 1000 = 604,800,000 ms, which fits in int arithmetic.
                            if (nowMillis >= triggerMillis) {
                                triggerMillis += 7 * 24 * 3600 * 1000;
                            }
                            alarmType = "start";
                            // A failed insert returns -1 and the alarm is skipped, so each
                            // scheduled alarm has a trigger row that it can later be cancelled by.
                            alarmRequestId = db.insertEventTrigger(eventId, triggerMillis, dayNo, alarmType);

                            if (alarmRequestId != -1)
                                scheduleEventAlarm(context, eventId, (int) alarmRequestId, alarmType, triggerMillis);

                            triggerMillis = computeTriggerMillis(dayNo, endHour, endMinute, endAMPM);

                            // Overnight windows end on the next day; 10 PM to 6 AM on Monday ends
                            // Tuesday at 6 AM after adding 86,400,000 ms.
                            if (sTime.after(eTime))
                                triggerMillis += 24 * 3600 * 1000;

                            // startMillis and endMillis hold this week's times before any week
                            // shift, so the check below tells whether the window is open right
                            // now.
                            long endMillis = triggerMillis;
                            nowMillis = System.currentTimeMillis();
                            if (nowMillis >= triggerMillis)
                                triggerMillis += 7 * 24 * 3600 * 1000;

                            alarmType = "end";
                            alarmRequestId = db.insertEventTrigger(eventId, triggerMillis, dayNo, alarmType);
                            if (alarmRequestId != -1)
                                scheduleEventAlarm(context, eventId, (int) alarmRequestId, alarmType, triggerMillis);

                            // The event is running right now, so apply it immediately
                            if (nowMillis > startMillis && endMillis > nowMillis)
                                applyRingerMode();
                        }
                    }

                    // Each save bumps a stored counter. The interstitial shows only when the
                    // counter reaches the click interval, the time interval has passed since the
                    // last showing, and an ad is loaded. With an interval of 3 and a stored count
                    // of 2, this save makes 3 and may show the ad, resetting the count to 0 and
                    // storing the time; otherwise the new count is saved.
                    if (!AppController.isSkipAds()) {
                        int currentInterstitialCounterForAllActions = prefs.getInt(context, "currentInterstitialCounterForAllActions") + 1;
                        long currentTimeInterstitialForAllActions = prefs.getLong(context, "currentTimeInterstitialForAllActions");
                        int interstitialClicksIntervalForAllActions = prefs.getInt(context, "interstitialClicksIntervalForAllActions");
                        long interstitialTimeIntervalForAllActions = prefs.getLong(context, "interstitialTimeIntervalForAllActions");
                        if (currentInterstitialCounterForAllActions >= interstitialClicksIntervalForAllActions && System.currentTimeMillis() - interstitialTimeIntervalForAllActions > currentTimeInterstitialForAllActions && AppController.interstitialAd != null) {
                            prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                            prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
                            AppController.showInterstitialAd(this);
                        } else
                            prefs.putInt(context, "currentInterstitialCounterForAllActions", currentInterstitialCounterForAllActions);
                    }

                    showToast("Event edited successfully", Toast.LENGTH_LONG, Gravity.CENTER);
                    // RESULT_OK tells the caller the save succeeded before the activity closes.
                    this.setResult(RESULT_OK);
                    finish();
                } else
                    showToast("Something went wrong! Try again.", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            } else {
                // The row id returned by insertEvent, not eventId, owns the new event's trigger
                // rows and goes into its alarm extras; -1 means the insert failed.
                if ((savedEventId = db.insertEvent(eventItem)) != -1) {
                    for (int i = 0; i < dayItems.size(); i++) {
                        if (dayItems.get(i).isSelected()) {
                            int dayNo = i + 1;
                            // Same per-day scheduling as the edit path, with nothing cancelled
                            // first because a new event has no trigger rows yet.
                            triggerMillis = computeTriggerMillis(dayNo, startHour, startMinute, startAMPM);
                            long startMillis = triggerMillis;
                            nowMillis = System.currentTimeMillis();
                            if (nowMillis >= triggerMillis) {
                                triggerMillis += 7 * 24 * 3600 * 1000;
                            }
                            alarmType = "start";
                            alarmRequestId = db.insertEventTrigger(savedEventId, triggerMillis, dayNo, alarmType);
                            if (alarmRequestId != -1)
                                scheduleEventAlarm(context, (int) savedEventId, (int) alarmRequestId, alarmType, triggerMillis);

                            triggerMillis = computeTriggerMillis(dayNo, endHour, endMinute, endAMPM);
                            if (sTime.after(eTime))
                                triggerMillis += 24 * 3600 * 1000;

                            long endMillis = triggerMillis;
                            nowMillis = System.currentTimeMillis();
                            if (nowMillis >= triggerMillis)
                                triggerMillis += 7 * 24 * 3600 * 1000;

                            alarmType = "end";
                            alarmRequestId = db.insertEventTrigger(savedEventId, triggerMillis, dayNo, alarmType);
                            if (alarmRequestId != -1)
                                scheduleEventAlarm(context, (int) savedEventId, (int) alarmRequestId, alarmType, triggerMillis);

                            // The event is running right now, so apply it immediately
                            if (nowMillis > startMillis && endMillis > nowMillis)
                                applyRingerMode();
                        }
                    }

                    // Same interstitial throttling as the edit path, sharing the same stored
                    // counters.
                    if (!AppController.isSkipAds()) {
                        int currentInterstitialCounterForAllActions = prefs.getInt(context, "currentInterstitialCounterForAllActions") + 1;
                        long currentTimeInterstitialForAllActions = prefs.getLong(context, "currentTimeInterstitialForAllActions");
                        int interstitialClicksIntervalForAllActions = prefs.getInt(context, "interstitialClicksIntervalForAllActions");
                        long interstitialTimeIntervalForAllActions = prefs.getLong(context, "interstitialTimeIntervalForAllActions");
                        if (currentInterstitialCounterForAllActions >= interstitialClicksIntervalForAllActions && System.currentTimeMillis() - interstitialTimeIntervalForAllActions > currentTimeInterstitialForAllActions && AppController.interstitialAd != null) {
                            prefs.putInt(context, "currentInterstitialCounterForAllActions", 0);
                            prefs.putLong(context, "currentTimeInterstitialForAllActions", System.currentTimeMillis());
                            AppController.showInterstitialAd(this);
                        } else
                            prefs.putInt(context, "currentInterstitialCounterForAllActions", currentInterstitialCounterForAllActions);
                    }
                    showToast("Event added successfully", Toast.LENGTH_LONG, Gravity.CENTER);
                    this.setResult(RESULT_OK);
                    finish();
                } else
                    showToast("Something went wrong! Try again.", Toast.LENGTH_LONG, Gravity.CENTER);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
