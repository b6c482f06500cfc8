/*
 * Shows the answer statistics for one quiz question in a window sized to part of the screen.
 * onCreate reads the question, answer labels, per-answer stats, the correct answer and the
 * player's answer from the shared preferences file. It then marks the correct button and, when the
 * player was wrong, the chosen button, and sets a result badge. The popup closes in one of two
 * ways: a countdown of Constants.POPUPSTATCLOSE_TIMER seconds, or a local "finish_popup" broadcast
 * followed by the stored "delay" in seconds. onDestroy stops both.
 */
package com.pelvevik.dategame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PopUpStatActivity extends AppCompatActivity {

    /**
     * Stored answer number ("1" to "3" when answered) that is compared as text with quizAns.
     */
    private String userAnswer;
    private Button btnGlobal;
    private Button btnA;
    private Button btnB;
    private Button btnC;
    private Button correctwrong;

    private Integer btnAwidth;
    private Integer btnAheight;

    private Integer btnBwidth;
    private Integer btnBheight;

    private Integer btnCwidth;
    private Integer btnCheight;

    /**
     * Filled only by the layout listener that CreateBackground registers, from btnGlobal's
     * measured size.
     */
    private Integer btnGwidth;
    private Integer btnGheight;

    /**
     * Created in onCreate and cancelled in onDestroy, which assumes it is non-null.
     */
    private CountDownTimer countDownTimer;

    private TextView texttimer;
    private String question;
    private String ansA;
    private String ansB;
    private String ansC;
    private String quizAns;
    private String quizID;
    private String oriquestion;
    private String oriansa;
    private String oriansb;
    private String oriansc;

    private ProgressBar pb;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Stays null until a "finish_popup" broadcast arrives, so onDestroy checks it before clearing
     * callbacks.
     */
    private Handler handler;

    /**
     * Registers a layout listener on btn that re-reads btnGlobal's size and calls this method
     * again with it. It then paints a vertical gradient into a new bitmap of the given size.
     * Bitmap.createBitmap rejects a width or height of 0, so this must be called with measured
     * sizes. The listener also needs btnGlobal to be set, which happens only when quizAns is "1",
     * "2" or "3".
     */
    private void CreateBackground(final Button btn, int prevbtnwidth, int prevbtnheight) {

        btn.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        btnGwidth = btnGlobal.getWidth();
                        btnGheight = btnGlobal.getHeight();
                        CreateBackground(btnGlobal, btnGwidth, btnGheight);


                    }
                });

        Bitmap newbm = Bitmap.createBitmap(prevbtnwidth, prevbtnheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbm);
        Paint p = new Paint();
        // The gradient spans only the top half and MIRROR reflects it in the bottom half: for a
        // height of 100, the colour runs from 0 to 50 and back from 50 to 100.
        Shader shader = new LinearGradient(0f, 0f, 0f, newbm.getHeight()/2, 0xFF284560, 0xFF284060, Shader.TileMode.MIRROR);
        p.setShader(shader);
        canvas.drawPaint(p);


        canvas.drawRect(0f, 0f, newbm.getWidth(), newbm.getHeight()/2, p);
    }

    /**
     * Applies the correct-answer drawable with a 20dp left inset; setPadding also sets top, right
     * and bottom padding to 0.
     */
    private void DecorateCorrectButton(Button corrbtn) {


        int dp20padding = 20;
        int dp20paddingpx = convertDpToPx(dp20padding);
        corrbtn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_correctanswer));
        corrbtn.setPadding(dp20paddingpx, 0, 0, 0);

    }

    /**
     * Same as DecorateCorrectButton, but with the wrong-answer drawable, for the player's
     * incorrect choice.
     */
    private void DecorateWrongButton(Button wrongbtn) {

        int dp20padding = 20;
        int dp20paddingpx = convertDpToPx(dp20padding);
        wrongbtn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_wronganswer));
        wrongbtn.setPadding(dp20paddingpx, 0, 0, 0);

    }

    /**
     * Same pattern, with the player-answer drawable.
     */
    private void DecorateSelectedButton(Button selectedbtn) {

        int dp20padding = 20;
        int dp20paddingpx = convertDpToPx(dp20padding);
        selectedbtn.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_round_useranswer));
        selectedbtn.setPadding(dp20paddingpx, 0, 0, 0);

    }

    /**
     * Scales by the horizontal physical dpi (xdpi) rather than the density bucket: at an xdpi of
     * 320, 20dp gives round(20 * 320/160) = 40px, and 0dp always gives 0.
     */
    private int convertDpToPx(int dp){
        float displayDensity = getResources().getDisplayMetrics().xdpi;
        int output = Math.round(dp * (displayDensity / DisplayMetrics.DENSITY_DEFAULT));
        return output;
    }

    /**
     * Inverse of convertDpToPx, using the system resources' xdpi: at an xdpi of 320, 40px gives
     * 20.
     */
    private int convertPxToDp(int px) {
        int output = Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return output;
    }

    private void startTimerStat(int timerDuration) {

        // Seconds are multiplied by 1000 in int arithmetic, so a duration above 2147483 seconds
        // overflows. Ticks every 100 ms do nothing, and the end of the countdown closes the popup.
        this.countDownTimer = new CountDownTimer(timerDuration*1000, 100) {

            @Override
            public void onTick(long millis) {

            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    /**
     * Builds a 100x100 px ProgressBar centred in a RelativeLayout, with a fixed id. The
     * MATCH_PARENT sizes passed to the constructor are overwritten by width and height.
     */
    public void AddProgressBar( ) {
        ProgressBar pgb1 = new ProgressBar(this);
        int progId = 123123123;
        int width = 100;
        int height = 100;

        pgb1.setId( progId );

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT );
        params.addRule( RelativeLayout.CENTER_IN_PARENT);
        params.width = width ;
        params.height = height ;
        pgb1.setLayoutParams(params);
    }

    public void RemoveProgressBar () {
    }

    /**
     * Returns "" for a missing key, which keeps the equals() checks in onCreate from meeting null.
     */
    public String getInfo(String key) {
        SharedPreferences prefs = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String data = prefs.getString(key, "");
        return data;
    }

    @Override
    public void onBackPressed() {

        MyLog.i ("Trivia", "popup back btn pressed");
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_stat);

        // Lifts all StrictMode thread checks for the main thread.
        if (Build.VERSION.SDK_INT > 8)
        {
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
        // A transparent window background lets the layout's own shapes show at the edges.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        // These keys are written to the same preferences file elsewhere; any key that is absent
        // comes back as "".
        question = getInfo("question");
        ansA = getInfo("ansA");
        ansB = getInfo("ansB");
        ansC = getInfo("ansC");
        quizAns = getInfo("quizAns");
        quizID = getInfo("quizID");
        oriquestion = getInfo("oriquestion");
        oriansa = getInfo("oriansa");
        oriansb = getInfo("oriansb");
        oriansc = getInfo("oriansc");

        TextView tv_oriquestion = findViewById(R.id.tv_question);
        tv_oriquestion.setText(oriquestion);

        btnA = findViewById(R.id.ansA);
        btnA.setText(ansA);
        btnB = findViewById(R.id.ansB);
        btnB.setText(ansB);
        btnC = findViewById(R.id.ansC);
        btnC.setText(ansC);

        // The buttons only display results here, so taps are disabled.
        btnA.setEnabled(false);
        btnB.setEnabled(false);
        btnC.setEnabled(false);

        //show stats
        String statA = getInfo("statA");
        String statB = getInfo("statB");
        String statC = getInfo("statC");

        String prcA = getInfo("percentA");
        String prcB = getInfo("percentB");
        String prcC = getInfo("percentC");

        // Replaces the labels with the answer text plus its stat in brackets: oriansa "X" with
        // statA "12" shows "X (12)".
        btnA.setText(oriansa + " ("+ statA + ")");
        btnB.setText(oriansb + " ("+ statB +")");
        btnC.setText(oriansc + " ("+ statC +")");

        // quizAns "1", "2" and "3" map to A, B and C. Any other value leaves btnGlobal null and
        // marks no button.
        if (quizAns.equals("1"))
        {
            btnGlobal = btnA;
            DecorateCorrectButton(btnA);

        }
        else if (quizAns.equals("2"))
        {
            btnGlobal = btnB;
            DecorateCorrectButton(btnB);

        }
        else if (quizAns.equals("3"))
        {
            btnGlobal = btnC;
            DecorateCorrectButton(btnC);

        }

        int dp20padding = 20;
        int dp20paddingpx = convertDpToPx(dp20padding);

        int dp0padding = 0;
        int dp0paddingpx = convertDpToPx(dp0padding);

        correctwrong = findViewById(R.id.btncorrectwrong);


        userAnswer = getInfo("userAnswer");



        MyLog.i ("Trivia", "answer: " + quizAns + " useranswer:" + userAnswer);

        // When userAnswer equals quizAns, the green badge is shown. Otherwise the eliminated badge
        // is shown and the chosen button is marked wrong. An unanswered "" lands in the else
        // branch with no button marked, unless quizAns is also "".
        if (userAnswer.equals(quizAns))
        {
            correctwrong.setText(R.string.tx_correct);
            correctwrong.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_roundgreen));
            correctwrong.setTextColor(getResources().getColor(R.color.colorWhite));
            correctwrong.setPadding(dp20paddingpx, dp0paddingpx, dp20paddingpx, dp0paddingpx);

        }
        else
        {
            // The badge text is an emoji from Emoji.getEmojiByUnicode followed by a fixed label.
            String emojiEliminated = Emoji.getEmojiByUnicode(0x1f625) + " Tylko ogl"+"ą"+"dasz";
            correctwrong.setText(emojiEliminated);
            correctwrong.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.button_eliminated));
            correctwrong.setTextColor(getResources().getColor(R.color.colorWhite));
            correctwrong.setPadding(dp20paddingpx, dp0paddingpx, dp20paddingpx, dp0paddingpx);

            if (userAnswer.equals("1"))
            {
                DecorateWrongButton(btnA);
            }
            else if (userAnswer.equals("2"))
            {
                DecorateWrongButton(btnB);
            }
            else if (userAnswer.equals("3"))
            {
                DecorateWrongButton(btnC);
            }

        }

        // On "finish_popup", reads "delay" seconds from preferences and posts finish() after that
        // time. Integer.parseInt throws NumberFormatException if "delay" is missing ("") or not a
        // number. Each broadcast stores a new Handler in handler.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia", "received broadcast: " + intent.toString());

                if (intent.getAction().equals("finish_popup")) {

                    final int duraiton = Integer.parseInt(getInfo("delay"));

                    final int durationInMilliSeconds = duraiton * 1000;

                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // close the popup after the delay
                            finish();
                        }
                    }, durationInMilliSeconds);
                }
            }
        };
        // Registered with the in-process LocalBroadcastManager and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                broadcastReceiver, new IntentFilter("finish_popup"));


        // This countdown closes the popup even if no broadcast ever arrives.
        startTimerStat(Constants.POPUPSTATCLOSE_TIMER);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        countDownTimer.cancel();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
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
