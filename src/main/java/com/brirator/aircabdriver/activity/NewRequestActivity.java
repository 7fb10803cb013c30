/*
 * Full-screen alert for an incoming request, which the driver accepts or rejects. onCreate wakes
 * and unlocks the screen, starts a looping vibration, reads queue_id, driver_id and driver_user_id
 * from the extras and registers a broadcast receiver, and onResume plays a tone. A tap disables
 * both buttons, stops the sound and vibration, and calls the matching Parse cloud function with
 * the three ids. The callback opens MainActivity and finishes whatever the result. onStop releases
 * the player, the receiver and the vibration.
 */
package com.brirator.aircabdriver.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brirator.aircabdriver.MainActivity;
import com.brirator.aircabdriver.R;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

public class NewRequestActivity extends AppCompatActivity implements View.OnClickListener {

    String queueId, driverID, driverUserId;
    MediaPlayer mediaPlayer;
    Button acceptBtn, rejectBtn;
    Vibrator vibrator;
    TextView titleView;
    /**
     * 15 000 ms, used as the wake lock timeout and as the length of decisionTimer.
     */
    final long timeToDecide = 15 * 1000;
    IntentFilter filter = new IntentFilter("com.brirator.aircabdriver.socketmessage");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and later use the activity methods, while older versions use the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        setContentView(R.layout.activity_new_request);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if(powerManager != null) {
            wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP), "New:RequestActivity");
            // A wake lock acquired with a timeout is released automatically after 15 s, so no
            // explicit release is needed.
            wakeLock.acquire(timeToDecide);
        }

        titleView = findViewById(R.id.title);
        acceptBtn = findViewById(R.id.acceptButton);
        acceptBtn.setOnClickListener(this);
        rejectBtn = findViewById(R.id.rejectButton);
        rejectBtn.setOnClickListener(this);
        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator.hasVibrator()) { // Vibrator availability checking
            // Pattern {0, 1000, 1000} means start at once, vibrate 1 s and pause 1 s. Repeat index
            // 0 loops the pattern until cancel is called.
            long[] pattern = { 0, 1000, 1000 };
            vibrator.vibrate(pattern, 0);
        }

        Bundle bundle = getIntent().getExtras();
        // A missing key falls back to "", and that value is sent as is to the cloud functions.
        queueId = bundle.getString("queue_id", "");
        driverID = bundle.getString("driver_id", "");
        driverUserId = bundle.getString("driver_user_id", "");

        // MediaPlayer.create returns a player that is already prepared, so onResume can call start
        // directly.
        mediaPlayer = MediaPlayer.create(this, R.raw.aircab_tone);
        // Matches broadcasts on the socket message action. The receiver is unregistered in onStop.
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        decisionTimer.cancel();
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                this.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(vibrator != null) {
            vibrator.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // The buttons are disabled before the call so that a second tap cannot send both accept
        // and reject. They stay disabled because every callback leaves the screen.
        lockButtons();
        switch (view.getId()) {
            case R.id.acceptButton:
                // send accept call
                acceptRequest();
                break;

            case R.id.rejectButton:
                // send reject call
                rejectRequest();
                break;
        }
        if(vibrator != null) {
            vibrator.cancel();
        }

        try {
            mediaPlayer.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rejectRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("queue_request", queueId);
        params.put("driver", driverID);
        params.put("driver_user", driverUserId);
        ParseCloud.callFunctionInBackground("driverRejectRequest", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, ParseException e) {
                // A failure or a false result only shows a toast, and the driver returns to
                // MainActivity either way.
                if(e != null || !aBoolean){
                    Toast.makeText(NewRequestActivity.this, "No se pudo rechazar la solicitud", Toast.LENGTH_LONG).show();
                }

                showMainActivity();
            }
        });
    }

    private void acceptRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("queue_request", queueId);
        params.put("driver", driverID);
        params.put("driver_user", driverUserId);
        Log.e("Error", "queue_request: " + queueId);
        Log.e("Error", "driver: " + driverID);
        Log.e("Error", "driver_user: " + driverUserId);
        ParseCloud.callFunctionInBackground("driverAcceptRequest", params, new FunctionCallback<Boolean>() {
            @Override
            public void done(Boolean aBoolean, ParseException e) {
                // Same outcome handling as rejectRequest: a toast on failure, then MainActivity in
                // every case.
                if(e != null || !aBoolean){
                    Toast.makeText(NewRequestActivity.this, "No se pudo aceptar la solicitud", Toast.LENGTH_LONG).show();
                }

                showMainActivity();
            }
        });
    }

    private void lockButtons() {
        acceptBtn.setEnabled(false);
        rejectBtn.setEnabled(false);
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish removes this screen so that Back from MainActivity does not return to the
        // request.
        finish();
    }

    // Closes this screen when the socket reports a value of 0
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A missing status counts as 1, so only an explicit 0 closes the screen.
            int value = extras.getInt("status", 1);
            if(value == 0) {
                finish();
            }
        }
    };

    /**
     * Runs for timeToDecide and ticks every second. onTick does nothing and onFinish only cancels
     * the timer. onStop cancels it as well.
     */
    private CountDownTimer decisionTimer = new CountDownTimer(timeToDecide, 1000) {

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            try {
                decisionTimer.cancel();
            } catch (Exception e) {
                Log.e("Error", "Error: " + e.toString());
            }
        }
    };

}
