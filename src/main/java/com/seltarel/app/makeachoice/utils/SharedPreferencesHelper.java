/*
 * Static access to the private preferences file named settings, reached through App.app, so it
 * works only after App.onCreate. The save methods write with commit on the calling thread, which
 * waits for the write to finish. The Async variants post the same work to TaskLooper, so the
 * caller does not wait.
 */
package com.seltarel.app.makeachoice.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seltarel.app.makeachoice.App;

/**
 * 应用设置的读写. 异步方法在 TaskLooper 中依次执行.
 */
public class SharedPreferencesHelper {
    static final String NAME = "settings";

    private static SharedPreferences prefs() {
        return App.app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveLong(String key, long value) {
        // commit writes synchronously before returning.
        prefs().edit().putLong(key, value).commit();
    }

    /**
     * 没有保存过时返回 -1
     */
    public static long getLong(String key) {
        return prefs().getLong(key, -1);
    }

    public static void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).commit();
    }

    public static int getInt(String key) {
        // Returns 0 when the key was never saved, so a stored 0 and a missing key look the same.
        return prefs().getInt(key, 0);
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static String getString(String key) {
        // Returns null when the key is missing. App.initData and MakeAChoiceActivity.savedCard
        // compare ids against it and fall back on null.
        return prefs().getString(key, null);
    }

    public static void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).commit();
    }

    public static void saveStringAsync(final String key, final String value) {
        TaskLooper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveString(key, value);
            }
        });
    }

    public static void removeAsync(final String key) {
        TaskLooper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // After removal, getString returns null for the key again.
                prefs().edit().remove(key).commit();
            }
        });
    }
}
