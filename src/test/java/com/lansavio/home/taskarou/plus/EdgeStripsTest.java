/*
 * Each test writes preferences, starts the service through TestApp and reads the strips back as
 * window views with their layout params. The tests cover the boot receiver honouring the start
 * preference, strip size, position and colour from stored values, foreground start and self-stop,
 * relayout on a configuration change and removal on destroy. Touches are checked to start
 * Quickdroid on the touched side, vibrate, and show a loading toast until Quickdroid has run once.
 */
package com.lansavio.home.taskarou.plus;

import static com.lansavio.home.taskarou.plus.TestApp.app;
import static com.lansavio.home.taskarou.plus.TestApp.idle;
import static com.lansavio.home.taskarou.plus.TestApp.params;
import static com.lansavio.home.taskarou.plus.TestApp.prefs;
import static com.lansavio.home.taskarou.plus.TestApp.startService;
import static com.lansavio.home.taskarou.plus.TestApp.strips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.lansavio.home.quickdroid.Quickdroid;
import com.lansavio.home.taskarou.util.PhoneDimen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Boot start, the service's edge strips and a touch on a strip.
 */
@RunWith(RobolectricTestRunner.class)
public class EdgeStripsTest {

    @Before
    public void setUp() {
        // hapticFlag is a static in Common, which Robolectric does not reset between tests.
        // TasKarouSettingsTest.vibrationSettingsReachCommon turns it off, so it is set again
        // before each test here.
        Common.hapticFlag.set(true);
    }

    @Test
    public void bootStartsTheServiceOnlyWhenStartPrefIsOn() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With no start preference stored, boot starts the service, so the default lets it start.
        assertEquals(TasKarouService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        prefs().edit().putBoolean(TasKarouSettings.START_PREF, false).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void createdServiceShowsTheLeftStripWithTheStoredLook() {
        // The test expects "48" to give the LEFT|TOP gravity asserted below.
        prefs().edit().putInt("edgeColorPicker", 0xFF00FF00).putInt("pieEdgeThickness", 30)
                .putInt("pieEdgeHeightRatio", 50).putString("pieEdgeGravity", "48").commit();
        startService();

        assertEquals(1, strips().size());
        View strip = strips().get(0);
        assertEquals(30, params(strip).width);
        // The height is the ratio as a percent of screen height, with integer division. For
        // example, 50 on an 800 px high screen gives 400.
        assertEquals(50 * app().getResources().getDisplayMetrics().heightPixels / 100, params(strip).height);
        assertEquals(Gravity.LEFT | Gravity.TOP, params(strip).gravity);
        assertEquals(0xFF00FF00, ((ColorDrawable) strip.getBackground()).getColor());
        // The touch test below uses this recorded width to tell the sides apart.
        assertEquals(app().getResources().getDisplayMetrics().widthPixels, PhoneDimen.width);
    }

    @Test
    public void rightSwitchAloneShowsOnlyTheRightStrip() {
        prefs().edit().putBoolean("leftEdgeSwitch", false).putBoolean("rightEdgeSwitch", true).commit();
        startService();

        assertEquals(1, strips().size());
        // With no gravity stored, the right strip is centred vertically.
        assertEquals(Gravity.RIGHT | Gravity.CENTER, params(strips().get(0)).gravity);
    }

    @Test
    public void startCommandStopsWhenStartPrefIsOffAndGoesForegroundByFlag() {
        prefs().edit().putBoolean("foregroundFlag", true).commit();
        TasKarouService service = startService().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isStoppedBySelf());

        prefs().edit().putBoolean("startPref", false).commit();
        // A second start with a null intent and startId 2. With the start preference now off, the
        // service is expected to stop itself.
        service.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void configurationChangeRelaysTheStripsAndDestroyRemovesThem() {
        ServiceController<TasKarouService> service = startService();
        prefs().edit().putInt("pieEdgeThickness", 40).commit();
        // The relayout reads the preferences again, so the new thickness of 40 shows without a
        // restart.
        service.get().onConfigurationChanged(new Configuration());
        assertEquals(40, params(strips().get(0)).width);

        service.destroy();
        assertTrue(strips().isEmpty());
        // With the service destroyed, a "left" broadcast is expected to leave the switch
        // preference unwritten.
        app().sendBroadcast(new Intent("left"));
        idle();
        assertFalse(prefs().contains("leftEdgeSwitch"));
    }

    @Test
    public void touchStartsQuickdroidOnTheTouchedSideAndVibrates() {
        startService();
        View strip = strips().get(0);
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);

        // The default strip is on the left, yet a touch 5 px from the right edge opens the
        // right-docked Quickdroid. The side follows the touch x, not the strip.
        assertTrue(strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, PhoneDimen.width - 5)));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(Quickdroid.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("right", false));
        // The vibration uses HAPTIC_PERIOD because setUp turned haptics on.
        assertEquals(Common.HAPTIC_PERIOD, shadowOf(vibrator).getMilliseconds());

        // Dragging on along the strip starts it no more.
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, PhoneDimen.width - 6));
        // Only ACTION_DOWN starts Quickdroid; a move on the same strip starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());

        assertTrue(strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5)));
        assertFalse(shadowOf(app()).getNextStartedActivity().getBooleanExtra("right", true));

        // Exactly at the middle neither side matches.
        assertFalse(strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, PhoneDimen.width / 2)));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void touchShowsLoadingUntilQuickdroidHasListedTheApps() {
        startService();
        View strip = strips().get(0);

        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        // Quickdroid has not yet stored false under "firstTime", so the touch shows the loading
        // toast.
        assertEquals("Loading...", ShadowToast.getTextOfLatestToast());

        // Setting up the started Quickdroid stores false under "firstTime". The reset clears the
        // earlier toast so the next count starts at 0.
        Robolectric.buildActivity(Quickdroid.class, shadowOf(app()).getNextStartedActivity()).setup();
        ShadowToast.reset();
        strip.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down and event times are the same instant; y is fixed at 10 and meta state is 0.
        return MotionEvent.obtain(now, now, action, x, 10, 0);
    }
}
