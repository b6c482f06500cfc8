/*
 * Shows one timed three-choice trivia question in a floating window and records the player's pick.
 * The question, the answers, the correct answer and the "canContinue" flag are read from a shared
 * preferences file. A click stores "1", "2" or "3" under "userAnswer" and sends a local "sendpoll"
 * broadcast. A countdown with audio runs from onCreate; when it ends, TimesUP shows a result
 * banner and a second timer closes the activity. A local "finish_popup" broadcast can also close
 * it after the stored "delay" seconds, and onDestroy cancels whichever of these is still pending.
 */
package com.pelvevik.dategame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopUp extends Activity {
    private String question;
    private String ansA;
    private String ansB;
    private String ansC;
    private String quizAns;
    private String quizID;
    private String canContinue;
    /**
     * Holds "1", "2" or "3" for the chosen button, or "" while nothing is picked; every change is
     * mirrored to the "userAnswer" preference.
     */
    private String userAnswer;
    private Button btnA;
    private Button btnB;
    private Button btnC;
    private Button btnrightwrong;
    private ProgressBar pb;
    private TextView texttimer;
    private Context mcontext;
    /**
     * Runs the answer countdown; it is created in onCreate via startTimer and cancelled in
     * onDestroy.
     */
    private CountDownTimer questionTimer;
    /**
     * Created only after time runs out, so onDestroy must null-check it before cancelling.
     */
    private CountDownTimer closeTimer;
    private MediaPlayer mp;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Created only when "finish_popup" arrives; onDestroy clears its pending finish so it cannot
     * fire after the activity is gone.
     */
    private Handler handler;

    /**
     * Replaces the default back handling, so back cannot dismiss the popup; only a log line is
     * written.
     */
    @Override
    public void onBackPressed() {
        //explicitly do nothing
        MyLog.i("Trivia", "popup back btn pressed");
    }

    public void AddProgressBar() {

        int dummyViewId = 123123123;


        ProgressBar pb = new ProgressBar(PopUp.this);
        pb.setId(dummyViewId);

        RelativeLayout.LayoutParams params = new RelativeLayout
                .LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);


        //set new width and height
        params.width = 100;
        params.height = 100;
        pb.setLayoutParams(params);

    }

    public void RemoveProgressBar() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow);

        // StrictMode exists from API level 9, hence the version check; permitAll lifts all
        // main-thread policy checks for this thread.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        //keep screen on
        mcontext = this.getApplicationContext();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Sizes the window relative to the screen, for example 1080x1920 px gives 864x1248 px.
        getWindow().setLayout((int) (width * .8), (int) (height * .65));
        // Colour 0 is fully transparent, so only the layout's own views are drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // Missing keys come back as "" from getInfo, so each text and quizAns is empty rather than
        // null.
        question = getInfo("question");
        ansA = getInfo("ansA");
        ansB = getInfo("ansB");
        ansC = getInfo("ansC");
        quizAns = getInfo("quizAns");
        quizID = getInfo("quizID");


        TextView text = (TextView) findViewById(R.id.tv_question);
        text.setText(question);

        btnA = (Button) findViewById(R.id.ansA);
        btnA.setText(ansA);

        btnB = (Button) findViewById(R.id.ansB);
        btnB.setText(ansB);

        btnC = (Button) findViewById(R.id.ansC);
        btnC.setText(ansC);

        // Clears any pick left from an earlier question before the timer starts, so TimesUP reads
        // "" when no button is clicked this round.
        userAnswer = "";
        saveInfoMainActivity("userAnswer", userAnswer);


        // Only an exact "0" locks the buttons and greys them out as watching only; "1", "" or any
        // other value leaves them clickable.
        if (getInfo("canContinue").equals("0")) {
            btnA.setEnabled(false);
            btnB.setEnabled(false);
            btnC.setEnabled(false);

            DecorateDisabledButton(btnA);
            DecorateDisabledButton(btnB);
            DecorateDisabledButton(btnC);
        } else {
            btnA.setEnabled(true);
            btnB.setEnabled(true);
            btnC.setEnabled(true);
        }


        // Each of the three handlers follows the same steps: store its number, mark the button,
        // disable all three so only one pick counts, then broadcast.
        btnA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userAnswer = "1";
                saveInfoMainActivity("userAnswer", "1");

                DecorateSelectedButton(btnA);

                btnA.setEnabled(false);
                btnB.setEnabled(false);
                btnC.setEnabled(false);

                MyLog.i("Trivia", "click A");

                if (!userAnswer.equals("")) {
                    // Local broadcast with no extras; receivers are expected to read the stored
                    // "userAnswer" themselves.
                    Intent intent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(intent);
                }
            }

        });

        btnB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                userAnswer = "2";
                saveInfoMainActivity("userAnswer", "2");

                DecorateSelectedButton(btnB);

                btnA.setEnabled(false);
                btnB.setEnabled(false);
                btnC.setEnabled(false);

                MyLog.i("Trivia", "click B");

                if (!userAnswer.equals("")) {
                    Intent intent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(intent);
                }
            }
        });

        btnC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userAnswer = "3";
                saveInfoMainActivity("userAnswer", "3");

                DecorateSelectedButton(btnC);

                btnA.setEnabled(false);
                btnB.setEnabled(false);
                btnC.setEnabled(false);

                MyLog.i("Trivia", "click C");

                if (!userAnswer.equals("")) {
                    Intent intent = new Intent("sendpoll");
                    LocalBroadcastManager.getInstance(PopUp.this).sendBroadcast(intent);
                }
            }
        });

        pb = (ProgressBar) findViewById(R.id.progressBar);
        texttimer = (TextView) findViewById(R.id.texttimer);
        // Starts the countdown audio and timer; the result is shown only when it finishes.
        startTimer(Constants.QUIZTIMER);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.i("Trivia", "received broadcast popup: " + intent.toString());

                // The stored "delay" must be a whole number of seconds, e.g. "3" gives 3000 ms
                // before finish(); Integer.parseInt throws on "" or non-numeric text.
                if (intent.getAction().equals("finish_popup")) {
                    int t = 0;
                    String del = getInfo("delay");
                    t = Integer.parseInt(del) * 1000;
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This method will be executed once the timer is over
                            finish();
                        }
                    }, t);
                }

            }
        };
        // Registered with the local broadcast manager only, and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("finish_popup"));

        // The result banner stays hidden until TimesUP or showAnswer fills it in.
        btnrightwrong = (Button) findViewById(R.id.btnrightwrong);
        btnrightwrong.setVisibility(View.INVISIBLE);
    }

    /**
     * Padding is set after the background because a new drawable can bring its own padding; the
     * same order holds in the three decorators below.
     */
    private void DecorateSelectedButton(Button btn) {
        int dpValue = convertDpToPx(20);
        btn.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_round_useranswer));
        btn.setPadding(dpValue, 0, 0, 0);
    }

    private void DecorateDisabledButton(Button btn) {
        int dpValue = convertDpToPx(20);
        btn.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_roundgrey));
        btn.setPadding(dpValue, 0, 0, 0);
    }

    private void DecorateCorrectButton(Button btn) {
        int dpValue = convertDpToPx(20);
        btn.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_round_correctanswer));
        btn.setPadding(dpValue, 0, 0, 0);
    }

    private void DecorateWrongButton(Button btn) {
        int dpValue = convertDpToPx(20);
        btn.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_round_wronganswer));
        btn.setPadding(dpValue, 0, 0, 0);
    }

    /**
     * Trace: with no stored pick, canContinue becomes "0" and eliminated is 2, so the else branch
     * shows the watching-only text. With a pick and canContinue "1", the times-up text appears.
     * With a pick but canContinue already "0", eliminated stays 0 and the times-up text appears.
     * The second read of canContinue sees the value written just before, because apply updates the
     * in-memory preferences at once.
     */
    private void TimesUP() {
        btnA.setEnabled(false);
        btnB.setEnabled(false);
        btnC.setEnabled(false);
        MyLog.i("Trivia", "userAnswer: " + userAnswer + " quizAns " + quizAns);
        int dpValue = convertDpToPx(20);
        int dpValueu = convertDpToPx(0);

        int eliminated = 0;

        // Reads the preference rather than the field, so a pick saved by a click handler counts.
        if (getInfo("userAnswer").equals("")) {
            saveInfoMainActivity("canContinue", "0");
            MyLog.i("Trivia", "popup change canContinue 0 line 506");
            eliminated = 2;
        }

        texttimer.setText(R.string.tx_timesup);
        btnrightwrong.setVisibility(View.VISIBLE);
        btnrightwrong.setTextColor(getResources().getColor(R.color.colorWhite));

        if (getInfo("canContinue").equals("1")) {
            String content = Emoji.getEmojiByUnicode(0x1F611) + getResources().getString(R.string.tx_timesup);

            btnrightwrong.setText(content);
            btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_eliminated));
        } else {
            String content = "";

            if (eliminated == 1) {
                content = Emoji.getEmojiByUnicode(0x1F611) + getResources().getString(R.string.tx_timesup);
            } else if (eliminated == 2) {
                content = Emoji.getEmojiByUnicode(0x1F644) + getResources().getString(R.string.tx_watchingonly);
            } else {
                content = Emoji.getEmojiByUnicode(0x1F611) + getResources().getString(R.string.tx_timesup);
            }

            btnrightwrong.setText(content);
            btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_eliminated));
        }

        btnrightwrong.setPadding(dpValue, dpValueu, dpValue, dpValueu);

        MyLog.i("Trivia", "eliminated " + eliminated);
    }

    private int convertDpToPx(int dp) {
        // Scales by the screen's horizontal dpi over 160, e.g. xdpi 320 gives scale 2, so 20 dp
        // becomes 40 px; 0 dp always gives 0.
        float scale = getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        int pixels = Math.round(dp * scale);
        return pixels;
    }

    private int convertPxToDp(int px) {
        // Inverse of convertDpToPx but reads the system display metrics, e.g. 40 px at xdpi 320
        // gives 20 dp.
        float scale = Resources.getSystem().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        int dp = Math.round(px / scale);
        return dp;
    }

    /**
     * Compares the in-memory pick with quizAns. No pick or a wrong pick sets canContinue to "0"
     * and shows a red banner; a match shows a green banner. In every case the button matching
     * quizAns is then marked as correct.
     */
    private void showAnswer() {
        btnA.setEnabled(false);
        btnB.setEnabled(false);
        btnC.setEnabled(false);
        MyLog.i("Trivia", "userAnswer: " + userAnswer + " quizAns " + quizAns);
        int dpValue = convertDpToPx(20);
        int dpValueu = convertDpToPx(0);

        if (userAnswer.equals("")) {
            saveInfoMainActivity("canContinue", "0");
            MyLog.i("Trivia", "quiz change canContinue 0 line 615");

            //watching only coz not answering
            texttimer.setText(R.string.tx_watchingonly);

            btnrightwrong.setVisibility(View.VISIBLE);
            btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_roundred));
            btnrightwrong.setTextColor(getResources().getColor(R.color.colorWhite));

            btnrightwrong.setPadding(dpValue, dpValueu, dpValue, dpValueu);

            btnrightwrong.setText(R.string.tx_watchingonly);

            if (userAnswer.equals("1")) {
                DecorateWrongButton(btnA);
            } else if (userAnswer.equals("2")) {
                DecorateWrongButton(btnB);
            } else if (userAnswer.equals("3")) {
                DecorateWrongButton(btnC);
            }

        } else {
            //check user answer:
            //if correct
            if (userAnswer.equals(quizAns)) {
                texttimer.setText(R.string.tx_correct);

                btnrightwrong.setVisibility(View.VISIBLE);
                btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_roundgreen));
                btnrightwrong.setTextColor(getResources().getColor(R.color.colorWhite));

                btnrightwrong.setPadding(dpValue, dpValueu, dpValue, dpValueu);

                btnrightwrong.setText(R.string.tx_correct);

            } else {
                //if wrong
                saveInfoMainActivity("canContinue", "0");
                // The wrong pick is painted red before the correct one is painted green below.
                MyLog.i("Trivia", "popup change canContinue 0 line 645");
                texttimer.setText(R.string.tx_wrong);

                btnrightwrong.setVisibility(View.VISIBLE);
                btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(PopUp.this, R.drawable.button_roundred));
                btnrightwrong.setTextColor(getResources().getColor(R.color.colorWhite));
                btnrightwrong.setText(R.string.tx_wrong);


                //highlight wrong answer
                if (userAnswer.equals("1")) {
                    DecorateWrongButton(btnA);
                } else if (userAnswer.equals("2")) {
                    DecorateWrongButton(btnB);
                } else if (userAnswer.equals("3")) {
                    DecorateWrongButton(btnC);
                }
            }
        }

        //highlight correct answer
        if (quizAns.equals("1")) {
            DecorateCorrectButton(btnA);
        } else if (quizAns.equals("2")) {
            DecorateCorrectButton(btnB);
        } else if (quizAns.equals("3")) {
            DecorateCorrectButton(btnC);
        }
    }

    /**
     * Appends the stored percentage text to each label, e.g. "Paris" with percentA "40%" becomes
     * "Paris (40%)"; a missing key gives "Paris ()".
     */
    private void showStatistic() {
        MyLog.i("Trivia", "showStatistic");
        btnA.setEnabled(false);
        btnB.setEnabled(false);
        btnC.setEnabled(false);

        //get percentage result from saved data
        String percentA = getInfo("percentA");
        String percentB = getInfo("percentB");
        String percentC = getInfo("percentC");

        //add to button text
        btnA.setText(btnA.getText() + " (" + percentA + ")");
        btnB.setText(btnB.getText() + " (" + percentB + ")");
        btnC.setText(btnC.getText() + " (" + percentC + ")");
    }

    private void startTimer(final int seconds) {
        //start countdown audio
        stopPlaying();
        mp = MediaPlayer.create(this, R.raw.positive_elect10s);

        // MediaPlayer.create returns null when the sound cannot be loaded; the countdown still
        // runs without audio.
        if (mp == null) {
            Log.v("Trivia", "Create() on MediaPlayer failed.");
        } else {
            // The player stops and releases itself once the clip ends.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
            mp.start();
        }
        btnrightwrong = (Button) findViewById(R.id.btnrightwrong);
        btnrightwrong.setVisibility(View.INVISIBLE);

        // Ticks every 100 ms and shows whole seconds left by integer division, e.g. 4350 ms left
        // gives 4 on the label and the progress bar.
        questionTimer = new CountDownTimer((seconds) * 1000, 100) {
            public void onTick(long millisUntilFinished) {
                long value = millisUntilFinished / 1000;
                pb.setProgress((int) value);
                String strValue = "" + value;
                texttimer.setText(strValue);
            }

            public void onFinish() {
                // The last tick normally leaves "0" on the label, which triggers the time-up
                // result and the close timer; otherwise the label and bar are reset to the full
                // time and no result is shown.
                if (texttimer.getText().equals("0")) {
                    texttimer.setText("STOP");

                    TimesUP();
                    startTimerPopUpCloser(Constants.POPUPCLOSE_TIMERAFTER);
                } else {
                    texttimer.setText(Integer.toString(Constants.QUIZTIMER));
                    pb.setProgress(seconds);
                }
            }
        }.start();
    }

    /**
     * Ignores ticks and closes the activity once the given number of seconds has passed.
     */
    private void startTimerPopUpCloser(final int seconds) {
        closeTimer = new CountDownTimer((seconds) * 1000, 100) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Leaves mp null after releasing it, so a repeated call does nothing.
     */
    private void stopPlaying() {
        if (mp != null) {
            // If any step throws, the trace is printed; the player is released all the same.
            try {
                mp.reset();
                mp.prepare();
                mp.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mp.release();
                mp = null;
            }
        }
    }

    /**
     * Stops everything this activity started: the receiver, both timers, any delayed finish and
     * the audio.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        questionTimer.cancel();
        if (closeTimer != null) {
            closeTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopPlaying();
    }

    /**
     * Mode 0 is the private mode; a missing key returns "" instead of null, which the string
     * comparisons elsewhere rely on.
     */
    public String getInfo(String key) {
        SharedPreferences pref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0); // 0 - for private mode
        return pref.getString(key, "");
    }

    /**
     * apply writes to memory at once and to disk in the background, so a following getInfo already
     * sees the new value.
     */
    public void saveInfoMainActivity(String key, String value) {
        SharedPreferences settings = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString(key, value);
        // apply
        editor.apply();
    }
}
