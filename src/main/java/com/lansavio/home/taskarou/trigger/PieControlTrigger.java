/*
 * Shared base for edge triggers, made of three parts. First, it holds the preference keys and
 * defaults its subclasses read. Second, it defines a touch-sensitive strip view that starts the
 * Quickdroid activity on a finger-down. Third, it has helpers that build the layout for overlay
 * windows and remove those windows. Subclasses create PieTriggerView windows with
 * getLayoutParameter and remove them with destroyView. They receive settings changes through the
 * abstract update methods.
 */
package com.lansavio.home.taskarou.trigger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lansavio.home.quickdroid.Quickdroid;
import com.lansavio.home.taskarou.menu.ui.PieControlBase;
import com.lansavio.home.taskarou.plus.Common;
import com.lansavio.home.taskarou.util.PhoneDimen;

public abstract class PieControlTrigger extends PieControlBase implements TasKarouTrigger {
    /**
     * Used by subclasses as the strip window's width in pixels.
     */
    public static final int DEFAULT_EDGES_THICKNESS = 15;
    public static final int DEFAULT_EDGES_HEIGHT = 500;
    /**
     * A percentage of the display height: 15 gives a strip 15 percent as tall as the screen.
     */
    public static final int DEFAULT_EDGES_HEIGHT_RATIO = 15;

    public static final int DEFAULT_MARGIN_COLOR = 0x5010B286;


    public static final String EDGES_COLOR_PREF = "edgeColorPicker";
    public static final String EDGES_HEIGHT_RATIO_PREF = "pieEdgeHeightRatio";
    public static final String EDGES_HEIGHT_PREF = "pieEdgeHeight";
    public static final String EDGES_THICKNESS_PREF = "pieEdgeThickness";

    public static final String PIE_NORMAL_COLOR_PREF = "pieTopMenuColor";
    public static final String PIE_SUB_COLOR_PREF = "pieSubMenuColor";
    public static final String PIE_SELECTED_COLOR_PREF = "pieMenuSelectedColor";
    public static final String PIE_BACKGROUND_SWITCH_PREF = "pieMenuBackgroundSwitch";

    public static final int DEFAULT_PIE_NORMAL_COLOR = 0xF02A96BC;
    public static final int DEFAULT_PIE_SUB_COLOR = 0xF01BA64A;
    public static final int DEFAULT_PIE_SELECTED_COLOR = 0xF0FF7A53;
    public static final boolean DEFAULT_PIE_BACKGROUND_SWITCH = false; //	Off

    /**
     * Name of a preferences file separate from Common.PREFS_NAME; it is read only for the
     * firstTime flag.
     */
    final String PREFS_NAME = "FirstTime";

    public static Toast toast = null;

    public PieControlTrigger(Context context) {
        super(context);
    }

    /**
     * The strip's background colour is the visible edge. onTouchEvent turns a finger-down into a
     * launch of the Quickdroid activity.
     */
    public abstract class PieTriggerView extends LinearLayout {

        PieTriggerView(Context context) {
            super(context);
        }

        PieTriggerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void updateEdgeColor(int color) {
            setBackgroundColor(color);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            Context context = getContext();
            int action = event.getActionMasked();
            boolean actionPerformed = false;

            SharedPreferences settings =  context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing flag counts as true. The toast is shown for every touch event this view
            // receives, not only for a finger-down.
            boolean firstTime = settings.getBoolean("firstTime", true);
            if(firstTime)
            {
                Toast loadingToast = Toast.makeText(context, "Loading...", Toast.LENGTH_SHORT);
                loadingToast.setGravity(Gravity.CENTER, 0, 0);
                loadingToast.show();
            }

            // Only DOWN launches the activity, so one drag starts it once.
            // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK.
            if (action == MotionEvent.ACTION_DOWN) {
                System.out.println("---->tomas on touch called");
                Common.vibrateDevice(context);
                // The raw X is a screen coordinate rather than one relative to the narrow strip,
                // so it can be compared with the screen width.
                float x = event.getRawX();

                Intent quickdroidIntent = new Intent(getContext(), Quickdroid.class);
                quickdroidIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                quickdroidIntent.setAction(Intent.ACTION_VIEW);
                // For example, with PhoneDimen.width of 1080, x 1070 sends right=true and x 5
                // sends right=false. An x of exactly 540 matches neither branch, so no activity
                // starts.
                if (x > PhoneDimen.width / 2) {

                    quickdroidIntent.putExtra("right", true);

                    context.startActivity(quickdroidIntent);

                    actionPerformed = true;
                }

                else if (x < PhoneDimen.width / 2) {
                    quickdroidIntent.putExtra("right", false);

                    context.startActivity(quickdroidIntent);
                    actionPerformed = true;
                }
            }
            // True only when an activity was started. On a finger-down this tells the framework
            // whether the rest of the gesture goes to this view.
            return actionPerformed;
        }
    }

    /**
     * Null-tolerant. The view must have been added through the WindowManager service of the same
     * context.
     */
    protected void destroyView(PieTriggerView triggerView) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (triggerView != null) {
            wm.removeView(triggerView);
        }
    }

    /**
     * TYPE_SYSTEM_ALERT draws the strip above other apps. FLAG_NOT_FOCUSABLE leaves key input with
     * the window beneath, and FLAG_NOT_TOUCH_MODAL passes touches outside the strip to windows
     * behind it. TRANSLUCENT lets the alpha in the edge colour show through.
     */
    protected WindowManager.LayoutParams getLayoutParameter(int width, int height, int gravity) {
        WindowManager.LayoutParams param = new WindowManager.LayoutParams(
                width,
                height,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DITHER,
                PixelFormat.TRANSLUCENT
        );

        param.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        param.gravity = gravity;

        return param;
    }

    @Override
    public boolean onOpen() {
        return true;
    }

    @Override
    public abstract void updateEdgesColor(int color);

    @Override
    public abstract void updateEdgesThickness(int thickness);

    /**
     * Implementations re-lay out their existing strips with the new gravity and the stored values
     * of the other settings.
     */
    public abstract void updateEdgesGravity(int gravity);

    public abstract void updateEdgesHeight(int heightRatio);

    public abstract void updateEdgesHeight();

    @Override
    public abstract void updateViews();

    @Override
    public abstract void destroyViews();

}
