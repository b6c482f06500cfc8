/*
 * Shows a win popup at 80% by 65% of the screen with a transparent window background, keeps the
 * screen on, and closes itself after a 5 second countdown. onDestroy cancels the countdown.
 */
package com.pelvevik.dategame;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public class PopUpWinActivity extends AppCompatActivity {


    CountDownTimer countDownTimer;

    /**
     * Whole seconds left, as text, updated on each tick; it becomes "STOP" when the countdown
     * ends.
     */
    String secondsLeft;

    private void startTimer(int timerDuration) {

        this.countDownTimer = new CountDownTimer(timerDuration*1000, 100) {

            @Override
            public void onTick(long millis) {
                String seconds;

                // Integer division truncates, so 4300 ms gives "4".
                seconds = String.valueOf(millis/1000);

                secondsLeft = seconds;

            }

            @Override
            public void onFinish() {
                secondsLeft = "STOP";
                finish();
                MyLog.i ("Trivia", "finishing popup");

            }
        }.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_win);

        // Lifts StrictMode thread checks for the main thread.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // get screen dimensions
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // define Layout with width and height
        getWindow().setLayout((int) (width * .8),(int) (height * .65));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        //5 seconds timer
        startTimer(5);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so that onFinish does not call finish() after the activity is gone.
        countDownTimer.cancel();
    }

    /**
     * Applies the same StrictMode policy as onCreate.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }


}
