package com.lansavio.home.taskarou.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {

    private static final String MY_PREFERENCES = "my_preferences";

    /**
     * Returns the stored "is_first" flag, which is false when absent. When false, it also writes
     * that value under "IS_FIRST".
     */
    public static boolean isFirst(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFERENCES, 0);
        boolean is_first = pref.getBoolean("is_first", false);

        if (!is_first) {
            // Store values to be used next time
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("IS_FIRST", is_first);
            ed.commit();
        }

        return is_first;
    }
}
