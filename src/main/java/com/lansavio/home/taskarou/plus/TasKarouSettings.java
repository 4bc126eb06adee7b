/*
 * Settings screen for the trigger service, backed by the same private preferences file the service
 * reads. On create, start and resume it starts or stops the service according to the start
 * preference and binds to it, and onStop unbinds. Each preference change goes through one
 * listener: the start switch starts or stops the service and quick launch, the vibration settings
 * go straight into Common, and every other setting is pushed through the service binder. Those
 * binder-backed changes are rejected while no connection has been made, because binding completes
 * asynchronously through mConnection. mBound, mBinder and mBindRequested together track whether a
 * binding is connected or still pending.
 */
package com.lansavio.home.taskarou.plus;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lansavio.home.quickdroid.Quickdroid;
import com.lansavio.home.taskarou.trigger.HorizontalPieControlTrigger;
import com.lansavio.home.taskarou.trigger.PieControlTrigger;
import com.lansavio.home.taskarou.util.ColorPickerPreference;
import com.lansavio.home.taskarou.util.SeekBarPreference;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Settings Activity 
 */

@SuppressWarnings("deprecation")
public class TasKarouSettings extends PreferenceActivity {

	private static final String TAG = "TasKarouSettings";
	// Service binder : use bound service instead of direct access.
	protected TasKarouService.TasKarouServiceBinder mBinder;
	/**
	 * True only between onServiceConnected and the matching disconnect or unbind; it guards every
	 * use of mBinder.
	 */
	protected AtomicBoolean mBound = new AtomicBoolean(false);
	// Set from bindService to unbindService, so a bind that has not connected yet is released too.
	protected boolean mBindRequested;

	public static final String START_PREF = "startPref";
	public static final boolean START_PREF_DEFAULT = true;
	public static final String FOREGROUND_FLAG = "foregroundFlag";
	public static final boolean FOREGROUND_FLAG_DEFAULT = false;
	public static final String TASKAROU_VERSION_PREF = "taskarou_version_pref";
	public static final String GET_KEY_PREF = "get_key_pref";
	public static final String SEARCH_SETTINGS = "get_gesture_prefs";
    public static final boolean SEARCH_SETTINGS_DEFAULT = true;

    public static final String HOME_DESKTOP_PREF = "homeDesktopList";
    public static final String CUSTOM_SHORTCUTS_PREF = "customPieShortcutsPref";

	public static final String FULL_SCREEN_PREF = "fullScreenPref";

	/* Trigger edges-related prefs. */
	public static final String LEFT_EDGE_SWITCH_PREF = "leftEdgeSwitch";
	public static final String RIGHT_EDGE_SWITCH_PREF = "rightEdgeSwitch";
	/**
	 * Used whenever no value is stored: left edge on, right edge off.
	 */
	public static final boolean LEFT_EDGE_SWITCH_DEFAULT = true;
	public static final boolean RIGHT_EDGE_SWITCH_DEFAULT = false;

	/* Pie radii prefs. */
	public static final String PIE_INNER_RADIUS_PREF = "pieInnerRadius";
	public static final String PIE_OUTER_RADIUS_PREF = "pieOuterRadius";
	public static final int PIE_INNER_RADIUS_DEFAULT = 80;
	public static final int PIE_OUTER_RADIUS_DEFAULT = 100;

    public static final String WALLPAPER_PREF = "wallpaperPref";

	// Service connection for service binding
	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// compareAndSet performed on mBound to make sure the service is bound only once
			// (service binding is asynchronous)
			if (mBound.compareAndSet(false, true)) {
				// The cast holds because the service runs in this process and onBind returns its
				// own binder object.
				mBinder = (TasKarouService.TasKarouServiceBinder) service;
			} else {
				// A second connect without a disconnect keeps the first binder.
				Log.e(TAG, "Unable to set service binder! Flag 'mBound' is not 'false'.");
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// compareAndSet performed on mBound to make sure the service is unbound only once
			if (mBound.compareAndSet(true, false)) {
				mBinder = null;
			} else {
				Log.e(TAG, "Unable to reset service binder. Flag 'mBound' is not 'true'.");
			}
		}
	};

	final Preference.OnPreferenceChangeListener mPrefChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(final Preference preference, final Object newValue) {
			// Returning true lets the preference save newValue; returning false keeps the old
			// value on screen and in storage.
			final String key = preference.getKey();
			final SharedPreferences myPrefs = TasKarouSettings.this.getSharedPreferences(Common.PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEditor = myPrefs.edit();

			// Only IllegalStateException is caught here; any other exception thrown inside passes
			// on to the caller.
			try {
				// Handle the enabling / disabling of the service:
				if (key.equals(START_PREF)) {
					final Boolean val = (Boolean) newValue;
					// The search settings can be changed only while the service is switched on.
					getPreferenceScreen().findPreference(SEARCH_SETTINGS).setEnabled(val);
					// Start service:
					if(val) {
						launchService();
                        Quickdroid.activateQuickLaunch(getApplicationContext());
					} else { //Stop service:
						stopService();
                        Quickdroid.deactivateQuickLaunch(getApplicationContext());
					}
				} 
				else if (key.equals(Common.VIBRATE_FLAG_PREF)) {
					final Boolean val = (Boolean) newValue;
					// Takes effect at once through Common, with no need for the service.
					Common.hapticFlag.set(val);									  
				} 
				else if (key.equals(Common.VIBRATE_PERIOD_PREF)) {
					final Integer val = (Integer) newValue;
					Common.hapticPeriod.set(val);
				}
				// Other prefs require service informations to be changed in the service, using the service binder: 
				else {
					// Right after launchService the connection may not be made yet, so the change
					// is refused and the control keeps its old value.
					if (!mBound.get()) {
						throw new IllegalStateException("Unable to update preference. Service connection is not set.");
					}
					if (key.equals(PieControlTrigger.EDGES_THICKNESS_PREF))
						mBinder.updateEdgesThickness((Integer) newValue);
					else if (key.equals(LEFT_EDGE_SWITCH_PREF)) {
						mBinder.updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.LEFT, (Boolean) newValue);
                        // Stored and committed by hand before the method returns, so the value is
                        // already on disk when quick launch is activated.
                        prefsPrivateEditor.putBoolean(LEFT_EDGE_SWITCH_PREF, (Boolean) newValue);
                        prefsPrivateEditor.commit();
                        Quickdroid.activateQuickLaunch(getApplicationContext());
                    }
					else if (key.equals(RIGHT_EDGE_SWITCH_PREF)) {
						mBinder.updateHorizontalEdgeView(HorizontalPieControlTrigger.HorizontalTriggerEdge.RIGHT, (Boolean) newValue);
                        prefsPrivateEditor.putBoolean(RIGHT_EDGE_SWITCH_PREF, (Boolean) newValue);
                        prefsPrivateEditor.commit();
                        Quickdroid.activateQuickLaunch(getApplicationContext());
                    }
					else if (key.equals(PieControlTrigger.EDGES_HEIGHT_RATIO_PREF))
						mBinder.updateEdgesHeight((Integer) newValue);
					else if (key.equals(HorizontalPieControlTrigger.HORIZONTAL_EDGES_GRAVITY_PREF)) {
						// List preferences hand over their value as a string, for example "3"
						// becomes 3; a value that is not a number throws NumberFormatException,
						// which is not caught here.
						final int gravity = Integer.parseInt(newValue.toString());
						mBinder.updateHorizontalEdgesGravity(gravity);
					}
					else if (key.equals(PieControlTrigger.EDGES_COLOR_PREF)) {
						mBinder.updateEdgesColor((Integer) newValue);
					}
					else if (key.equals(FOREGROUND_FLAG))
						mBinder.updateForegroundStatus((Boolean) newValue);
				}
			} 	
			catch (final IllegalStateException e) {
				Log.e(TAG, "OnPreferenceChangeListener error for preference " + key, e);
				// Refuses the change so the stored value still matches the service's state.
				return false;
			}
			return true;
		}	
	};

	/**
	 * Only results other than RESULT_OK are passed on to the superclass.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// TODO: add checks for requestCode when other
		// onActivityResult callback will be implemented.
		if (resultCode != RESULT_OK)
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences must exist before initPreferences looks each one up by key.
		addPreferencesFromResource(R.xml.preferences);
        initPreferences();
	}

	private void initPreferences() {
		// Use the shared launcher preferences file
		final PreferenceManager pm = getPreferenceManager();
		// After this, pm.getSharedPreferences returns the file that the service and receiver also
		// use.
		pm.setSharedPreferencesName(Common.PREFS_NAME);
		pm.setSharedPreferencesMode(MODE_PRIVATE);
		final SharedPreferences myPrefs = pm.getSharedPreferences();

		// start prefs:
		CheckBoxPreference vpref = (CheckBoxPreference) getPreferenceScreen().findPreference(START_PREF);
		vpref.setOnPreferenceChangeListener(mPrefChangeListener);
		final boolean startPref = myPrefs.getBoolean(START_PREF, START_PREF_DEFAULT);
		// Puts the stored value in the checkbox so the screen matches the file.
		vpref.setChecked(startPref);

		// Launching or stopping service:
		if (startPref) {
			launchService();
            Quickdroid.activateQuickLaunch(getApplicationContext());
        } else {
			stopService();
            Quickdroid.deactivateQuickLaunch(getApplicationContext());
        }

		// Vibrate flag prefs: Common.hapticFlag is updated directly here, since
		// OnPreferenceChangeListener is only called when the preference is
		// changed through UI (not when refresh is done).
		vpref = (CheckBoxPreference) getPreferenceScreen().findPreference(Common.VIBRATE_FLAG_PREF);
		vpref.setOnPreferenceChangeListener(mPrefChangeListener);
		final boolean vflag = myPrefs.getBoolean(Common.VIBRATE_FLAG_PREF, Common.HAPTIC_FLAG_DEFAULT);
		vpref.setChecked(vflag);
		Common.hapticFlag.set(vflag);

		// Vibrate period:
		SeekBarPreference spref = (SeekBarPreference) getPreferenceScreen().findPreference(Common.VIBRATE_PERIOD_PREF);
		spref.setOnPreferenceChangeListener(mPrefChangeListener);
		final int vperiod = myPrefs.getInt(Common.VIBRATE_PERIOD_PREF, Common.HAPTIC_PERIOD);
		// The seek bar is given the stored value as its default so it opens at that position.
		spref.setDefaultValue(vperiod);
		Common.hapticPeriod.set(vperiod);

		/* Trigger edges prefs */
		vpref = (CheckBoxPreference) getPreferenceScreen().findPreference(LEFT_EDGE_SWITCH_PREF);
		vpref.setOnPreferenceChangeListener(mPrefChangeListener);
		final boolean leftEdgeOn = myPrefs.getBoolean(LEFT_EDGE_SWITCH_PREF, LEFT_EDGE_SWITCH_DEFAULT);
		vpref.setChecked(leftEdgeOn);

		vpref = (CheckBoxPreference) getPreferenceScreen().findPreference(RIGHT_EDGE_SWITCH_PREF);
		vpref.setOnPreferenceChangeListener(mPrefChangeListener);
		final boolean rightEdgeOn = myPrefs.getBoolean(RIGHT_EDGE_SWITCH_PREF, RIGHT_EDGE_SWITCH_DEFAULT);
		vpref.setChecked(rightEdgeOn);

		vpref = (CheckBoxPreference) getPreferenceScreen().findPreference(FOREGROUND_FLAG);
		vpref.setOnPreferenceChangeListener(mPrefChangeListener);
		vpref.setChecked(myPrefs.getBoolean(FOREGROUND_FLAG, FOREGROUND_FLAG_DEFAULT));

		spref = (SeekBarPreference) getPreferenceScreen().findPreference(PieControlTrigger.EDGES_THICKNESS_PREF);

        spref.setOnPreferenceChangeListener(mPrefChangeListener);
		final int edgesThickness = myPrefs.getInt(PieControlTrigger.EDGES_THICKNESS_PREF, PieControlTrigger.DEFAULT_EDGES_THICKNESS);
		spref.setDefaultValue(edgesThickness);

        spref = (SeekBarPreference) getPreferenceScreen().findPreference(PieControlTrigger.EDGES_HEIGHT_RATIO_PREF);
        spref.setOnPreferenceChangeListener(mPrefChangeListener);
        // The height ratio is read through a Common helper instead of straight from myPrefs.
        final int edgesHeightRatio = Common.getEdgesHeightRatioPrefValue(getApplicationContext());
        spref.setDefaultValue(edgesHeightRatio);

        final ListPreference lpref = (ListPreference) getPreferenceScreen().findPreference(HorizontalPieControlTrigger.HORIZONTAL_EDGES_GRAVITY_PREF);
        lpref.setOnPreferenceChangeListener(mPrefChangeListener);
        // Gravity is stored as a string, so the default is converted with Integer.toString to
        // match the list's entry values.
        final String edgesGravity = myPrefs.getString(HorizontalPieControlTrigger.HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(HorizontalPieControlTrigger.DEFAULT_HORIZONTAL_EDGES_GRAVITY));
        lpref.setValue(edgesGravity);

		final Preference pref = findPreference(PieControlTrigger.EDGES_COLOR_PREF);
		// The color preference opens a picker dialog instead of editing inline.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				// Get current color from prefs
				final int currentColor = myPrefs.getInt(PieControlTrigger.EDGES_COLOR_PREF, PieControlTrigger.DEFAULT_MARGIN_COLOR);
				final Bundle bundle = new Bundle(1);
				bundle.putInt(ColorPickerPreference.DEFAULT_COLOR, currentColor);
				// Passing the shared listener sends the chosen color through the same binder path
				// as other changes.
				final ColorPickerPreference dialogFragment = ColorPickerPreference.newInstance(preference, bundle, mPrefChangeListener);
				dialogFragment.show(getFragmentManager(), "Trigger edges color picker");
				return true;
			}
		});
	}

	@Override
    protected void onStart() {
        super.onStart();
		// onStop unbinds, so each start binds again, or stops the service if it has been switched
		// off.
		SharedPreferences myPrefs = getSharedPreferences(Common.PREFS_NAME, MODE_PRIVATE);
		final boolean startPref = myPrefs.getBoolean(START_PREF, START_PREF_DEFAULT);
		if(startPref) {
			launchService();
		} else {
			stopService();
		}
    	EasyTracker.getInstance().activityStart(this);
    }

	@Override
	public void onResume() {
		super.onResume();
        // Closes system dialogs such as the notification shade when the screen comes to the front.
        Intent iClose = new Intent (Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        sendBroadcast(iClose);
        SharedPreferences myPrefs = getSharedPreferences(Common.PREFS_NAME, MODE_PRIVATE);
		// Defaults to true, so the screen re-reads its values when the flag has never been
		// written.
		final boolean changed = myPrefs.getBoolean("CHANGED", true);
        if(changed) initPreferences();
	}

	@Override
    protected void onStop() {
        super.onStop();
    	// The service keeps running after unbinding because it was also started with startService.
    	unbindTasKarouService();
    	EasyTracker.getInstance().activityStop(this);
    }

	protected void launchService() {
		final Intent i = new Intent(getApplicationContext(), TasKarouService.class);
		// Starting keeps the service alive after it is unbound; binding supplies mBinder for
		// changes.
		startService(i);
		bindTasKarouService(i);
	}

	protected void stopService() {
		// Unbinds first, because a service bound with BIND_AUTO_CREATE is not destroyed by
		// stopService while that binding remains.
		unbindTasKarouService();
		final Intent i = new Intent(getApplicationContext(), TasKarouService.class);
		stopService(i);
	}

	protected void bindTasKarouService(final Intent i) {
		// No new bind is made once connected; a bind that is pending but not yet connected does
		// not block another request here.
		if (!mBound.get()) {
			bindService(i, mConnection, BIND_AUTO_CREATE);
			mBindRequested = true;
		}
	}

	protected void unbindTasKarouService() {
		// Either flag means bindService was called, so unbindService has a binding to release;
		// calling it with none registered throws IllegalArgumentException.
		if (mBound.get() || mBindRequested) {
			unbindService(mConnection);
			// unbindService does not trigger onServiceDisconnected, so mBound is cleared here
			// instead.
			mBindRequested = false;
			// compareAndSet performed on mBound to make sure the service is unbound only once
			mBound.compareAndSet(true, false);
		}
	}
}
