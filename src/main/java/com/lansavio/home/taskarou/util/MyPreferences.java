package com.lansavio.home.taskarou.util;

import android.content.Context;
import android.content.SharedPreferences;

public class MyPreferences {

    private static final String MY_PREFERENCES = "my_preferences";

    /**
     * Returns true on the first call and false after: the "is_first" flag is true when absent,
     * and is stored false once read.
     */
    public static boolean isFirst(Context context) {
        SharedPreferences pref = context.getSharedPreferences(MY_PREFERENCES, Context.MODE_PRIVATE);
        boolean isFirst = pref.getBoolean("is_first", true);

        if (isFirst) {
            // Store values to be used next time
            SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("is_first", false);
            ed.commit();
        }

        return isFirst;
    }
}
