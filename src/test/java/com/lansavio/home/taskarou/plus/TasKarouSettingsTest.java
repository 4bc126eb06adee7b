/*
 * Before each test the service is started with thickness 20, then TasKarouSettings is set up and
 * the looper drained so its service connection arrives. Preferences change only by tapping rows in
 * the settings list and pressing dialog buttons, as a user would. Results are read from the
 * strips, SharedPreferences, Common's statics and the shadowed service and notification manager.
 * The tests cover the edge switches, seek bars, gravity list, vibration, foreground flag and start
 * preference, the colour dialog live, on cancel and after recreation, and unbinding when the
 * screen stops before connecting.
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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen, bound to the running service, and the edge colour dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TasKarouSettingsTest {
    /**
     * The running service the screen binds to, used for foreground checks.
     */
    private TasKarouService service;
    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<TasKarouSettings> controller;
    private TasKarouSettings settings;

    @Before
    public void open() {
        // A known starting thickness makes the seek bar's opening progress predictable.
        prefs().edit().putInt("pieEdgeThickness", 20).commit();
        service = startService().get();
        controller = Robolectric.buildActivity(TasKarouSettings.class).setup();
        settings = controller.get();
        idle();
    }

    @Test
    public void edgeSwitchesAddAndRemoveStrips() {
        // By default left is on and right is off. Enabling right gives two strips, and then
        // turning left off leaves only the right one.
        click("rightEdgeSwitch");
        assertEquals(2, strips().size());
        assertTrue(prefs().getBoolean("rightEdgeSwitch", false));

        click("leftEdgeSwitch");
        assertEquals(1, strips().size());
        assertEquals(Gravity.RIGHT, params(strips().get(0)).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void seekBarOpensAtTheStoredValueAndOnlyOkReachesTheStrips() {
        SeekBar thickness = openSeekBar("pieEdgeThickness");
        // The thickness bar spans 5 to 60. The maximum progress is therefore 55, and the stored 20
        // opens at progress 15.
        assertEquals(60 - 5, thickness.getMax());
        assertEquals(20 - 5, thickness.getProgress());
        // Progress 55 plus min 5 stores 60 on OK, and the strip width follows.
        thickness.setProgress(thickness.getMax());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(60, params(strips().get(0)).width);
        assertEquals(60, prefs().getInt("pieEdgeThickness", 0));

        openSeekBar("pieEdgeThickness").setProgress(0);
        // Cancel leaves both the stored value and the strip at 60.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(60, params(strips().get(0)).width);
        assertEquals(60, prefs().getInt("pieEdgeThickness", 0));

        // Progress 45 plus min 5 stores a 50 percent height ratio.
        openSeekBar("pieEdgeHeightRatio").setProgress(50 - 5);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(50 * app().getResources().getDisplayMetrics().heightPixels / 100, params(strips().get(0)).height);
    }

    @Test
    public void gravityListMovesTheStrips() {
        click("pieEdgeGravity");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(Gravity.LEFT | Gravity.TOP, params(strips().get(0)).gravity);
        assertEquals("48", prefs().getString("pieEdgeGravity", null));
    }

    @Test
    public void vibrationSettingsReachCommon() {
        click("vibrateFlag");
        // Haptics start on, so one tap turns Common.hapticFlag off.
        assertFalse(Common.hapticFlag.get());

        SeekBar period = openSeekBar("vibratePeriod");
        // The period bar opens at HAPTIC_PERIOD less its minimum of 5. Pushing it to the maximum
        // stores 100.
        assertEquals(Common.HAPTIC_PERIOD - 5, period.getProgress());
        period.setProgress(period.getMax());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(100, Common.hapticPeriod.get());
    }

    @Test
    public void foregroundFlagReachesTheService() {
        click("foregroundFlag");
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // A second tap turns the foreground state off again.
        click("foregroundFlag");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void startPrefStopsAndStartsTheServiceAndTheNotification() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted while the service runs. The started-service list is cleared
        // so the later check sees only the restart.
        assertEquals(1, shadowOf(nm).size());
        shadowOf(app()).clearStartedServices();

        click("startPref");
        // Turning the start preference off stops the service, removes the notification and
        // disables the edge switch. Turning it on again reverses all three.
        assertEquals(TasKarouService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(nm).size());
        assertFalse(settings.findPreference("leftEdgeSwitch").isEnabled());

        click("startPref");
        assertEquals(TasKarouService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(nm).size());
        assertTrue(settings.findPreference("leftEdgeSwitch").isEnabled());
    }

    @Test
    public void colourPickerRecoloursLiveOkStoresAndCancelRestores() {
        click("edgeColorPicker");
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        picker.setColor(0xFF0000FF);
        // The expected colour is whatever the picker reports, not the value passed to setColor.
        // The strip takes it before OK is pressed.
        int chosen = picker.getColor();
        assertEquals(chosen, stripColour());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen, prefs().getInt("edgeColorPicker", 0));
        assertEquals(chosen, stripColour());

        click("edgeColorPicker");
        picker = (ColorPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        picker.setColor(0xFFFF0000);
        assertEquals(picker.getColor(), stripColour());
        // Cancel puts back the colour stored by the earlier OK and leaves the preference as it
        // was.
        pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(chosen, stripColour());
        assertEquals(chosen, prefs().getInt("edgeColorPicker", 0));
    }

    @Test
    public void colourDialogStoresOkAfterTheScreenIsRecreated() {
        click("edgeColorPicker");
        // The screen is recreated with the dialog open, and the latest dialog is then the
        // recreated screen's. OK there must still store the colour.
        controller.recreate();
        idle();
        ColorPicker picker = (ColorPicker) ShadowDialog.getLatestDialog().findViewById(R.id.picker);
        picker.setColor(0xFF0000FF);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(picker.getColor(), prefs().getInt("edgeColorPicker", 0));
    }

    @Test
    public void stoppingBeforeTheServiceConnectsReleasesTheBinding() {
        int unbound = shadowOf(app()).getUnboundServiceConnections().size();
        // No idle runs, so the connection never arrives. stop() is still expected to add one
        // unbound connection.
        Robolectric.buildActivity(TasKarouSettings.class).create().start().stop();
        assertEquals(unbound + 1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    private int stripColour() {
        return ((ColorDrawable) strips().get(0).getBackground()).getColor();
    }

    /** Taps the preference's row in the settings list, as a user does. */
    private void click(String key) {
        Preference pref = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the preference found by key.
            if (list.getAdapter().getItem(i) == pref) {
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // Reached only when no top-level row holds that preference.
        fail("No row for " + key);
    }

    private SeekBar openSeekBar(String key) {
        click(key);
        // The dialog's custom panel holds the view from onCreateDialogView, and the SeekBar is its
        // first child.
        return (SeekBar) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static void pressDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Drains the looper so the button's listener work and any relayout finish before
        // asserting.
        idle();
    }
}
