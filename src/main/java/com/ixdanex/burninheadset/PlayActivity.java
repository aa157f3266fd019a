/*
 * Plays a looping white or pink noise sample for a length of hours and minutes taken from the
 * launching intent, and shows the time left as a countdown. A background thread counts down and
 * posts each hour, minute and second value to three handlers, which format them on the main
 * thread. The pause button and onDestroy steer that thread through the shared wait and runnable
 * flags. When the count reaches zero the sound stops and a notification is posted, and on close
 * the minutes counted are added to this name's row in the record table.
 */
package com.ixdanex.burninheadset;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends AppCompatActivity {

    private Button pause;
    private TextView hour, minute, second;
    private int audioID;
    private Intent intent;
    private SoundPool soundPool;
    /**
     * Stream id returned by play; it stays 0 until the delayed start thread runs, and is used by
     * pause, resume and both stop calls.
     */
    private int playingAudio;

    private Handler hourHandler, minuteHandler, secondHandler;
    /**
     * Minutes begun by the countdown, raised at the start of each minute, so a 1 h 30 min run that
     * ends normally reaches 90; onDestroy saves whatever value it holds by then.
     */
    private int time = 0;
    /**
     * runnable is cleared by onDestroy to end both worker threads, back marks a first back press
     * in the last three seconds, and wait freezes the countdown while paused.
     */
    private boolean runnable = true, back = false, wait = false;

    private NotificationManager manager;
    private Notification.Builder builder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        intent = getIntent();

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Sets the music stream volume to the "volume" extra, or 2 when it is absent; flag 0 shows
        // no volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intent.getIntExtra("volume", 2), 0);

        getSupportActionBar().setTitle(intent.getStringExtra("name"));
        hour = findViewById(R.id.hour);
        minute = findViewById(R.id.minute);
        second = findViewById(R.id.second);
        pause = findViewById(R.id.pause);

        manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this);
        //获取音源
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 5);
        int white = soundPool.load(this, R.raw.white, 1);
        int pink = soundPool.load(this, R.raw.pink, 1);
        // Any value other than "white" selects pink noise.
        if(intent.getCharSequenceExtra("audio").equals("white")) {
            audioID = white;
        }
        else {
            audioID = pink;
        }

        setHour(intent.getIntExtra("hour", 0));
        setMinute(intent.getIntExtra("minute", 0));
        setSecond(0);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branch is chosen by the button's current label, so the first tap pauses only
                // if the layout starts with the pause label.
                if(pause.getText().equals("暂停")) {
                    pause.setText("继续");
                    wait = true;
                    soundPool.pause(playingAudio);
                }
                else {
                    pause.setText("暂停");
                    wait = false;
                    soundPool.resume(playingAudio);
                }
            }
        });

        // Created on the main thread inside onCreate, so these handlers run setHour, setMinute and
        // setSecond there; each message carries its value boxed in obj.
        hourHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setHour((int) msg.obj);
            }
        };
        minuteHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setMinute((int) msg.obj);
            }
        };
        secondHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                setSecond((int) msg.obj);
            }
        };
        //创建倒计时线程
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                int h = intent.getIntExtra("hour", 0);
                int m = intent.getIntExtra("minute", 0);
                int s = 0;
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Message msg;
                // Trace for hour 1, minute 0: h drops to 0 and m becomes 60, hour 0 is posted and
                // h goes to -1; the minute loop then posts 59 down to 0, each followed by seconds
                // 60 down to 0, and ends with m at -1, so every loop stops after the last second.
                while (h >= 0 && runnable) {
                    if (h > 0 && m <= 0) {
                        h--;
                        // An hour is taken once the minutes are used up, and refills m to 60,
                        // so the minute extra is counted first.
                        m = 60;
                    }
                    msg = new Message();
                    msg.obj = h;
                    hourHandler.sendMessage(msg);
                    // Setting h to -1 right after posting 0 makes h == -1 the marker for the final
                    // hour, used by the end test and the outer loop condition.
                    if(h==0){
                        h--;
                    }
                    while (m >= 0 && runnable) {
                        // With hour and minute both 0, m and s both stay 0, so one second after
                        // start the end test below fires with no minute counted and no sound
                        // played.
                        if (m > 0) {
                            m--;
                            s = 60;
                            time++;
                        }
                        msg = new Message();
                        msg.obj = m;
                        minuteHandler.sendMessage(msg);
                        if(m==0) {
                            m--;
                        }

                        while (s >= 0 && runnable) {
                            msg = new Message();
                            msg.obj = s;
                            secondHandler.sendMessage(msg);

                            // True exactly once, when second 0 of the last minute has been posted;
                            // the stop and notify run on this worker thread.
                            if(h==-1 && m==-1 && s==0) {
                                soundPool.stop(playingAudio);
                                Intent notifyIntent = new Intent(PlayActivity.this,PlayActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        PlayActivity.this, 0, notifyIntent, 0);
                                builder.setContentIntent(pendingIntent);
                                builder.setContentTitle("煲耳机");
                                builder.setContentText("本次煲机"+intent.getIntExtra("hour", 0)+"小时"+intent.getIntExtra("minute", 0)+"分钟");
                                builder.setTicker("煲机完成");
                                builder.setDefaults(Notification.DEFAULT_ALL);
                                Notification notification = builder.build();
                                // Assigning replaces the flag set, so the notification is
                                // dismissed when tapped; the fixed id 1000 makes a later run
                                // replace an earlier notice.
                                notification.flags = Notification.FLAG_AUTO_CANCEL;
                                manager.notify(1000,notification);
                            }
                            try {
                                // Pause freezes the countdown by polling the flag every 10 ms,
                                // until resume or onDestroy. After either, the current second
                                // still sleeps a full second.
                                while (wait && runnable) {
                                    sleep(10);
                                }
                                sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            s--;
                        }
                    }
                }
            }
        };
        thread.start();

        // Starts after the same one-second delay as the countdown, unless the screen has closed
        // by then. Loop -1 repeats the sample until it is stopped, and nothing plays when hour
        // and minute are both 0.
        Thread playTimer = new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (runnable && (intent.getIntExtra("hour", 0) > 0 || intent.getIntExtra("minute", 0) > 0))
                    playingAudio = soundPool.play(audioID, 1, 1, 0, -1, 1);
            }
        };
        playTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving runs on its own thread so the database work stays off the main thread; it reads
        // time when it runs.
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                Bundle bundle = new Bundle();
                bundle.putString("audio", intent.getStringExtra("audio"));
                bundle.putInt("time", time);
                saveData(bundle);
            }
        };
        thread.start();
        soundPool.stop(playingAudio);
        soundPool.release();
        // Clearing runnable ends the countdown loops at their next check and keeps the start
        // thread from playing if it has not run yet.
        runnable = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within three seconds: the first shows a toast, sets back and
        // returns false; a second press while back is set goes to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK) {
            if(back) {
                return super.onKeyDown(keyCode, event);
            }
            Toast.makeText(this,"再次点击退出", Toast.LENGTH_SHORT ).show();
            back = true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    back = false;
                    timer.cancel();
                }
            },3000);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For the row whose name matches the "name" extra, sets last to this run's minutes and adds
     * them to total and to the column named by the audio kind. Example: total 120, white 30 and a
     * 45 minute run give last 45, total 165, white 75.
     */
    private void saveData(Bundle bundle) {
        String name = intent.getStringExtra("name");
        int time = bundle.getInt("time");
        String audio = bundle.getString("audio");
        int recordTime = 0, audioTime = 0;

        MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("record", new String[]{"total", audio}, "name=?", new String[]{name}, null, null, null);
        // With several matching rows the last one read wins; with none, both sums start from 0 and
        // the updates change no rows.
        while (cursor.moveToNext()) {
            recordTime = cursor.getInt(cursor.getColumnIndex("total"));
            audioTime = cursor.getInt(cursor.getColumnIndex(audio));
        }
        cursor.close();

        ContentValues cv = new ContentValues();
        cv.put("last", time);
        db.update("record", cv, "name=?", new String[]{name});
        cv = new ContentValues();
        cv.put("total", recordTime + time);
        db.update("record", cv, "name=?", new String[]{name});
        cv = new ContentValues();
        cv.put(audio, audioTime + time);
        db.update("record", cv, "name=?", new String[]{name});
        db.close();
    }

    /**
     * Pads to two digits, so 7 shows as 07 and 12 as 12; setMinute and setSecond do the same for
     * their fields.
     */
    private void setHour(int i) {
        if(i>9) {
            hour.setText(i+"");
        }
        else {
            hour.setText("0"+i);
        }
    }
    private void setMinute(int i) {
        if(i>9) {
            minute.setText(i+"");
        }
        else {
            minute.setText("0"+i);
        }
    }
    private void setSecond(int i) {
        if(i>9) {
            second.setText(i+"");
        }
        else {
            second.setText("0"+i);
        }
    }
}
