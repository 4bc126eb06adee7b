/*
 * Keeps the horizontal edge trigger views alive in a background service and lets other code change
 * them while it runs. On creation it records the screen size in PhoneDimen, registers a receiver
 * for "left" and "right" broadcasts and builds the trigger. The settings screen binds to the
 * service and pushes changes through the inner binder, whose methods forward to the shared
 * mHTrigger and do nothing while it is null. The broadcast path flips an edge switch in the shared
 * preferences file and updates the matching view. Each start command re-reads the start preference
 * and either stops the service or sets its foreground state.
 */
package com.lansavio.home.taskarou.plus;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.lansavio.home.quickdroid.Quickdroid;
import com.lansavio.home.taskarou.trigger.HorizontalPieControlTrigger;
import com.lansavio.home.taskarou.util.PhoneDimen;

/**
 * Service to handle triggers.
 */
public class TasKarouService extends Service {
    private static final String TAG = "TasKarouService";
    protected static final int REFRESH_CACHE = 0;
	private HorizontalPieControlTrigger mHTrigger;
    private static final int FOREGROUND_NOTIFICATION_ID = 777;
    // Held by this app alone (signature level), so other apps cannot send "left" or "right" here.
    private static final String TOGGLE_EDGES_PERMISSION = "com.lansavio.home.taskarou.plus.permission.TOGGLE_EDGES";
    IntentFilter filter;
    BroadcastReceiver receiver;

	@Override
	public void onCreate() {
		super.onCreate();
        Context ctx = getApplicationContext();

		// Refresh screen size dimensions
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		// Set before initializeTriggers runs at the end of onCreate, and not refreshed elsewhere
		// in this class.
		PhoneDimen.width = dm.widthPixels;
		PhoneDimen.height = dm.heightPixels;

        filter = new IntentFilter();
        filter.addAction("right");
        filter.addAction("left");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Uses the same private preferences file as the settings screen, so both sides see
                // each toggle.
                SharedPreferences myPrefs = TasKarouService.this.getSharedPreferences(Common.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor prefsPrivateEditor = myPrefs.edit();

                // Toggle the requested edge
                String action = intent.getAction();
                // Only "right" is tested; every other action takes the left branch, which with
                // this filter can only be "left".
                if(action != null && action.equals("right")){

                    // Example: the right edge defaults to false, so with nothing stored the first
                    // "right" broadcast writes true and shows the right edge; a second one writes
                    // false and hides it.
                    final boolean oldValue = myPrefs.getBoolean(TasKarouSettings.RIGHT_EDGE_SWITCH_PREF, TasKarouSettings.RIGHT_EDGE_SWITCH_DEFAULT);
                    if(oldValue) {
                        prefsPrivateEditor.putBoolean(TasKarouSettings.RIGHT_EDGE_SWITCH_PREF, false);
                        // A fresh binder is built only to reach mHTrigger; as an inner-class
                        // instance it acts on this service's trigger.
                        new TasKarouServiceBinder().updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.RIGHT, false);
                    } else {
                        prefsPrivateEditor.putBoolean(TasKarouSettings.RIGHT_EDGE_SWITCH_PREF, true);
                        new TasKarouServiceBinder().updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.RIGHT, true);
                    }
                } else {
                    final boolean oldValue = myPrefs.getBoolean(TasKarouSettings.LEFT_EDGE_SWITCH_PREF, TasKarouSettings.LEFT_EDGE_SWITCH_DEFAULT);
                    if(oldValue) {
                        prefsPrivateEditor.putBoolean(TasKarouSettings.LEFT_EDGE_SWITCH_PREF, false);
                        new TasKarouServiceBinder().updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.LEFT, false);
                    } else {
                        prefsPrivateEditor.putBoolean(TasKarouSettings.LEFT_EDGE_SWITCH_PREF, true);
                        new TasKarouServiceBinder().updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.LEFT, true);
                    }
                }
                // Makes the settings screen re-run initPreferences on its next onResume, so the
                // checkboxes show the toggled value.
                prefsPrivateEditor.putBoolean("CHANGED", true);
                // commit writes synchronously, so the new value is stored before quick launch is
                // activated.
                prefsPrivateEditor.commit();
                Quickdroid.activateQuickLaunch(context);
            }
        };
        // The null handler makes onReceive run on the main thread; the receiver is unregistered in
        // onDestroy.
        registerReceiver(receiver, filter, TOGGLE_EDGES_PERMISSION, null);
        initializeTriggers();
	}

	/**
	 * With true, builds a notification that opens the settings screen; FLAG_ACTIVITY_NEW_TASK is
	 * needed because the activity is started from a non-activity context. With false, leaves the
	 * foreground state and removes the notification.
	 */
	private void putInForeground(boolean foreground) {
		if(foreground) {
            final Context ctx = getApplicationContext();
            Notification notification = new Notification.Builder(ctx)
                            .setContentTitle("Taskarou Launcher")
                            .setContentText("Touch to access settings")
                            .setSmallIcon(R.drawable.taskarou_small_icon)
                            .setContentIntent(
                                    PendingIntent.getActivity(ctx,
                                            0,
                                            new Intent(ctx, TasKarouSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                            0))
                            .getNotification();

			// The fixed ID means repeated calls replace the one notification instead of adding
			// another.
			startForeground(FOREGROUND_NOTIFICATION_ID, notification);
		} else
			stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Get our preferences
		SharedPreferences myPrefs = getSharedPreferences(Common.PREFS_NAME, MODE_PRIVATE);
		final boolean startPref = myPrefs.getBoolean(TasKarouSettings.START_PREF, TasKarouSettings.START_PREF_DEFAULT);
        // When the service is switched off, any start request just stops it again.
        if (!startPref) {
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        } else {
            // Read on every start, so a changed foreground flag applies on the next start command
            // as well as through the binder.
            putInForeground(myPrefs.getBoolean(TasKarouSettings.FOREGROUND_FLAG, TasKarouSettings.FOREGROUND_FLAG_DEFAULT));
            return START_STICKY;
        }
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// mHTrigger is null only before initializeTriggers has run.
		if (mHTrigger != null)
			mHTrigger.updateEdgesHeight();
	}
	
	@Override
	public IBinder onBind(Intent i) {
		// Each bind gets its own binder, but all of them act on this service's single mHTrigger.
		return new TasKarouServiceBinder();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		removeTriggers();
		putInForeground(false);
        unregisterReceiver(receiver);
	}

	/**
	 * Only the views are destroyed; the trigger object is kept so initializeTriggers can reuse it.
	 */
	private void removeTriggers() {
		if (mHTrigger != null)			
				mHTrigger.destroyViews();
	}
	
	/**
	 * Old views are destroyed before updateViews builds them again; the trigger is created only on
	 * the first call.
	 */
	private void initializeTriggers() {
		removeTriggers();
		if (mHTrigger == null)
			mHTrigger = new HorizontalPieControlTrigger(getApplicationContext());
		mHTrigger.updateViews();
	}

	public class TasKarouServiceBinder extends Binder {
		public void updateHorizontalEdgeView(final HorizontalPieControlTrigger.HorizontalTriggerEdge edge, final boolean on) {
			if (mHTrigger != null)
				mHTrigger.updateView(edge, on);
		}
		
		public void updateEdgesThickness(final int thickness) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesThickness(thickness);
		}
		
		public void updateHorizontalEdgesGravity(final int gravity) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesGravity(gravity);
		}
		
		public void updateEdgesHeight(final int height) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesHeight(height);
		}
		
		public void updateEdgesColor(final int color) {
			if (mHTrigger != null)
				mHTrigger.updateEdgesColor(color);
		}

		/**
		 * Goes to putInForeground directly, so unlike the other methods it does not depend on
		 * mHTrigger.
		 */
		public void updateForegroundStatus(final boolean foreground) {
			putInForeground(foreground);
		}
	}
}
