/*
 * Holds a single SharedPreferences file in one static holder. init opens the file and replaces any
 * earlier holder; getInstance returns whatever init last stored, or null before the first init.
 * Every put and remove writes through its own editor with apply, which updates the in-memory
 * values at once and saves to disk in the background. Getters without a default give false, 0, 0L
 * or null for a missing key.
 */
package com.syvolin.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store: one SharedPreferences file, set up once by {@link #init} from the
 * application and read everywhere through {@link #getInstance()}.
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "mirrorless_camera";
    private static PreferenceHelper instance;

    private final SharedPreferences prefs;

    private PreferenceHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * mode goes straight to getSharedPreferences, and the lock serialises concurrent init calls.
     */
    public static synchronized void init(Context context, int mode) {
        instance = new PreferenceHelper(context.getSharedPreferences(PREFS_NAME, mode));
    }

    public static PreferenceHelper getInstance() {
        return instance;
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    /** A flag is a boolean setting that is off until set. */
    public boolean getFlag(String key) {
        return getBoolean(key);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        // There is no overload with a default; a missing key reads as 0L.
        return prefs.getLong(key, 0L);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Stores a value by its type: String, Boolean, Integer or Long. */
    public void put(String key, Object value) {
        // Types are checked in this order. null matches no instanceof, so it reaches the last
        // branch and stores a null string, which SharedPreferences treats as removing the key. Any
        // other type, such as Double, is stored as its String.valueOf text.
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            putLong(key, (Long) value);
        } else {
            putString(key, value == null ? null : String.valueOf(value));
        }
    }
}
