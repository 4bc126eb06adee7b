/*
 * Opens the search engines database through DatabaseHelper under Robolectric and checks what
 * creation and upgrade leave behind. A fresh open under a French default locale should seed four
 * engines, the last being a French Wikipedia entry. It should also store selected provider 1 and
 * write an icon file for each engine id. A database marked as version 4 should be upgraded to
 * version 5 when it is opened again, with the deleted icons written once more.
 */
package com.lansavio.opensearch.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

/**
 * The search engines database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    /**
     * Locale.setDefault changes the whole JVM, so the saved locale is put back after each test to
     * keep later tests unaffected.
     */
    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void openingCreatesTheEnginesInTheLocaleLanguageWithTheirIcons() {
        Locale.setDefault(Locale.FRENCH);
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

        Cursor c = db.rawQuery("SELECT shortName, searchUrl FROM engines ORDER BY _id", null);
        assertEquals(4, c.getCount());
        // Position 3 is the fourth row in _id order, the Wikipedia engine, whose name and URL
        // carry the locale's language code "fr".
        c.moveToPosition(3);
        assertEquals("Wikipedia (fr)", c.getString(0));
        assertEquals("http://fr.m.wikipedia.org/wiki?search=%s", c.getString(1));
        c.close();
        // The default of 0 means a result of 1 can only come from the helper having written the
        // preference.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("selectedProvider", 0));
        for (int id = 1; id <= 4; id++) {
            assertTrue(icon(id).length() > 0);
        }
    }

    @Test
    public void upgradingFromVersionFourRebuildsTheIcons() {
        DatabaseHelper helper = new DatabaseHelper(context);
        // Lowering the stored version to 4 and closing makes the next helper see an older schema
        // and upgrade it to 5.
        helper.getWritableDatabase().setVersion(4);
        helper.close();
        for (int id = 1; id <= 4; id++) {
            // Each delete must succeed, which also shows that the first open created the icon.
            assertTrue(icon(id).delete());
        }

        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        assertEquals(5, db.getVersion());
        for (int id = 1; id <= 4; id++) {
            assertTrue(icon(id).exists());
        }
    }

    /**
     * Icon files sit in the app's private files directory, named "combined_icon_" followed by the
     * engine id.
     */
    private File icon(int id) {
        return context.getFileStreamPath("combined_icon_" + id);
    }
}
