/*
 * Collects shared constants and static helpers: preference keys, broadcast actions, overlay window
 * flags and haptic settings, plus helpers for toasts, vibration, launching activities, migrating
 * an edge-height preference and sending key events through a root shell. The root shell process
 * and its input stream are static and shared. The first runCommand call creates them, and later
 * calls reuse them. vibrateDevice reads the haptic atomics on every call, so changing them affects
 * the next vibration.
 */
package com.lansavio.home.taskarou.plus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.lansavio.home.taskarou.trigger.PieControlTrigger;

import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Common {
	public static final String TAG = "TasKarou";

	public static final String PACKAGE_UPDATE_BROADCAST = "com.lansavio.home.taskarou.packageupdate";
	public static final String CACHE_UPDATE_BROADCAST = "com.lansavio.home.taskarou.cacheupdate";
	public static final String PACKAGE_EXTRA = "package";

	public static final String STORED_STRING_SEPARATOR = "|";

	/**
	 * Both stay null until runCommand first starts su successfully. After that, every command goes
	 * to that same process.
	 */
	private static DataOutputStream shellIn;
	private static Process rootProc;

    public static final String PREFS_NAME = "com.lansavio.home.wosLauncher.prefs";

    private static final String SERVICE_MANAGER_NAME = "android.os.ServiceManager";
    private static final String ISTATUS_BAR_NAME = "com.android.internal.statusbar.IStatusBarService";
    private static Object statusBarStubObject;
    private static Method recentAppsMethod;

	/**
	 * Both initialisers can refer to constants declared further down because those constants are
	 * compile-time values that are inlined.
	 */
	public static AtomicBoolean hapticFlag = new AtomicBoolean(Common.HAPTIC_FLAG_DEFAULT);
    public static AtomicInteger hapticPeriod = new AtomicInteger(Common.HAPTIC_PERIOD);
    
    public static final String VIBRATE_FLAG_PREF = "vibrateFlag";
    public static final String VIBRATE_PERIOD_PREF = "vibratePeriod";
    
    public static final boolean HAPTIC_FLAG_DEFAULT = true;
    /**
     * Used as milliseconds, since it is passed to Vibrator.vibrate.
     */
    public static final int HAPTIC_PERIOD = 15;
    
    public static final int PREFS_PERMS = Context.MODE_PRIVATE;

    
    public static final String UI_TARGET = "ui_target";
    public static final String TASKAROU_KEY_PACKAGE_NAME = "com.lansavio.extras.taskarou";
    
    public enum UIType {DRAWER, MSG_DIALOG};
    public static final String PREF_BOTTOM_TRAY_ITEMS = "bottom_tray_items";
    
    public static final String TRIGGER_ACTION = "trigger_action";
    
    public static final boolean DEFAULT_SHOW_MESSAGE_DIALOG = true;
    public static final String SHOW_MESSAGE_DIALOG_PREF = "showMessageDialog";  
    
    public static String homeLauncher;
        
    
    public static void toastMessage(Context caller, String message){
        Toast.makeText(caller, message, Toast.LENGTH_LONG).show();
    }
	
	
    /**
     * Does nothing while hapticFlag is false. Otherwise it vibrates for the current hapticPeriod.
     */
    public static void vibrateDevice(Context ctx){
        if (hapticFlag.get()){
        	Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(hapticPeriod.get());
        }
    }
	
    /**
     * Immutable pairing of a long stamp with an item. Neither value can change after construction.
     */
    public static final class StampedItem<V> {
        private final long mStamp;
        private final V mItem;

        public StampedItem(long stamp, V item) {
            mStamp = stamp;
            mItem = item;
        }

        public long getStamp() {
            return mStamp;
        }

        public V getItem() {
            return mItem;
        }
    }

    /**
     * Windows with these flags never take key focus, and touches outside their bounds pass to the
     * windows behind.
     */
    public static final int MARGIN_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_DITHER;
    
    public static final int MARGIN_TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    
    public static final int MARGIN_FORMAT = PixelFormat.TRANSLUCENT;

    // Migrates the old absolute edge height preference into a percentage of the screen height.
    public static int getEdgesHeightRatioPrefValue(Context context){
        int heightRatio;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, PREFS_PERMS);
        // The old absolute key is removed once it has been converted, so this branch runs at most
        // once. Later calls read the stored ratio.
        if (settings.contains(PieControlTrigger.EDGES_HEIGHT_PREF)){
            int  pieHeight  = settings.getInt(PieControlTrigger.EDGES_HEIGHT_PREF, PieControlTrigger.DEFAULT_EDGES_HEIGHT);
            settings.edit().remove(PieControlTrigger.EDGES_HEIGHT_PREF).commit();
            
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int scrHeight = display.getHeight();
            // Clamping to the screen height keeps the ratio at or below 100.
            pieHeight = Math.min(pieHeight, scrHeight);
            // Integer percentage, for example 400 px on a 1280 px screen gives 40000 / 1280 = 31.
            heightRatio = (pieHeight * 100) / scrHeight;
            settings.edit().putInt(PieControlTrigger.EDGES_HEIGHT_RATIO_PREF, heightRatio).commit();
        } else {
            heightRatio  = settings.getInt(PieControlTrigger.EDGES_HEIGHT_RATIO_PREF, PieControlTrigger.DEFAULT_EDGES_HEIGHT_RATIO);
        }
        return heightRatio;
    }

    public static void execBackKey(){
       // Key code 4 is Android's KEYCODE_BACK, injected through the root shell.
       runCommand(new String[]{"input keyevent 4"});
    }

    public static void execMenuKey(){
        // Key code 82 is Android's KEYCODE_MENU.
        runCommand(new String[]{"input keyevent 82"});
     }

    /**
     * Writes each command followed by a newline and flushes it, so the shell runs it in order. The
     * method never waits for or reads output. If exec fails, rootProc stays null and the next call
     * tries to start su again. Any exception is logged and not rethrown.
     */
    static void runCommand(String... command){
        try{
            if (rootProc == null) {
                rootProc = Runtime.getRuntime().exec("su");
                shellIn = new DataOutputStream(rootProc.getOutputStream());
            }
            for (String oneCmd : command){
                shellIn.writeBytes(oneCmd + "\n");
                shellIn.flush();
            }
        } catch (Exception e){
            Log.e(TAG, "Error occurred while running command " +Arrays.toString(command), e);
        }
    }
    
    public static void launchExternalActivity(Context ctx, ComponentName cmp){
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is required when ctx is not an Activity. MAIN plus LAUNCHER matches how a home
        // screen opens an app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(cmp);
        ctx.startActivity(intent);
    }

    public static void launchTasKarouSetting(Context context){
        Intent intent = new Intent(context, TasKarouSettings.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);                               
        // NO_USER_ACTION stops the activity being covered from receiving onUserLeaveHint, so this
        // launch does not count as a user-initiated leave.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(intent);
    }
    
}
