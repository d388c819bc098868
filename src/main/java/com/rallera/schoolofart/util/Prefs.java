package com.rallera.schoolofart.util;

import android.content.Context;
import android.content.SharedPreferences;

/** Small string settings kept across starts, e.g. the last chosen state and district. */
public final class Prefs {
    private Prefs() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("rallera", Context.MODE_PRIVATE);
    }

    /** An unknown key yields "". */
    public static String get(Context c, String key) { return sp(c).getString(key, ""); }

    public static void put(Context c, String key, String value) { sp(c).edit().putString(key, value).apply(); }
}
