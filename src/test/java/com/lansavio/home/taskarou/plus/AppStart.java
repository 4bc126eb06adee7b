/*
 * Sends the boot broadcast and runs the looper so the receiver can start the service. It then
 * builds that service from the recorded start intent and registers its binder, all before the
 * settings screen is set up, so its bind reaches this service. The screen's preference tree is
 * printed and its window drawn into a bitmap. Each edge strip is painted over it in the rectangle
 * its size and gravity give, and the bitmap is saved as a PNG.
 */
package com.lansavio.home.taskarou.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, in Robolectric as its host: the boot broadcast reaches BootLauncher, the service
 * it starts is created and started, and the launcher activity opens bound to it. Prints the
 * settings and the strips on screen, and writes target/screenshot.png.
 * Run it with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Broadcast delivery waits on the main looper. Without idle(), no service start would be
        // recorded yet.
        TestApp.idle();

        // Robolectric only records the startService intent. The service itself is built from it on
        // the next line with create, then onStartCommand (flags 0, startId 1).
        Intent serviceIntent = shadowOf(app).getNextStartedService();
        TasKarouService service = Robolectric.buildService(TasKarouService.class, serviceIntent).create().startCommand(0, 1).get();
        // From here on, bindService for this component is answered with the service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TasKarouService.class), service.onBind(serviceIntent));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is built as TasKarouSettings. The launch intent only supplies its action
        // and categories.
        TasKarouSettings settings = Robolectric.buildActivity(TasKarouSettings.class, launch).setup().get();
        TestApp.idle();

        System.out.println("Settings:");
        printPreferences(settings.getPreferenceScreen(), "  ");

        View decor = settings.getWindow().getDecorView();
        // Needs the layout done by setup(), since createBitmap rejects a zero width or height.
        Bitmap screenshot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screenshot);
        decor.draw(canvas);

        System.out.println("Strips on screen:");
        int strips = 0;
        for (View view : TestApp.strips()) {
            WindowManager.LayoutParams lp = TestApp.params(view);
            Paint paint = new Paint();
            paint.setColor(((ColorDrawable) view.getBackground()).getColor());
            Rect bounds = new Rect();
            // Places a box of the strip's width and height inside the decor rectangle according to
            // its gravity. For example, LEFT|TOP with width 30 and height h gives (0,0)-(30,h).
            Gravity.apply(lp.gravity, lp.width, lp.height, new Rect(0, 0, decor.getWidth(), decor.getHeight()), bounds);
            canvas.drawRect(bounds, paint);
            // Only the horizontal bits are compared, so RIGHT|CENTER still counts as right.
            boolean right = (lp.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
            System.out.println(String.format("  %s strip: %d x %d px at %s, colour #%08X",
                    right ? "right" : "left", lp.width, lp.height, bounds.toShortString(), paint.getColor()));
            strips++;
        }

        File png = new File("target/screenshot.png");
        // try-with-resources closes the stream before png.length() is read below.
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // With stored defaults, exactly one strip is expected.
        assertEquals(1, strips);
        assertTrue(png.length() > 0);
    }

    private static void printPreferences(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            // Checkboxes show isChecked and lists show the entry label. Other preferences show the
            // raw stored value, which is null when nothing has been stored and is then printed as
            // "(default)".
            Object value = pref instanceof CheckBoxPreference ? ((CheckBoxPreference) pref).isChecked()
                    : pref instanceof ListPreference ? ((ListPreference) pref).getEntry()
                    : pref.getSharedPreferences().getAll().get(pref.getKey());
            value = value == null ? "(default)" : value;
            System.out.println(indent + pref.getTitle() + (pref instanceof PreferenceGroup ? ":" : " = " + value));
            if (pref instanceof PreferenceGroup) {
                // Categories and nested screens are walked recursively, each level indented two
                // more spaces.
                printPreferences((PreferenceGroup) pref, indent + "  ");
            }
        }
    }
}
