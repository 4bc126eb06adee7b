/*
 * Keeps up to two touch strips, one on the left and one on the right screen edge, as windows added
 * to the WindowManager. Each strip is added or removed according to a preference switch for its
 * edge. updateViews reads both switches and passes each to updateView, which adds a window only
 * when the edge has none and removes one only when it exists. setupView and updateEdgesPreferences
 * size each strip the same way: the thickness preference is its width, and its height is a
 * percentage of the display height. Its position is the edge's horizontal gravity ORed with a
 * stored gravity value. The updateEdges* overrides take one changed setting, read the rest from
 * preferences and re-lay out only the strips that exist.
 */
package com.lansavio.home.taskarou.trigger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.lansavio.home.taskarou.plus.Common;
import com.lansavio.home.taskarou.plus.TasKarouSettings;

public class HorizontalPieControlTrigger extends PieControlTrigger {

    public static final int DEFAULT_HORIZONTAL_EDGES_GRAVITY = Gravity.CENTER;
    /**
     * The value is stored as a string, so each reader parses it with Integer.valueOf and supplies
     * the default as its decimal string.
     */
    public static final String HORIZONTAL_EDGES_GRAVITY_PREF = "pieEdgeGravity";


    /**
     * Each constant carries the Gravity value that pins its strip to that side of the screen; it
     * is later ORed with the stored gravity.
     */
    public enum HorizontalTriggerEdge {
        RIGHT(Gravity.RIGHT),
        LEFT(Gravity.LEFT);

        private int horizontalGravity;

        HorizontalTriggerEdge(int horizontalGravity) {
            this.horizontalGravity = horizontalGravity;
        }

        public int getHorizontalGravity() {
            return horizontalGravity;
        }
    }

    /**
     * Null while the edge is disabled or after destroyViews. updateView, updateEdgesPreferences
     * and updateEdgesColor test these fields to see whether a window exists.
     */
    protected PieTriggerView mLeftTriggerView;
    protected PieTriggerView mRightTriggerView;

    public HorizontalPieControlTrigger(Context context) {
        super(context);
    }


    @Override
    public void destroyViews() {
        // destroyView skips null, so this is harmless when either edge is already gone. Nulling
        // the fields lets a later updateViews add the strips again.
        destroyView(mLeftTriggerView);
        mLeftTriggerView = null;

        destroyView(mRightTriggerView);
        mRightTriggerView = null;
    }

    @Override
    public void updateViews() {
        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);

        // get and set left edge
        boolean leftEdgeEnabled = prefs.getBoolean(TasKarouSettings.LEFT_EDGE_SWITCH_PREF, TasKarouSettings.LEFT_EDGE_SWITCH_DEFAULT);
        updateView(HorizontalTriggerEdge.LEFT, leftEdgeEnabled);

        // get and set right edge
        boolean rightEdgeEnabled = prefs.getBoolean(TasKarouSettings.RIGHT_EDGE_SWITCH_PREF, TasKarouSettings.RIGHT_EDGE_SWITCH_DEFAULT);
        updateView(HorizontalTriggerEdge.RIGHT, rightEdgeEnabled);


    }

    /**
     * Only the enabled-and-missing and disabled-and-present cases act. Calling this again with the
     * same value does nothing, so a strip is never added twice.
     */
    public void updateView(HorizontalTriggerEdge edge, boolean enabled) {
        switch (edge) {
            case RIGHT:
                if (enabled && mRightTriggerView == null) {
                    mRightTriggerView = setupView(HorizontalTriggerEdge.RIGHT);
                } else if (!enabled && mRightTriggerView != null) {
                    destroyView(mRightTriggerView);
                    mRightTriggerView = null;
                }
                break;

            case LEFT:
                if (enabled && mLeftTriggerView == null) {
                    mLeftTriggerView = setupView(HorizontalTriggerEdge.LEFT);
                } else if (!enabled && mLeftTriggerView != null) {
                    destroyView(mLeftTriggerView);
                    mLeftTriggerView = null;
                }
                break;
        }
    }

    private PieTriggerView setupView(final HorizontalTriggerEdge triggerEdge) {

        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        int edgeColor = prefs.getInt(EDGES_COLOR_PREF, DEFAULT_MARGIN_COLOR);
        // Parsed from the string preference described above.
        int gravity = Integer.valueOf(prefs.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(DEFAULT_HORIZONTAL_EDGES_GRAVITY)));
        int edgesThickness = prefs.getInt(EDGES_THICKNESS_PREF, DEFAULT_EDGES_THICKNESS);

        int heightRatio = Common.getEdgesHeightRatioPrefValue(mContext);
        int height =  wm.getDefaultDisplay().getHeight();
        // Integer arithmetic on a percentage: a ratio of 15 on a 1920-pixel display gives 15 *
        // 1920 / 100 = 288 pixels, with any fraction dropped.
        int edgeHeight = heightRatio * height / 100;

        PieTriggerView triggerView = new HorizontalPieTriggerView(mContext);
        triggerView.updateEdgeColor(edgeColor);

        // The width is the thickness and the height is the computed strip height. The edge gravity
        // ORed with the stored gravity decides where the window sits.
        WindowManager.LayoutParams param = getLayoutParameter(edgesThickness, edgeHeight, triggerEdge.getHorizontalGravity() | gravity);
        // The window is shown from this point on. The caller must keep the returned view in its
        // field, or updateView and destroyViews cannot remove it later.
        wm.addView(triggerView, param);

        return triggerView;
    }


    /**
     * A layout update needs thickness, height ratio and gravity together. Each override therefore
     * takes its one new value from the argument and the other two from preferences.
     */
    @Override
    public void updateEdgesThickness(int thickness) {
        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(DEFAULT_HORIZONTAL_EDGES_GRAVITY)));
        int heightRatio = prefs.getInt(EDGES_HEIGHT_RATIO_PREF, DEFAULT_EDGES_HEIGHT_RATIO);
        updateEdgesPreferences(thickness, heightRatio, gravity);
    }

    @Override
    public void updateEdgesGravity(int gravity) {
        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        int heightRatio = prefs.getInt(EDGES_HEIGHT_RATIO_PREF, DEFAULT_EDGES_HEIGHT_RATIO);
        int thickness = prefs.getInt(EDGES_THICKNESS_PREF, DEFAULT_EDGES_THICKNESS);
        updateEdgesPreferences(thickness, heightRatio, gravity);
    }

    @Override
    public void updateEdgesHeight(int heightRatio) {
        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(DEFAULT_HORIZONTAL_EDGES_GRAVITY)));
        int thickness = prefs.getInt(EDGES_THICKNESS_PREF, DEFAULT_EDGES_THICKNESS);
        updateEdgesPreferences(thickness, heightRatio, gravity);
    }

    @Override
    public void updateEdgesHeight() {
        SharedPreferences prefs = mContext.getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
        int gravity = Integer.valueOf(prefs.getString(HORIZONTAL_EDGES_GRAVITY_PREF, Integer.toString(DEFAULT_HORIZONTAL_EDGES_GRAVITY)));
        int heightRatio = prefs.getInt(EDGES_HEIGHT_RATIO_PREF, DEFAULT_EDGES_HEIGHT_RATIO);
        int thickness = prefs.getInt(EDGES_THICKNESS_PREF, DEFAULT_EDGES_THICKNESS);
        updateEdgesPreferences(thickness, heightRatio, gravity);
    }

    /**
     * The height is derived as in setupView. Only strips that already exist are re-laid out; a
     * disabled edge is not created here.
     */
    protected void updateEdgesPreferences(int thickness, int heightRatio, int gravity) {

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int edgeHeight = heightRatio * height / 100;

        if (mLeftTriggerView != null) {
            WindowManager.LayoutParams param = getLayoutParameter(thickness, edgeHeight, HorizontalTriggerEdge.LEFT.getHorizontalGravity() | gravity);
            wm.updateViewLayout(mLeftTriggerView, param);
        }

        if (mRightTriggerView != null) {
            WindowManager.LayoutParams param = getLayoutParameter(thickness, edgeHeight, HorizontalTriggerEdge.RIGHT.getHorizontalGravity() | gravity);
            wm.updateViewLayout(mRightTriggerView, param);
        }
    }

    /**
     * The colour is applied straight to the existing views; nothing is written to preferences
     * here.
     */
    @Override
    public void updateEdgesColor(int color) {
        if (mLeftTriggerView != null)
            mLeftTriggerView.updateEdgeColor(color);
        if (mRightTriggerView != null)
            mRightTriggerView.updateEdgeColor(color);
    }

    /**
     * Adds no behaviour of its own: the touch handling and colour come from PieTriggerView.
     */
    public class HorizontalPieTriggerView extends PieTriggerView {

        HorizontalPieTriggerView(Context context) {
            super(context);
        }

        HorizontalPieTriggerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

    }
}
