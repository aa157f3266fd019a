/*
 * Drives PlayActivity under Robolectric through the Intent its caller sends, and checks what the
 * screen, sound pool, music volume, notification and record table then show. Each test opens
 * activities through open, which keeps every controller in opened. After the test, or when a test
 * calls close early, close tears down whatever is still alive. The activity counts in real time,
 * so await polls a condition while idling the main looper, which runs what the activity has posted
 * to it. The record table is read back through a fresh MyDatabaseHelper on the same database the
 * activity writes.
 */
package com.ixdanex.burninheadset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test opened, in order; close walks it so none outlives its test.
     */
    private final List<ActivityController<PlayActivity>> opened = new ArrayList<>();

    /** The Intent the caller opens the player with, the volume extra left out. */
    private Intent intent(String name, String audio, int hour, int minute) {
        return new Intent(app, PlayActivity.class).putExtra("name", name)
                .putExtra("audio", audio).putExtra("hour", hour).putExtra("minute", minute);
    }

    private PlayActivity open(Intent intent) {
        // setup() runs create, start and resume, so the returned activity is live and counting.
        opened.add(Robolectric.buildActivity(PlayActivity.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private PlayActivity open(String name, String audio, int hour, int minute) {
        return open(intent(name, audio, hour, minute));
    }

    @After
    public void close() {
        for (ActivityController<PlayActivity> controller : opened) {
            // A test that calls close() itself leaves destroyed controllers here; skipping them
            // keeps the second close run by JUnit from destroying them again.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most three seconds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each pass. A failing pass asserts that the deadline has
        // not passed, idles the main looper so posted screen updates run, then sleeps 10 ms so the
        // real-time count can move on.
        for (long end = System.currentTimeMillis() + 3000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Package-private so Start can print the same text; joins the hour, minute and second views
     * with colons, e.g. "00:00:59".
     */
    static String shown(PlayActivity activity) {
        return ((TextView) activity.findViewById(R.id.hour)).getText() + ":"
                + ((TextView) activity.findViewById(R.id.minute)).getText() + ":"
                + ((TextView) activity.findViewById(R.id.second)).getText();
    }

    private static void awaitShown(PlayActivity activity, String time) throws InterruptedException {
        await(() -> shown(activity).equals(time));
    }

    private static ShadowSoundPool sounds(PlayActivity activity) {
        // Reads the private field soundPool by reflection, so renaming that field in PlayActivity
        // breaks these tests.
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
    }

    private static void pressBack(PlayActivity activity) {
        // A full press, down then up, as a hardware key sends it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Each record row as "name last total white pink". */
    private String record() {
        // group_concat joins the rows with ", ", so a single row gives e.g. "HD600 1 31 10 6".
        return DatabaseUtils.stringForQuery(new MyDatabaseHelper(app).getReadableDatabase(),
                "select group_concat(name||' '||last||' '||total||' '||white||' '||pink, ', ') from record", null);
    }

    @Test
    public void opensWithTitleUpArrowTimeButtonAndVolume() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        open("HD600", "white", 0, 1);
        // Without the volume extra, the music stream is set to 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        PlayActivity activity = open(intent("HD600", "white", 2, 5).putExtra("volume", 7));
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("HD600", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Before the first tick, hour and minute show as two digits and seconds as 00.
        assertEquals("02:05:00", shown(activity));
        assertEquals("暂停", ((Button) activity.findViewById(R.id.pause)).getText().toString());
        // The volume extra, 7 here, sets the music stream directly.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playsWhiteNoiseInALoopAndPinkForOtherAudio() throws InterruptedException {
        PlayActivity white = open("HD600", "white", 0, 1);
        // Opened once the first screen has warmed up, so it closes well within the one-second delay,
        // and before pink, so its delay is over once pink plays.
        PlayActivity closed = Robolectric.buildActivity(PlayActivity.class, intent("HD600", "white", 0, 1))
                .setup().pause().stop().destroy().get();
        PlayActivity pink = open("HD600", "pink", 0, 1);
        await(() -> sounds(white).wasResourcePlayed(R.raw.white) && sounds(pink).wasResourcePlayed(R.raw.pink));
        // A loop of -1 makes the sound pool repeat white noise until it is stopped.
        assertEquals(-1, sounds(white).getResourcePlaybacks(R.raw.white).get(0).loop);
        assertFalse(sounds(white).wasResourcePlayed(R.raw.pink));
        assertFalse(sounds(pink).wasResourcePlayed(R.raw.white));
        // The screen destroyed before its start never plays.
        assertFalse(sounds(closed).wasResourcePlayed(R.raw.white));
    }

    @Test
    public void countsDownSecondsFromSixtyAndRefillsMinutesFromAnHour() throws InterruptedException {
        PlayActivity minute = open("HD600", "white", 0, 1);
        PlayActivity hour = open("HD600", "white", 1, 0);
        PlayActivity hourAndHalf = open("HD600", "white", 1, 30);
        assertEquals("00:01:00", shown(minute));
        // The first tick turns one minute into 60 seconds: 0:01 shows 00:00:60, 1:00 borrows from
        // the hour to show 00:59:60, and 1:30 shows 01:29:60. The next tick counts the seconds
        // down to 59.
        awaitShown(minute, "00:00:60");
        awaitShown(hour, "00:59:60");
        awaitShown(hourAndHalf, "01:29:60");
        awaitShown(minute, "00:00:59");
        awaitShown(hour, "00:59:59");
    }

    @Test
    public void pauseFreezesTheCountUntilContinue() throws InterruptedException {
        PlayActivity activity = open("HD600", "white", 0, 1);
        Button pause = activity.findViewById(R.id.pause);
        awaitShown(activity, "00:00:60");
        pause.performClick();
        // The label switches to the continue text at once.
        assertEquals("继续", pause.getText().toString());
        // The second under way still ends, then the count stands.
        awaitShown(activity, "00:00:59");
        // More than a second with the looper idled brings no further tick while paused.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:59", shown(activity));

        pause.performClick();
        // Continuing restores the pause label, and the count moves on to 58.
        assertEquals("暂停", pause.getText().toString());
        awaitShown(activity, "00:00:58");

        // Closed while paused, its count ends too.
        pause.performClick();
        awaitShown(activity, "00:00:57");
        // Closing mid-test; the @After close then skips this destroyed controller.
        close();
        // Passes once no live thread's class name begins with PlayActivity's full name.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(PlayActivity.class.getName())));
    }

    @Test
    public void finishPostsNotificationThatBringsBackThePlayerAndZeroTimePlaysNothing() throws Exception {
        PlayActivity activity = open("HD600", "white", 0, 0);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // With zero hours and minutes the finish comes at once, posted under notification id 1000.
        await(() -> shadowOf(manager).getNotification(1000) != null);
        Notification notification = shadowOf(manager).getNotification(1000);
        assertEquals("煲耳机", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text carries the requested hours and minutes, both 0 here.
        assertEquals("本次煲机0小时0分钟", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("煲机完成", notification.tickerText.toString());
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        ComponentName player = shadowOf(notification.contentIntent).getSavedIntent().getComponent();
        assertEquals(PlayActivity.class.getName(), player.getClassName());
        // The notification reopens PlayActivity, which is declared single-top, so a player already
        // on top is reused rather than stacked again.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(player, 0).launchMode);

        Thread.sleep(500);
        // A zero time never starts the noise.
        assertFalse(sounds(activity).wasResourcePlayed(R.raw.white));
    }

    @Test
    public void upArrowLeavesAndBackLeavesWhenPressedTwiceWithinThreeSeconds() throws InterruptedException {
        PlayActivity up = open("HD600", "white", 0, 1);
        // The up arrow finishes the screen at once, with no confirmation.
        up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(up.isFinishing());

        PlayActivity back = open("HD600", "white", 0, 1);
        pressBack(back);
        // The first back press only shows the press-again toast.
        assertEquals("再次点击退出", ShadowToast.getTextOfLatestToast());
        assertFalse(back.isFinishing());
        // Waiting past the three-second window makes the next press count as a first press again.
        Thread.sleep(3500);
        pressBack(back);
        assertFalse(back.isFinishing());
        pressBack(back);
        // A second press within three seconds leaves.
        assertTrue(back.isFinishing());
    }

    @Test
    public void closingAddsMinutesBegunToTheNamedRecordOnly() throws InterruptedException {
        new MyDatabaseHelper(app).getWritableDatabase().execSQL(
                "insert into record (name, total, last, white, pink) values (?, ?, ?, ?, ?)",
                new Object[]{"HD600", 30, 9, 10, 5});
        PlayActivity named = open("HD600", "pink", 0, 1);
        // K701 has no row, and its closing must not add one.
        PlayActivity unknown = open("K701", "white", 0, 1);
        // Reaching 00:00:60 means one minute has begun on each screen.
        awaitShown(named, "00:00:60");
        awaitShown(unknown, "00:00:60");
        close();
        // One begun minute of pink noise gives total 30+1=31 and pink 5+1=6, sets last to 1 and
        // keeps white at 10; K701 gains no row.
        await(() -> record().equals("HD600 1 31 10 6"));
        // Waiting again and rechecking shows that no later write, such as a second add, changes
        // the row.
        Thread.sleep(300);
        assertEquals("HD600 1 31 10 6", record());
    }
}
