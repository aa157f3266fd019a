/*
 * Runs as a single JUnit method. It seeds a record row for the given name, builds the Intent from
 * system properties and sets up PlayActivity. It then polls the notification manager and the shown
 * time until the notification is posted and the settled time has been printed. Finally it closes
 * the screen and prints the row.
 */
package com.ixdanex.burninheadset;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The app's start under Robolectric, its host here: it does the caller's part, opening PlayActivity
 * with the extras given as -Dname -Daudio -Dhour -Dminute -Dvolume (absent ones stay absent), and
 * prints what the screen shows until the notification is posted. Then it leaves by the up arrow and
 * prints the record row. It checks nothing; the plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Null when -Dname is absent; the same value names both the record row and the name extra.
        String name = System.getProperty("name");
        // The caller that lists headsets gives each one a record row.
        SQLiteDatabase db = new MyDatabaseHelper(app).getWritableDatabase();
        // Inserted only when no row has the name, so repeated runs keep a single row.
        if (DatabaseUtils.queryNumEntries(db, "record", "name=?", new String[]{name}) == 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            db.insert("record", null, cv);
        }
        Intent intent = new Intent(app, PlayActivity.class);
        for (String key : new String[]{"name", "audio"}) {
            if (System.getProperty(key) != null) {
                intent.putExtra(key, System.getProperty(key));
            }
        }
        for (String key : new String[]{"hour", "minute", "volume"}) {
            if (System.getProperty(key) != null) {
                // Integer.getInteger parses the property as an int; a non-numeric value yields
                // null, and intValue() then throws.
                intent.putExtra(key, Integer.getInteger(key).intValue());
            }
        }
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class, intent).setup();
        PlayActivity activity = controller.get();
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // A time is printed once two looks 10 ms apart agree, so that a half-updated one is not.
        String printed = "", seen = "";
        Notification notification = null;
        // The loop keeps going after the notification appears until the shown time has settled and
        // been printed, so the final count is not lost.
        while (notification == null || !seen.equals(printed)) {
            notification = shadowOf(manager).getNotification(1000);
            shadowOf(Looper.getMainLooper()).idle();
            String now = PlayActivityTest.shown(activity);
            // E.g. "00:00:59" seen on two looks in a row is printed once; a changed value waits
            // for a second matching look.
            if (now.equals(seen) && !now.equals(printed)) {
                System.out.println(printed = now);
            }
            seen = now;
            Thread.sleep(10);
        }
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        controller.pause().stop().destroy();
        // Gives the record update that follows closing time to land before the row is read.
        Thread.sleep(1000);
        try (Cursor cursor = db.query("record", null, "name=?", new String[]{name}, null, null, null)) {
            while (cursor.moveToNext()) {
                // dumpCurrentRowToString spans several lines; collapsing the whitespace prints
                // each row on one line.
                System.out.println("record: " + DatabaseUtils.dumpCurrentRowToString(cursor).replaceAll("\\s+", " "));
            }
        }
    }
}
