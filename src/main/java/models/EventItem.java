/*
 * Holds one event, or one of its triggers, as a plain mutable record passed between DatabaseHelper
 * and the screens. It carries the title, type, place (latitude, longitude, radius), days text and
 * from/to clock times, plus a trigger's id, action type and time. Nothing is checked or derived:
 * each getter returns what its setter last stored, and fields never set keep Java's defaults of 0,
 * 0.0 or null.
 */
package models;

/**
 * One event, or one of its triggers, as DatabaseHelper reads and writes it; the fields keep the
 * database column names.
 */
public class EventItem {
    /**
     * The row id is kept as an int, but DatabaseHelper.insertEvent returns a long, so callers such
     * as MainScreenTest narrow that long with a cast before comparing it with this id.
     */
    private int eventID;
    private String eventTitle;
    private String eventType;
    private double eventLat;
    private double eventLng;
    private int eventRadius;
    /**
     * One text of day names joined by commas, such as "Monday, Friday"; the event list shows it
     * unchanged.
     */
    private String eventDays;
    private int eventFromHours;
    private int eventFromMinutes;
    /**
     * An int flag rather than text. The tests leave from-AM/PM at 0 and set to-AM/PM to 1, and the
     * list then shows 09:00 AM - 05:30 PM, so 0 reads as AM and 1 as PM.
     */
    private int eventFromAMPM;
    private int eventToHours;
    private int eventToMinutes;
    private int eventToAMPM;
    private String eventTimeRange;
    private int eventTriggerID;
    /**
     * The tests write triggers whose action is "start" or "end".
     */
    private String eventActionType;
    /**
     * A long, wide enough for the millisecond times the tests build from
     * System.currentTimeMillis() plus an offset.
     */
    private long eventTriggerTime;

    public int getEventID() {
        return eventID;
    }

    public void setEventID(int eventID) {
        this.eventID = eventID;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public double getEventLat() {
        return eventLat;
    }

    public void setEventLat(double eventLat) {
        this.eventLat = eventLat;
    }

    public double getEventLng() {
        return eventLng;
    }

    public void setEventLng(double eventLng) {
        this.eventLng = eventLng;
    }

    public int getEventRadius() {
        return eventRadius;
    }

    public void setEventRadius(int eventRadius) {
        this.eventRadius = eventRadius;
    }

    public String getEventDays() {
        return eventDays;
    }

    public void setEventDays(String eventDays) {
        this.eventDays = eventDays;
    }

    public int getEventFromHours() {
        return eventFromHours;
    }

    public void setEventFromHours(int eventFromHours) {
        this.eventFromHours = eventFromHours;
    }

    public int getEventFromMinutes() {
        return eventFromMinutes;
    }

    public void setEventFromMinutes(int eventFromMinutes) {
        this.eventFromMinutes = eventFromMinutes;
    }

    public int getEventFromAMPM() {
        return eventFromAMPM;
    }

    public void setEventFromAMPM(int eventFromAMPM) {
        this.eventFromAMPM = eventFromAMPM;
    }

    public int getEventToHours() {
        return eventToHours;
    }

    public void setEventToHours(int eventToHours) {
        this.eventToHours = eventToHours;
    }

    public int getEventToMinutes() {
        return eventToMinutes;
    }

    public void setEventToMinutes(int eventToMinutes) {
        this.eventToMinutes = eventToMinutes;
    }

    public int getEventToAMPM() {
        return eventToAMPM;
    }

    public void setEventToAMPM(int eventToAMPM) {
        this.eventToAMPM = eventToAMPM;
    }

    public String getEventTimeRange() {
        return eventTimeRange;
    }

    public void setEventTimeRange(String eventTimeRange) {
        this.eventTimeRange = eventTimeRange;
    }

    public int getEventTriggerID() {
        return eventTriggerID;
    }

    public void setEventTriggerID(int eventTriggerID) {
        this.eventTriggerID = eventTriggerID;
    }

    public String getEventActionType() {
        return eventActionType;
    }

    public void setEventActionType(String eventActionType) {
        this.eventActionType = eventActionType;
    }

    public long getEventTriggerTime() {
        return eventTriggerTime;
    }

    public void setEventTriggerTime(long eventTriggerTime) {
        this.eventTriggerTime = eventTriggerTime;
    }
}
