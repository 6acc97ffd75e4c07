/*
 * Reads and writes typed values in one private SharedPreferences file named "nvs", taking the
 * Context on each call. Every method reopens the file and overwrites the context, preferences and
 * editor fields, so those fields reflect only the most recent call. Getters supply per-key
 * defaults for keys never written, and setters commit synchronously.
 */
package app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.caltezo.apps.schedulesilentmode.R;

public class PrefsStore {

    int mode = Activity.MODE_PRIVATE;
    private String prefsName = "nvs";
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public boolean getBoolean(Context context, String key) {
        boolean defaultValue = false;
        // Those two keys read true until a false is stored; every other key defaults to false.
        switch (key) {
            case "shouldShowStartAd":
            case "isAutoHusherModeEnabled":
                defaultValue = true;
                break;
        }

        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean putBoolean(Context context, String key, Boolean value) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously and returns true only if the write reached storage; the
        // other setters work the same way.
        return editor.commit();
    }

    public String getString(Context context, String key) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        String defaultValue = "";

        // The SMS reply key, matched ignoring case, defaults to the localized string resource; all
        // other keys default to the empty string.
        if (key.equalsIgnoreCase(AppConstants.responseSmsTextKey)) {
            defaultValue = context.getString(R.string.i_am_busy_call_you_later);
        }

        return preferences.getString(key, defaultValue);
    }

    public boolean putString(Context context, String key, String value) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        editor = preferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public int getInt(Context context, String key) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);

        int defaultValue = 0;
        // Example: before any write, currentInterstitialCounterForAllActions reads 50,
        // latestVersion reads 10, and any other key reads 0.
        switch (key) {
            case "latestVersion":
                defaultValue = 10;
                break;
            case "currentInterstitialCounterForAllActions":
                defaultValue = 50;
                break;
        }

        return preferences.getInt(key, defaultValue);
    }

    public boolean putInt(Context context, String key, int value) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        editor = preferences.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public long getLong(Context context, String key) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);

        long defaultValue = 0;
        // No key has a special default, so every unset long reads 0.
        switch (key) {
        }

        return preferences.getLong(key, defaultValue);
    }

    public boolean putLong(Context context, String key, long value) {
        this.context = context;
        preferences = context.getSharedPreferences(prefsName, mode);
        editor = preferences.edit();
        editor.putLong(key, value);
        return editor.commit();
    }
}
