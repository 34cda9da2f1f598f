package com.lorsalix.mamamia2.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorsalix.mamamia2.AppMain;

/**
 * The app's settings, one instance (made by AppMain). Every value is kept as a string in the
 * SharedPreferences file "settings" and written through on every put. The preferences are opened
 * on first use, since the Application has no Context before it is attached.
 */
public class Settings {

    private static Settings instance = null;

    private SharedPreferences prefs = null;

    public Settings() {
        instance = this;
    }

    public static Settings getInstance() {
        return instance;
    }

    private synchronized SharedPreferences prefs() {
        if (prefs == null) {
            prefs = AppMain.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public String get(String key, String def) {
        return getString(key, def);
    }

    public int getInt(String key, int def) {
        try {
            String value = getString(key, null);
            return value == null ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public int get(String key, int def) {
        return getInt(key, def);
    }

    public long getLong(String key, long def) {
        try {
            String value = getString(key, null);
            return value == null ? def : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        SharedPreferences p = prefs();
        if (value == null) {
            p.edit().remove(key).commit();
        } else {
            p.edit().putString(key, value).commit();
        }
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void put(String key, int value) {
        putInt(key, value);
    }

    /**
     * Every put is already written; nothing is left to save.
     */
    public void saveAll() {
    }

    public void flush() {
    }
}
