/*
 * Quickdroid is built directly with a "right" extra and fake launcher apps to check row order,
 * docked side, the first-time flag, and that a tap starts its target and closes the list. The
 * notification tests inflate the posted RemoteViews into fresh views each time they look. Images
 * and clicks are therefore read from the latest posted notification, and a click's broadcast takes
 * effect after idle. The last test sends "left" from another installed package's context and
 * expects no change.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lansavio.home.quickdroid.Quickdroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The quick launcher and the quick-launch notification.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {

    @Test
    public void quickdroidListsLaunchableAppsSortedAndLaunchesTheTappedOne() {
        // Installed out of order so the list has to sort them.
        installLauncherActivity("org.example.zeta", "Zeta");
        installLauncherActivity("org.example.alpha", "Alpha");
        Activity quickdroid = Robolectric.buildActivity(Quickdroid.class, new Intent().putExtra("right", false)).setup().get();

        ListView appsDrawer = (ListView) quickdroid.findViewById(R.id.appsDrawer);
        assertEquals("Alpha", appsDrawer.getItemAtPosition(0).toString());
        // This app's own launcher entry sorts between the two fakes.
        assertEquals("TasKarou", appsDrawer.getItemAtPosition(1).toString());
        assertEquals("Zeta", appsDrawer.getItemAtPosition(2).toString());
        // The drawer's parent gravity shows which layout the "right" extra selected.
        assertEquals(Gravity.LEFT, ((LinearLayout) appsDrawer.getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertFalse(app().getSharedPreferences("FirstTime", 0).getBoolean("firstTime", true));

        // Row 0 is Alpha, so its Main activity must be the one started.
        appsDrawer.performItemClick(null, 0, 0);
        assertEquals(new ComponentName("org.example.alpha", "org.example.alpha.Main"), shadowOf(app()).getNextStartedActivity().getComponent());
        assertTrue(quickdroid.isFinishing());
    }

    @Test
    public void quickdroidOnTheRightOpensTheSettings() {
        Activity quickdroid = Robolectric.buildActivity(Quickdroid.class, new Intent().putExtra("right", true)).setup().get();
        View settings = quickdroid.findViewById(R.id.settings);
        assertEquals(Gravity.RIGHT, ((LinearLayout) settings.getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        settings.performClick();
        assertEquals(TasKarouSettings.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(quickdroid.isFinishing());
    }

    @Test
    public void notificationButtonsToggleTheStripsAndFollowThem() {
        startService();
        Quickdroid.activateQuickLaunch(app());
        // With stored defaults, only the left strip shows, and the right button image is off.
        assertEquals(1, strips().size());
        assertEquals(Quickdroid.class.getName(), shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(R.drawable.left_on, background(R.id.left));
        assertEquals(R.drawable.right_off, background(R.id.right));

        // The left button turns off the left switch, removes its strip and refreshes the button
        // image.
        click(R.id.left);
        assertTrue(strips().isEmpty());
        assertFalse(prefs().getBoolean("leftEdgeSwitch", true));
        assertEquals(R.drawable.left_off, background(R.id.left));

        click(R.id.right);
        // Turning on the right switch with the left one off leaves one strip, docked right.
        assertEquals(Gravity.RIGHT, params(strips().get(0)).gravity & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.right_on, background(R.id.right));

        click(R.id.settings);
        assertEquals(TasKarouSettings.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        Quickdroid.deactivateQuickLaunch(app());
        // deactivateQuickLaunch leaves no notification posted.
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void otherAppsCannotToggleTheStrips() throws Exception {
        startService();
        PackageInfo other = new PackageInfo();
        other.packageName = "org.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        // Registers the package so createPackageContext below can find it.
        shadowOf(app().getPackageManager()).installPackage(other);

        // The broadcast goes out from the other package's context. The strips and the switch
        // preference are expected to stay as they were.
        app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent("left"));
        idle();
        assertEquals(1, strips().size());
        assertFalse(prefs().contains("leftEdgeSwitch"));
    }

    /** The posted notification's buttons, as the status bar shows them. */
    private static View shown() {
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // Expecting exactly one notification also checks that each refresh replaced the earlier
        // one. apply inflates the remote layout into new views under a throwaway FrameLayout.
        return posted.get(0).contentView.apply(app(), new FrameLayout(app()));
    }

    private static int background(int button) {
        // Returns the drawable's resource id, which the tests compare with R.drawable ids.
        return shadowOf(shown().findViewById(button).getBackground()).getCreatedFromResId();
    }

    private static void click(int button) {
        // The click fires the button's PendingIntent; idle delivers the resulting broadcast or
        // activity start.
        shown().findViewById(button).performClick();
        idle();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void installLauncherActivity(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        PackageManager pm = app().getPackageManager();
        // The label set here is what loadLabel returns for the row in Quickdroid.
        shadowOf(pm).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN plus LAUNCHER filter makes Quickdroid's activity query find this component.
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }
}
