/*
 * Keeps events, their scheduled triggers and blocked phone numbers in a three-table SQLite
 * database and maps rows to and from EventItem objects. A trigger row points at its event through
 * a column with the same eventID name, which the join queries use to pull the event's type or
 * position and radius. Every data method opens the database with getWritableDatabase, runs one
 * query or change, and closes it before returning, so no connection is held between calls.
 * Deleting an event also deletes its triggers, but only after the event row itself was removed.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.EventItem;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and that
     * drops and recreates every table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "AHM.db";



// Table Name
    private static final String TABLE_EVENTS = "eventsTable";
    /**
     * Each row here is one scheduled firing of an event, linked back by the eventID column rather
     * than a declared foreign key.
     */
    private static final String TABLE_EVENT_TRIGGERS = "eventTriggersTable";

    /**
     * Holds one phone number string per row; nothing prevents the same number being stored twice.
     */
    private static final String TABLE_BLOCKED_NUMBERS = "blockedNumberTable";



    // Events Table Columns
    private static final String eventID = "eventID";
    /**
     * The constant eventID names both the primary key of the events table and the link column of
     * the triggers table, which is why the joins qualify it with the table name.
     */
    private static final String eventTitle = "eventTitle";
    private static final String eventLat = "eventLat";
    private static final String eventLng = "eventLng";
    private static final String eventRadius = "eventRadius";
    private static final String eventType = "eventType";

    /**
     * Stored as a single text value exactly as EventItem supplies it; this class never splits or
     * parses it.
     */
    private static final String eventDays = "eventDays";

    private static final String eventFromHours= "eventFromHours";
    private static final String eventFromMinutes= "eventFromMinutes";
    /**
     * The AM/PM columns are integers; getEvents renders 0 as AM and any other value as PM.
     */
    private static final String eventFromAMPM= "eventFromAMPM";
    private static final String eventToHours= "eventToHours";
    private static final String eventToMinutes= "eventToMinutes";
    private static final String eventToAMPM= "eventToAMPM";



    // Event Triggers Table Columns
    private static final String eventTriggerID = "eventTriggerID";
    private static final String eventTriggerTime = "eventTriggerTime";
    /**
     * Matched against the day argument of getPlaceEventTriggers to pick one day's triggers.
     */
    private static final String eventTriggerDay = "eventTriggerDay";

    /**
     * Free text copied from insertEventTrigger and returned by getEventTriggers without
     * interpretation.
     */
    private static final String eventActionType= "eventActionType";


    // Blocked Numbers Table Columns
    private static final String blockedNumberID = "blockedNumberID";
    private static final String blockedNumber = "blockedNumber";



    /**
     * Passing a null cursor factory uses the default cursor; the file is only created or opened on
     * the first getWritableDatabase call.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Table and column names come from the constants above, so renaming a constant changes the
        // schema and every query at once.
        String CREATE_EVENT_TABLE = "Create Table " + TABLE_EVENTS + "("
                + eventID + " Integer PRIMARY KEY AUTOINCREMENT, " + eventTitle + " text,"
                + eventLat + " Integer," + eventLng + " Integer," + eventRadius + " Integer,"+ eventType + " text,"
                + eventDays + " text," +"" +
                eventFromHours + " Integer," + eventFromMinutes + " Integer," +eventFromAMPM  + " Integer," +
                eventToHours + " Integer," + eventToMinutes + " Integer," +eventToAMPM  + " Integer" +
                ")";

        String CREATE_EVENT_TRIGGERS_TABLE = "Create Table " + TABLE_EVENT_TRIGGERS + "("
                + eventTriggerID + " Integer PRIMARY KEY AUTOINCREMENT, " + eventID + " Integer,"
                + eventActionType + " text"
                + "," + eventTriggerDay + " Integer," + eventTriggerTime + " Integer"
                + ")";

        String CREATE_BLOCKED_NUMBERS_TABLE= "Create Table " + TABLE_BLOCKED_NUMBERS + "("
                + blockedNumberID + " Integer PRIMARY KEY AUTOINCREMENT, "
                + blockedNumber+ " text"
                + ")";


        db.execSQL(CREATE_EVENT_TABLE);
        db.execSQL(CREATE_EVENT_TRIGGERS_TABLE);
        db.execSQL(CREATE_BLOCKED_NUMBERS_TABLE);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drops from failing when a table was never created; onCreate then
        // rebuilds all three empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENT_TRIGGERS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BLOCKED_NUMBERS);
        onCreate(db);
    }


    //Add Event
    public long insertEvent(EventItem event) {

        // No eventID is put, so AUTOINCREMENT assigns a new key; insert returns that row ID, or -1
        // if the insert failed.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(eventTitle, event.getEventTitle());
        values.put(eventType, event.getEventType());
        values.put(eventLat, event.getEventLat());
        values.put(eventLng, event.getEventLng());
        values.put(eventRadius, event.getEventRadius());
        values.put(eventDays, event.getEventDays());
        values.put(eventFromHours, event.getEventFromHours());
        values.put(eventFromMinutes, event.getEventFromMinutes());
        values.put(eventFromAMPM, event.getEventFromAMPM());
        values.put(eventToHours, event.getEventToHours());
        values.put(eventToMinutes, event.getEventToMinutes());
        values.put(eventToAMPM, event.getEventToAMPM());
        long id = db.insert(TABLE_EVENTS, null, values);
        db.close();
        return id;
    }

    //Update Event
    public boolean updateEvent(EventItem event) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(eventTitle,event.getEventTitle());
        values.put(eventType, event.getEventType());
        values.put(eventLat, event.getEventLat());
        values.put(eventLng, event.getEventLng());
        values.put(eventRadius, event.getEventRadius());
        values.put(eventDays, event.getEventDays());
        values.put(eventFromHours, event.getEventFromHours());
        values.put(eventFromMinutes, event.getEventFromMinutes());
        values.put(eventFromAMPM, event.getEventFromAMPM());
        values.put(eventToHours, event.getEventToHours());
        values.put(eventToMinutes, event.getEventToMinutes());
        values.put(eventToAMPM, event.getEventToAMPM());
        // The row is found by the item's own eventID, so an item never inserted or whose row is
        // gone updates nothing and the method returns false.
        long rowCount = db.update(TABLE_EVENTS, values,eventID+"="+event.getEventID(),null);
        db.close();
        return rowCount!=0;
    }

    //Delete Event and its triggers
    public boolean deleteEvent(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        // Triggers are removed only when this delete hit a row, so calling with an unknown id
        // leaves any stray triggers for that id in place.
        long rowCount = db.delete(TABLE_EVENTS,eventID + " = ?",new String[] {String.valueOf(id)});
        db.close();
        if(rowCount>0){
            // The database was already closed above; deleteEventTriggers opens its own connection,
            // and its result is ignored so the return value reflects only the event row.
            deleteEventTriggers(id);
            return true;
        }
        return false;
    }

    //Get Events
    public ArrayList<EventItem> getEvents(String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<EventItem> events = new ArrayList<>();
        Cursor cursor;
        // Type must not be null since isEmpty is called on it; an empty string lists every event,
        // anything else keeps only rows whose eventType equals it exactly.
        if(type.isEmpty()) {
            // Descending eventID puts the most recently inserted events first, because
            // AUTOINCREMENT keys only grow.
            cursor = db.rawQuery("select * from " + TABLE_EVENTS+" ORDER BY "+eventID +" DESC", null);
        } else {
            cursor = db.rawQuery("select * from " + TABLE_EVENTS+ " WHERE "+eventType+"=? ORDER BY "+eventID +" DESC", new String[] {type});
        }
        while (cursor.moveToNext()) {
            EventItem eventItem = new EventItem();
            eventItem.setEventID(cursor.getInt(cursor.getColumnIndex(eventID)));

            // These six time fields are read so the display range below can be built; for example
            // from 0:05 with AMPM 0 to 3:30 with AMPM 1 gives "12:05 AM - 03:30 PM".
            eventItem.setEventFromHours(cursor.getInt(cursor.getColumnIndex(eventFromHours)));
            eventItem.setEventFromMinutes(cursor.getInt(cursor.getColumnIndex(eventFromMinutes)));
            eventItem.setEventFromAMPM(cursor.getInt(cursor.getColumnIndex(eventFromAMPM)));
            eventItem.setEventToHours(cursor.getInt(cursor.getColumnIndex(eventToHours)));
            eventItem.setEventToMinutes(cursor.getInt(cursor.getColumnIndex(eventToMinutes)));
            eventItem.setEventToAMPM(cursor.getInt(cursor.getColumnIndex(eventToAMPM)));


            eventItem.setEventDays(cursor.getString(cursor.getColumnIndex(eventDays)));
            eventItem.setEventTitle(cursor.getString(cursor.getColumnIndex(eventTitle)));
            eventItem.setEventType(cursor.getString(cursor.getColumnIndex(eventType)));
            // Hour 0 is shown as 12 on the 12-hour clock
            eventItem.setEventTimeRange(String.format("%02d",eventItem.getEventFromHours()==0 ? 12 : eventItem.getEventFromHours())+":"+ String.format("%02d",eventItem.getEventFromMinutes())+(eventItem.getEventFromAMPM()==0 ? " AM" : " PM")+ " - " +String.format("%02d",eventItem.getEventToHours()==0 ? 12 : eventItem.getEventToHours())+":"+String.format("%02d",eventItem.getEventToMinutes())+(eventItem.getEventToAMPM()==0 ? " AM" : " PM"));
            events.add(eventItem);
        }

        cursor.close();
        db.close();
        return events;
    }


    //Get Event
    public EventItem getEvent(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        EventItem eventItem = new EventItem();
        Cursor cursor;
            cursor = db.rawQuery("select * from " + TABLE_EVENTS + " WHERE "+eventID+"="+ id, null);
        // eventID is the primary key, so at most one row matches and only the first is read.
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            eventItem.setEventID(cursor.getInt(cursor.getColumnIndex(eventID)));
            eventItem.setEventTitle(cursor.getString(cursor.getColumnIndex(eventTitle)));
            eventItem.setEventType(cursor.getString(cursor.getColumnIndex(eventType)));
            eventItem.setEventLat(cursor.getDouble(cursor.getColumnIndex(eventLat)));
            eventItem.setEventLng(cursor.getDouble(cursor.getColumnIndex(eventLng)));
            eventItem.setEventRadius(cursor.getInt(cursor.getColumnIndex(eventRadius)));
            eventItem.setEventDays(cursor.getString(cursor.getColumnIndex(eventDays)));

            eventItem.setEventFromHours(cursor.getInt(cursor.getColumnIndex(eventFromHours)));
            eventItem.setEventFromMinutes(cursor.getInt(cursor.getColumnIndex(eventFromMinutes)));
            eventItem.setEventFromAMPM(cursor.getInt(cursor.getColumnIndex(eventFromAMPM)));
            eventItem.setEventToHours(cursor.getInt(cursor.getColumnIndex(eventToHours)));
            eventItem.setEventToMinutes(cursor.getInt(cursor.getColumnIndex(eventToMinutes)));
            eventItem.setEventToAMPM(cursor.getInt(cursor.getColumnIndex(eventToAMPM)));

        } else {
            // Callers must check for null, which is the only signal that no event has this id.
            eventItem = null;
        }
        cursor.close();
        db.close();
        return eventItem;
    }

    //Get Event Triggers
    public ArrayList<EventItem> getEventTriggers() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<EventItem> events = new ArrayList<>();
        // The LEFT JOIN keeps every trigger even when its event row is gone, and the selected
        // eventID comes from the events table, so for such orphans the event fields are empty.
        Cursor cursor = db.rawQuery("select "+eventTriggerID+","+TABLE_EVENTS+"."+eventID+","+eventTriggerTime+","+eventType+","+eventActionType+" from "+TABLE_EVENT_TRIGGERS+ " LEFT JOIN "+TABLE_EVENTS+ " ON "+TABLE_EVENT_TRIGGERS+"."+eventID+"="+TABLE_EVENTS+"."+eventID, null);
        while (cursor.moveToNext()) {
            EventItem eventItem = new EventItem();
            eventItem.setEventTriggerID(cursor.getInt(cursor.getColumnIndex(eventTriggerID)));
            eventItem.setEventID(cursor.getInt(cursor.getColumnIndex(eventID)));
            eventItem.setEventType(cursor.getString(cursor.getColumnIndex(eventType)));
            eventItem.setEventActionType(cursor.getString(cursor.getColumnIndex(eventActionType)));
            eventItem.setEventTriggerTime(cursor.getLong(cursor.getColumnIndex(eventTriggerTime)));
            events.add(eventItem);
        }
        cursor.close();
        db.close();
        return events;
    }

    //Add Event Trigger
    public long insertEventTrigger(long eventID, long timeMillis, int dayNumber, String actionType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The parameter named eventID hides the column-name constant, so the class name is needed
        // to get the column name instead of the numeric id.
        values.put(DatabaseHelper.eventID, eventID);
        values.put(eventTriggerTime, timeMillis);
        values.put(eventTriggerDay, dayNumber);
        values.put(eventActionType, actionType);
        long id = db.insert(TABLE_EVENT_TRIGGERS, null, values);
        db.close();
        return id;
    }

    //Delete Event Triggers of an Event
    public boolean deleteEventTriggers(int eventID){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every trigger row of the event; returns false when the event had none, which
        // deleteEvent treats the same as success.
        long rowCount = db.delete(TABLE_EVENT_TRIGGERS,DatabaseHelper.eventID + " = ?",new String[] {String.valueOf(eventID)});
        db.close();
        return rowCount!=0;
    }

    //Update Event Trigger
    public boolean updateEventTriggerTime(int eventTriggerID, long timeMillis) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(eventTriggerTime, timeMillis);
        // Only the trigger time changes; the event link, day and action type stay as inserted.
        long rowCount = db.update(TABLE_EVENT_TRIGGERS, values,DatabaseHelper.eventTriggerID+"="+eventTriggerID,null);
        db.close();
        return rowCount!=0;
    }

    //Get Event Trigger Time, or the current time if the trigger is missing
    public long getEventTriggerTime(int eventTriggerID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // eventTriggerID is the primary key, so the count is 0 or 1.
        Cursor cursor = db.rawQuery("select * from "+TABLE_EVENT_TRIGGERS+ " WHERE "+DatabaseHelper.eventTriggerID+"="+eventTriggerID, null);
        if(cursor.getCount()>0) {
            cursor.moveToNext();
            // Both return paths close the cursor and the database before leaving.
            long time = cursor.getLong(cursor.getColumnIndex(eventTriggerTime));
            cursor.close();
            db.close();
            return time;
        }
        cursor.close();
        db.close();
        return System.currentTimeMillis();
    }

    //Get Event Trigger Ids
    public ArrayList<Integer> getEventTriggerIds(int eventID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<Integer> ints =new ArrayList<>();
        // Returns the key of every trigger attached to the event, in the order the query yields
        // them, or an empty list when there are none.
        Cursor cursor = db.rawQuery("select * from "+TABLE_EVENT_TRIGGERS+ " WHERE "+DatabaseHelper.eventID+"="+eventID, null);
        while (cursor.moveToNext()){
            ints.add(cursor.getInt(cursor.getColumnIndex(eventTriggerID)));
        }
        cursor.close();
        db.close();
        return ints;
    }

    //Get Event Triggers For Location Event
    public ArrayList<EventItem> getPlaceEventTriggers(int day) {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<EventItem> events = new ArrayList<>();
        // The WHERE test on eventType equal to 'Place Events' also drops triggers whose event is
        // gone, because their joined eventType is null and fails the comparison.
        Cursor cursor = db.rawQuery("select "+TABLE_EVENT_TRIGGERS+"."+eventTriggerTime+","+TABLE_EVENTS+"."+eventLat+","+TABLE_EVENTS+"."+eventLng+","+TABLE_EVENTS+"."+eventRadius+" from "+TABLE_EVENT_TRIGGERS+ " LEFT JOIN "+TABLE_EVENTS+ " ON "+TABLE_EVENT_TRIGGERS+"."+eventID+"="+TABLE_EVENTS+"."+eventID+" WHERE "+eventTriggerDay+"="+day+" AND "+eventType+"='Place Events'", null);
        while (cursor.moveToNext()) {
            EventItem eventItem = new EventItem();
            // Only position, radius and trigger time are filled in; the other EventItem fields
            // stay at whatever a new EventItem holds.
            eventItem.setEventLat(cursor.getDouble(cursor.getColumnIndex(eventLat)));
            eventItem.setEventLng(cursor.getDouble(cursor.getColumnIndex(eventLng)));
            eventItem.setEventRadius(cursor.getInt(cursor.getColumnIndex(eventRadius)));
            eventItem.setEventTriggerTime(cursor.getLong(cursor.getColumnIndex(eventTriggerTime)));
            events.add(eventItem);
        }
        cursor.close();
        db.close();
        return events;
    }

    //Check if Event Title Exists
    public boolean hasEventTitle(String title) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean hasTitle;
        Cursor cursor;
            // The comparison is exact and case-sensitive under SQLite's default collation, so
            // "Gym" and "gym" count as different titles.
            cursor = db.rawQuery("select * from " + TABLE_EVENTS + " WHERE "+eventTitle+"=?", new String[] {title});
        // Any number of matching rows, one or more, gives true.
        if(cursor.getCount()>0) {
                hasTitle =true;
        } else {
            hasTitle=false;
        }
        cursor.close();
        db.close();
        return hasTitle;
    }

    //Insert Blocked Number
    public long insertBlockedNumber(String blockedPhone) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The number is stored exactly as given, with no normalisation, so the same phone written
        // two ways becomes two rows.
        values.put(blockedNumber, blockedPhone);
        long id = db.insert(TABLE_BLOCKED_NUMBERS, null, values);
        db.close();
        return id;
    }

    //Delete Blocked Number
    public boolean deleteBlockedNumber(String blockedPhone){
        SQLiteDatabase db = this.getWritableDatabase();
        // Every row equal to the given string is deleted, so duplicates go together;
        // String.valueOf turns a null argument into the text "null".
        long rowCount = db.delete(TABLE_BLOCKED_NUMBERS,blockedNumber + " = ?",new String[] {String.valueOf(blockedPhone)});
        db.close();
        return rowCount>0;
    }

    //Get Blocked Numbers
    public ArrayList<String> getBlockedNumbers() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<String> numbers = new ArrayList<>();
        // No ORDER BY is given, so the list order is whatever SQLite returns.
        Cursor cursor =  db.rawQuery("select * from "+TABLE_BLOCKED_NUMBERS, null);
        while (cursor.moveToNext()){
            numbers.add(cursor.getString(cursor.getColumnIndex(blockedNumber)));
        }
        cursor.close();
        db.close();
        return numbers;
    }

}
