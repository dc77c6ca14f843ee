/*
 * Reads and writes strings and booleans in one private SharedPreferences file. A single lazily
 * made instance is shared by all callers.
 */
package kr.ac.obrovik.player.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings ("user-id", "push-key", "use-push", "use-tap-target").
 */
public class PreferenceUtil {

    private static PreferenceUtil instance;
    private final SharedPreferences preferences;

    private PreferenceUtil(Context context) {
        preferences = context.getSharedPreferences("preference", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so that two threads asking first both get the same instance.
     */
    public static synchronized PreferenceUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the static instance does not keep an Activity
            // alive.
            instance = new PreferenceUtil(context.getApplicationContext());
        }
        return instance;
    }

    public void putString(String key, String value) {
        // apply() saves in the background; a read right after it already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
