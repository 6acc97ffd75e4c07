/*
 * Holds mutable static values shared across the app: screen size filled in by
 * AppController.onCreate, preference key names such as the ads-free flag and the response SMS text
 * read through PrefsStore, and default numeric settings. None of the fields are final, so any
 * class can reassign them.
 */
package app;

import android.text.format.DateUtils;

public class AppConstants {
    public static int screenHeight, screenWidth;
    public static int locationNotificationId = 2000;
    public static String ratingDialogKey = "lastRatingAPIDialogViewTime";
    /**
     * Two days in milliseconds: DAY_IN_MILLIS is 86,400,000, so the interval is 172,800,000.
     */
    public static long ratingReminderInterval = 2 * DateUtils.DAY_IN_MILLIS;
    public static int ratingThreshold = 3;
    public static String adsFreeKey = "isAdsFreeVersion";
    public static String eventIdKey = "eventID";
    public static String eventTriggerIdKey = "eventTriggerID";
    public static String eventTypeKey = "evenType";
    public static String eventActionTypeKey = "eventActionType";
    public static String eventTriggerTimeKey = "eventTriggerTimeInMilliSeconds";
    public static double latitude = 31.41667;
    public static double longitude = 73.08333;
    public static String vibrationEnabledKey = "isVibrationEnabled";
    public static String responseSmsEnabledKey = "isResponseSMSEnabled";
    public static String responseSmsTextKey = "responseSMSText";
    public static String firstRunKey = "prefIsFirstRun";
}
