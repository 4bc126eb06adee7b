/*
 * Reads the start preference from the app's private preferences and starts TasKarouService only
 * when that flag is true. Otherwise the broadcast is ignored.
 */
package com.lansavio.home.taskarou.plus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootLauncher extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = context.getSharedPreferences(Common.PREFS_NAME, Common.PREFS_PERMS);
		// A missing key falls back to START_PREF_DEFAULT, so a fresh install follows that default.
		boolean started = prefs.getBoolean(TasKarouSettings.START_PREF, TasKarouSettings.START_PREF_DEFAULT);
		if (started) {
			Intent i = new Intent(context, TasKarouService.class);
			context.startService(i);
		}
	}
}
