/*
 * Shows the splash layout and, after a one-shot Timer delay of 6000 ms, finishes itself and starts
 * the IslandsAR activity.
 */
package com.melnerex.islandsar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class MySplashScreen extends Activity {

    private Timer splashTimer;
    private boolean timerStarted = false;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_splash);

        // Initialize a new TimerTask
        TimerTask splashTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the main thread.
                finish();
                Intent wnIntent = new Intent(MySplashScreen.this, IslandsAR.class);
                startActivity(wnIntent);
            }
        };

        splashTimer = new Timer();
        splashTimer.schedule(splashTask, 6000);

        timerStarted = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending launch if the splash is destroyed before the delay ends.
        if (timerStarted) splashTimer.cancel();
        splashTimer.purge();
    }

}
