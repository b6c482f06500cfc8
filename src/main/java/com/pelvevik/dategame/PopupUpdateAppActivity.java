/*
 * Shows a short popup with the text stored under "textupdate", sized to 80% of the screen width
 * and 20% of its height. It closes either when the close icon is tapped or after a 15 second
 * countdown. onDestroy cancels the countdown, so an early close through the icon also stops the
 * timer.
 */
package com.pelvevik.dategame;

import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.TextView;

public class PopupUpdateAppActivity extends AppCompatActivity {

    CountDownTimer countDownTimer;

    TextView pleaseUpdateText;

    private void startTimer(int timerDuration) {

        // Seconds are multiplied by 1000 in int arithmetic. Each tick at 100 ms computes whole
        // seconds but stores nothing, and the end of the countdown closes the popup.
        this.countDownTimer = new CountDownTimer(timerDuration*1000, 100) {

            @Override
            public void onTick(long millis) {
                String seconds;

                seconds = String.valueOf(millis/1000);

            }

            @Override
            public void onFinish() {

                finish();
                MyLog.i ("Trivia", "finishing popup");

            }
        }.start();
    }

    /**
     * Returns "" for a missing key.
     */
    public String getInfo(String key) {
        SharedPreferences prefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String data = prefs.getString(key, "");
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_update_app);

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
        getWindow().setLayout((int) (width * .8),(int) (height * .2));
        // A transparent window background lets the layout's own shapes show at the edges.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ImageView imgClose = findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing "textupdate" leaves the message blank.
        String pleaseUpdate = getInfo("textupdate");
        pleaseUpdateText = findViewById(R.id.tv_pleaseupdate);
        pleaseUpdateText.setText(pleaseUpdate);


        //15 seconds timer
        startTimer(15);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown on every path that closes the popup, including the close icon, so
        // onFinish does not run afterwards.
        countDownTimer.cancel();
    }

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     */
    public void saveInfoMainActivity(String key, String message) {
        SharedPreferences sharedPrefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, message);
        editor.apply();
    }

}
