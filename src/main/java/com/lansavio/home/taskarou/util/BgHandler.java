package com.lansavio.home.taskarou.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * General abstract class for a background handler.
 * This helps on the design side, by clearly separate what should run on the UI
 * thread and what shouldn't.
 *
 */
public abstract class BgHandler<T extends Activity> extends Handler {
    private static final String TAG = "TasKarou." + BgHandler.class.getSimpleName();

    /**
     * Held weakly so a queued message does not keep a finished activity alive; getActivity() may
     * therefore return null.
     */
    private final WeakReference<T> mActivityReference;

    public BgHandler(T activity, Looper looper) {
        super(looper);
        mActivityReference = new WeakReference<T>(activity);
    }

    /**
     * Drops pending messages, then quits the looper, so this handler's thread stops; afterwards
     * getActivity() always returns null.
     */
    public void destroy() {
        removeCallbacksAndMessages(null);
        getLooper().quit();
        mActivityReference.clear();
    }

    protected T getActivity() {
        return mActivityReference.get();
    }

    /**
     * If the activity is gone, the action is dropped and only logged.
     */
    protected void executeOnUiThread(Runnable action) {
        T activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Unable to retrieve a valid reference to parent activity.");
        } else {
            activity.runOnUiThread(action);
        }
    }

    @Override
    abstract public void handleMessage(Message msg);
}
