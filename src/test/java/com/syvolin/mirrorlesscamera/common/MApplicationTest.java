/*
 * Checks that starting the app leaves its singleton, its preference helper and Fresco ready, then
 * opens the app's SQLite database read-only and asserts that five expected tables exist. It does
 * this by collecting every table name listed in sqlite_master.
 */
package com.syvolin.mirrorlesscamera.common;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.syvolin.mirrorlesscamera.AppTest;
import com.syvolin.mirrorlesscamera.db.CameraDataCache;
import com.syvolin.util.PreferenceHelper;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MApplicationTest extends AppTest {
    @Test
    public void applicationStartsWithItsDatabaseAndManagers() {
        MApplication app = MApplication.getInstance();
        assertNotNull(app);
        assertNotNull(PreferenceHelper.getInstance());
        assertTrue(Fresco.hasBeenInitialized());
        // The result is unused: the test only needs this call to finish without throwing.
        CameraDataCache.getActiveSplashes();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mirrorless_data.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Set<String> tables = new HashSet<>();
        // Binding "table" leaves out indexes, views and triggers, and try-with-resources closes
        // the cursor even when a read fails.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = ?", new String[]{"table"})) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        for (String table : new String[]{"master_learn_detail_item", "master_learn_detail", "front_page_list",
                "splash_list", "lens_firmware_list"}) {
            // The message includes every table that was found, so a failure shows what the
            // database actually holds.
            assertTrue(table + " missing from " + tables, tables.contains(table));
        }
    }
}
