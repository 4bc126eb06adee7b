/*
 * Static helpers the tests share. They give the application and its preference file and drain the
 * main looper. startService starts the service as Android would: create, onStartCommand, then
 * register its binder so later binds reach it. strips() reads the edge strips back from the
 * shadowed window manager.
 */
package com.lansavio.home.taskarou.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.lansavio.home.taskarou.trigger.PieControlTrigger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the app's parts for the tests as Android would: the service is created, started and bound.
 */
final class TestApp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        // Common.PREFS_NAME is the file the app reads its settings from, so values written here
        // reach the code under test.
        return app().getSharedPreferences(Common.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs every task now due on the main looper, including broadcast delivery and service
        // connections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ServiceController<TasKarouService> startService() {
        Intent intent = new Intent(app(), TasKarouService.class);
        ServiceController<TasKarouService> service = Robolectric.buildService(TasKarouService.class, intent).create().startCommand(0, 1);
        // bindService calls for TasKarouService are then answered with this instance's binder
        // instead of a fresh service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), TasKarouService.class), service.get().onBind(intent));
        return service;
    }

    /** The edge strips on screen, in the order they were added. */
    static List<PieControlTrigger.PieTriggerView> strips() {
        List<PieControlTrigger.PieTriggerView> strips = new ArrayList<PieControlTrigger.PieTriggerView>();
        // Other views in the window manager, such as toasts, are skipped.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view instanceof PieControlTrigger.PieTriggerView) {
                strips.add((PieControlTrigger.PieTriggerView) view);
            }
        }
        return strips;
    }

    static WindowManager.LayoutParams params(View strip) {
        // The cast relies on each strip having been added with WindowManager.LayoutParams.
        return (WindowManager.LayoutParams) strip.getLayoutParams();
    }
}
