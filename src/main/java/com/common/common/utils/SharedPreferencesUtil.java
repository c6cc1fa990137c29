/*
 * Reads and writes strings and booleans in the app's private common_prefs file.
 */
package com.common.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.common.common.UserApp;

/**
 * The app's own preferences file.
 */
public class SharedPreferencesUtil {

    private static final SharedPreferencesUtil instance = new SharedPreferencesUtil();

    public static SharedPreferencesUtil getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        // The preferences are fetched on each call from UserApp.curApp(), so UserApp.onCreate must
        // have run first; curApp() is null before then.
        return UserApp.curApp().getSharedPreferences("common_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background, and reads see the new value at once.
        prefs().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }
}
