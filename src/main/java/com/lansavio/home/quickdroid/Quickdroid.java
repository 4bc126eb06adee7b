/*
 * Lists every activity that has a launcher entry, sorted by display name, and starts the one
 * tapped. The "right" extra picks the right-docked layout. Once the list is built, onCreate stores
 * false under "firstTime". The static methods post, refresh and cancel one ongoing notification
 * under a single id. Its left and right buttons send "left" and "right" broadcasts, its settings
 * button opens TasKarouSettings, and tapping its body opens this activity again.
 */
package com.lansavio.home.quickdroid;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.lansavio.home.taskarou.plus.Common;
import com.lansavio.home.taskarou.plus.R;
import com.lansavio.home.taskarou.plus.TasKarouSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Quick launcher opened from an edge strip: lists the launchable apps, docked on the touched side.
 * Also owns the ongoing quick-launch notification.
 */
public class Quickdroid extends Activity {
    /**
     * Both notify and cancel use this id. A second activateQuickLaunch therefore replaces the
     * posted notification instead of adding another, and deactivateQuickLaunch removes it.
     */
    private static final int QUICK_LAUNCH_NOTIFICATION_ID = 778;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra counts as false, which gives the left layout. Both layouts must hold
        // appsDrawer and settings, because onCreate looks up both views whichever layout it loads.
        setContentView(getIntent().getBooleanExtra("right", false) ? R.layout.quickdroid_right : R.layout.quickdroid);

        final PackageManager pm = getPackageManager();
        final Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // One ResolveInfo comes back per launcher activity, so an app with two launcher activities
        // gets two rows.
        final List<ResolveInfo> apps = pm.queryIntentActivities(launchable, 0);
        // The sort runs in place before the labels are built, so index i in labels and in apps
        // names the same entry. For example, installed Zeta, Alpha and this app's own TasKarou
        // come out as Alpha, TasKarou, Zeta.
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        final List<CharSequence> labels = new ArrayList<CharSequence>();
        for (ResolveInfo app : apps) {
            labels.add(app.loadLabel(pm));
        }

        ListView appsDrawer = findViewById(R.id.appsDrawer);
        appsDrawer.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
        appsDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter, which was built from labels in the same order as
                // apps. That makes it a valid index into apps.
                ActivityInfo info = apps.get(position).activityInfo;
                Common.launchExternalActivity(Quickdroid.this, new ComponentName(info.packageName, info.name));
                // The list closes once the chosen activity has been started. The settings button
                // below does the same.
                finish();
            }
        });

        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.launchTasKarouSetting(Quickdroid.this);
                finish();
            }
        });

        // The apps are loaded: the strips stop showing their "Loading..." toast.
        getSharedPreferences("FirstTime", MODE_PRIVATE).edit().putBoolean("firstTime", false).commit();
    }

    /**
     * Posts or refreshes the ongoing notification whose buttons toggle the left and right strips.
     */
    public static void activateQuickLaunch(Context context) {
        // The button images follow the switch values as stored when this method runs. A later
        // switch change shows on the notification only when this method is called again.
        SharedPreferences prefs = context.getSharedPreferences(Common.PREFS_NAME, Common.PREFS_PERMS);
        boolean leftOn = prefs.getBoolean(TasKarouSettings.LEFT_EDGE_SWITCH_PREF, TasKarouSettings.LEFT_EDGE_SWITCH_DEFAULT);
        boolean rightOn = prefs.getBoolean(TasKarouSettings.RIGHT_EDGE_SWITCH_PREF, TasKarouSettings.RIGHT_EDGE_SWITCH_DEFAULT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification);
        views.setInt(R.id.left, "setBackgroundResource", leftOn ? R.drawable.left_on : R.drawable.left_off);
        views.setInt(R.id.right, "setBackgroundResource", rightOn ? R.drawable.right_on : R.drawable.right_off);
        // Request codes 0 and 1, together with the distinct actions, keep the two broadcast
        // PendingIntents apart. The activity PendingIntents below reuse codes 0 and 1 without
        // clashing, because broadcast and activity PendingIntents are kept separate.
        views.setOnClickPendingIntent(R.id.left, PendingIntent.getBroadcast(context, 0, new Intent("left"), 0));
        views.setOnClickPendingIntent(R.id.right, PendingIntent.getBroadcast(context, 1, new Intent("right"), 0));
        views.setOnClickPendingIntent(R.id.settings, PendingIntent.getActivity(context, 0,
                new Intent(context, TasKarouSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));

        // Ongoing, so the user cannot swipe it away; only the cancel in deactivateQuickLaunch
        // removes it.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.taskarou_small_icon)
                .setContent(views)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 1,
                        new Intent(context, Quickdroid.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
                .getNotification();
        getNotificationManager(context).notify(QUICK_LAUNCH_NOTIFICATION_ID, notification);
    }

    public static void deactivateQuickLaunch(Context context) {
        getNotificationManager(context).cancel(QUICK_LAUNCH_NOTIFICATION_ID);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
