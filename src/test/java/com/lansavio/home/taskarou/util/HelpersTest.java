/*
 * Runs three helpers under Robolectric on the application context: migrating an old absolute edge
 * height preference into a percentage of the display, a first-run flag, and a handler that runs
 * work on the main thread until destroyed. Each test sets up its own inputs and checks the results
 * directly. The handler test idles the Robolectric loopers by hand, so queued messages run at
 * fixed points in the test.
 */
package com.lansavio.home.taskarou.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lansavio.home.taskarou.plus.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The helpers that other code calls.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oldAbsoluteEdgeHeightBecomesAPercentageOfTheDisplay() {
        int displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        SharedPreferences prefs = context.getSharedPreferences(Common.PREFS_NAME, 0);
        // With a display 800 pixels high, this stores 400, which the getter should turn into a
        // ratio of 50.
        prefs.edit().putInt("pieEdgeHeight", displayHeight / 2).commit();

        assertEquals(50, Common.getEdgesHeightRatioPrefValue(context));
        // Besides returning the ratio, the getter is expected to drop the old key and save the
        // ratio under the new key.
        assertFalse(prefs.contains("pieEdgeHeight"));
        assertEquals(50, prefs.getInt("pieEdgeHeightRatio", 0));

        // Putting the old key back makes the getter migrate again even though a ratio is already
        // stored; twice the display height is expected to come back as 100, not 200.
        prefs.edit().putInt("pieEdgeHeight", displayHeight * 2).commit();
        assertEquals(100, Common.getEdgesHeightRatioPrefValue(context));
    }

    @Test
    public void isFirstAnswersTrueOnlyOnTheFirstCall() {
        // The first call must record that it has run, so a second call on the same context gives
        // false.
        assertTrue(MyPreferences.isFirst(context));
        assertFalse(MyPreferences.isFirst(context));
    }

    @Test
    public void bgHandlerRunsActionsOnTheUiThreadUntilDestroyed() {
        HandlerThread thread = new HandlerThread("bg");
        thread.start();
        final List<Looper> ranOn = new ArrayList<Looper>();
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                ranOn.add(Looper.myLooper());
            }
        };
        // The handler's looper belongs to the background thread, so handleMessage runs off the
        // main thread, and executeOnUiThread has to pass the action across.
        BgHandler<Activity> handler = new BgHandler<Activity>(Robolectric.buildActivity(Activity.class).setup().get(), thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                executeOnUiThread(action);
            }
        };

        handler.sendEmptyMessage(0);
        // The background looper must be idled first: it delivers the message, which queues the
        // action on the main looper that is idled next.
        shadowOf(thread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ranOn.size());
        assertSame(Looper.getMainLooper(), ranOn.get(0));

        handler.destroy();
        // Calling handleMessage directly after destroy still reaches executeOnUiThread, and the
        // next check expects the action not to run.
        handler.handleMessage(new Message());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ranOn.size());
    }
}
