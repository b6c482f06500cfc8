/*
 * Runs the live quiz screen. It plays a live video stream through an SldpPlayer drawn on a
 * SurfaceView, and it reacts to local broadcasts by showing popups for questions, answer
 * statistics, winners, late joining and the extra chance. State that the popups, receivers and
 * tasks share sits in one SharedPreferences file, read through getInfo and written through
 * saveInfoMainActivity; keys such as canContinue, userAnswer, quizAns and useExtraChance decide
 * whether the player may still answer. Each AsyncTask subclass calls a public request method in
 * doInBackground and parses a JSON reply with a "success" field on the UI thread. onCreate resets
 * the flags, registers the receivers and fetches the stream URL; that reply builds the stream
 * config and SurfaceView, whose surfaceCreated callback creates the player, and onDestroy tears
 * all of it down.
 */
package com.pelvevik.dategame;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.google.android.exoplayer2.util.Util;
import com.dorsara.libsldp.SldpPlayer;
import com.dorsara.libsldp.StreamConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizActivity extends AppCompatActivity
        implements SldpPlayer.PlayerListener {
    private AbstractXMPPConnection conn1;
    private AbstractXMPPConnection mConnection;
    /**
     * Created in SLDPsetup and returned by getHandler, so it stays null until a stream URL has
     * arrived.
     */
    private Handler xHandler;
    private GestureDetectorCompat mDetector;
    private Handler mHandler;
    private Handler mHandler2;
    private Runnable myRunnable;
    private Runnable myRunnable2;
    private PopupWindow popupWindow;
    /**
     * Filled from preferences each time a question or statistics popup opens; quizAns holds "1",
     * "2" or "3", matching buttons A, B and C.
     */
    private String question,ansA,ansB,ansC,quizAns,quizID,oriquestion,oriansa,oriansb,oriansc;
    private ProgressBar pb;
    private TextView texttimer,usingxtra;
    private View popupContentView;
    private View popupContentViewStat;
    private View popupContentViewWin;
    private View popupContentViewLate;
    private View popupContentViewExtra;
    private View popupContentViewSplash;
    private Button btnA,btnB,btnC,btnrightwrong,correctwrong;
    /**
     * userAnswer is "" until an answer button sets it to "1", "2" or "3", and it is mirrored into
     * preferences under the same key.
     */
    private String userAnswer,phonenumber,quizIDSession,countrycode,canContinue;
    SurfaceView surfaceView;
    /**
     * Both views are also assigned with findViewById near the end of onCreate, before the stream
     * setup that adds the SurfaceView to mLayout.
     */
    @BindView(R.id.player_afl) AspectFrameLayout mLayout;
    @BindView(R.id.indicator) ProgressBar mIndicator;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Replaced with an empty list by showWinner before getWinnersTask appends the parsed winners
     * to it.
     */
    private List<ListWinner> listWinner;
    /**
     * Each local receiver is registered in onCreate for one action and unregistered in onDestroy;
     * broadcastReceiverNetwork is registered with the context itself because connectivity changes
     * come from the system, not from LocalBroadcastManager.
     */
    private BroadcastReceiver broadcastReceiver,broadcastReceiver2,broadcastReceiver3,broadcastReceiver4,broadcastReceiver5;
    private BroadcastReceiver broadcastReceiver6,broadcastReceiver7,broadcastReceiver8,broadcastReceiverNetwork, broadcastReceiver9,broadcastReceiver10;
    private Context mcontext;
    /**
     * countDownTimer is reused by both the question countdown and the statistics closer, so
     * starting one replaces the reference to the other and onDestroy can cancel only the latest.
     */
    private CountDownTimer countDownTimer,countDownTimer2,countDownTimerLate,countDownTimerExtra,countDownTimerSplash;
    /**
     * Kept so onDestroy can reach the progress dialog of a winners fetch that is still running.
     */
    private getWinnersTask winnersTask;
    /**
     * Pixel sizes computed once in onCreate from the display metrics and shared by every popup.
     */
    private int popupWidth,popupHeight,popupFromTop,popupHeightLate;
    private TextView chatListBox;
    private Button sendChatBtn;
    private EditText chatBoxM;
    private ScrollView chat_ScrollView;
    private PopupWindow popupWindowWin;
    private PopupWindow popupWindowLate;
    private PopupWindow popupWindowExtra;
    private PopupWindow popupWindowStat;
    private PopupWindow popupWindowSplash;
    private ImageView close;
    private RelativeLayout rL;
    private String mTitle;
    private Toast mToast;
    /**
     * Null whenever no player exists; createPlayer and releasePlayer are the only places in this
     * class that set it.
     */
    private SldpPlayer mPlayer;
    /**
     * Set to -1 by releasePlayer; the player callbacks compare against it to drop events from a
     * released connection. Before the first createStream it holds the int default 0.
     */
    private int mConnectionId;
    /**
     * Set by createConfig; createPlayer returns early while it is null.
     */
    private StreamConfig mSavedConfig;
    /**
     * Plays the countdown sound for a question; stopPlaying releases it before a new one is
     * created.
     */
    private MediaPlayer mp;

    /**
     * Ties the player's lifetime to the surface: the player needs a Surface to draw on, so it is
     * created when the surface exists and released when the surface goes away.
     */
    protected SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int frmt, int w, int h) {
            MyLog.i("Trivia","surfaceChanged " + w + "x" + h);
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MyLog.i("Trivia","surfaceCreated");

            createPlayer();
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            MyLog.i("Trivia","surfaceDestroyed");

            releasePlayer();
        }
    };

    /**
     * GONE rather than INVISIBLE, so the indicator takes no layout space while playback runs.
     */
    protected void setBufferingVisible(boolean isVisible) {
        mIndicator.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onRtmpMeta(int connectionId, JSONObject data) {
        MyLog.i("Trivia",data.toString());
    }

    /**
     * Metadata arrives as raw bytes and is decoded as UTF-8 and trimmed. For a StreamTitle tag the
     * text between the first and the last single quote is shown, e.g. StreamTitle='News'; gives
     * News. With no quote, substring(0, -1) throws; with a single quote the end index is smaller
     * than the start; both fall back to showing the whole tag.
     */
    @Override
    public void onIcyMeta(int connectionId, byte[] data) {
        try {
            String tag = new String(data, "UTF-8").trim();
            MyLog.i("Trivia",tag);
            if (tag.startsWith("StreamTitle=")) {
                try {
                    mTitle = tag.substring(tag.indexOf('\'') + 1, tag.lastIndexOf('\''));
                    showToast(mTitle);
                } catch (IndexOutOfBoundsException e) {
                    showToast(tag);
                }
            } else {
                showToast(tag);
            }
        } catch (UnsupportedEncodingException e) {
            // ignore
        }
    }

    @Override
    public void onConnectionStateChanged(int connectionId, SldpPlayer.CONNECTION_STATE connectionState, SldpPlayer.STATUS status, JSONObject extra) {
        // A released connection can still deliver callbacks; comparing ids drops them.
        if (mConnectionId != connectionId) { // ignore outdated callback (from released connection)
            return;
        }

        // Only a disconnect is acted on. Handshake and authentication failures are treated as
        // final and show the server's detail; a connection failure and any other status retry by
        // building a new player.
        if (connectionState == SldpPlayer.CONNECTION_STATE.DISCONNECTED) {
            boolean reconnect;

            switch (status) {
                case HANDSHAKE_FAIL:
                    showToast(String.format(getString(R.string.connection_status_fail), extra.toString()));
                    reconnect = false;
                    break;

                case AUTH_FAIL:
                    showToast(String.format(getString(R.string.connection_status_auth_fail), extra.toString()));
                    reconnect = false;
                    break;

                case CONN_FAIL:
                    showToast(R.string.connection_status_conn_fail);
                    reconnect = true;
                    break;

                default:
                    // extra.length() counts the JSON object's keys, so an empty object gives the
                    // generic message instead of printing {}.
                    if (extra.length() == 0) {
                        showToast(R.string.connection_status_unknown_fail);
                    } else {
                        showToast(String.format(getString(R.string.connection_status_fail), extra.toString()));
                    }
                    reconnect = true;
                    break;
            }

            // The player is released before the retry because createPlayer returns early while
            // mPlayer is still set.
            releasePlayer();

            if (reconnect) {
                createPlayer();
            }

        }
    }

    @Override
    public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE playbackState, SldpPlayer.STATUS status, String errorDescription) {
        // -1 means releasePlayer has already run, so late playback events are ignored.
        if (mConnectionId == -1) { // ignore outdated callback (from released player)
            return;
        }

        switch (playbackState) {
            // Every failure releases the player. Only NO_DATA retries with a new player; a codec
            // error just reports its description, and any other failure status leaves playback
            // stopped.
            case FAILED:
                releasePlayer();

                if (status == SldpPlayer.STATUS.CODEC_ERROR) {
                    if (errorDescription != null && !errorDescription.isEmpty()) {
                        MyLog.i("Trivia",errorDescription);
                        showToast(String.format(getString(R.string.playback_status_codec_error), errorDescription));
                    }
                } else if (status == SldpPlayer.STATUS.NO_DATA) {
                    showToast(R.string.playback_status_no_data);
                    createPlayer();
                }
                break;
            // The video dimensions became known or changed, so the frame layout is resized.
            case UPDATING_VIDEO:
                updateVideoAspect();
                break;
            case BUFFERING:
                setBufferingVisible(true);
                break;
            case PLAYING:
                setBufferingVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * The connection is released before the player itself, and the id is reset so that callbacks
     * arriving afterwards are ignored. A second call finds mPlayer null and does nothing.
     */
    void releasePlayer() {
        MyLog.i("Trivia","releasePlayer enter" + Util.SDK_INT);
        if (mPlayer != null) {
            if (mConnectionId != -1) {
                MyLog.i("Trivia","releaseConnection " + mConnectionId);

                mPlayer.releaseConnection(mConnectionId);
                mConnectionId = -1;
            }

            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * getSize can be null before the stream reports its dimensions, in which case the layout is
     * left alone. setVideoSize then sets the ratio again from the screen, so the final ratio is
     * the screen's and not the video's.
     */
    protected void updateVideoAspect() {
        SldpPlayer.Size videoSize = mPlayer.getSize();
        if (videoSize != null) {
            mLayout.setAspectRatio(videoSize.getRatio());
            MyLog.i("Trivia","video: " + videoSize.toString());
            setVideoSize();
        }
    }


    private void setVideoSize() {

        MyLog.i("Trivia","PLAYER SIZE: "+mPlayer.getSize());

        // Only logged next to the screen ratio below; the layout does not use it.
        float videoProportion = (float)mPlayer.getSize().width / (float)mPlayer.getSize().height;

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int swidth = size.x;
        int sheight = size.y;
        // The screen's width over its height, e.g. 1080 by 1920 gives 0.5625, becomes the frame's
        // aspect ratio so the video fills the whole display.
        float sp = (float) swidth / (float) sheight;
        MyLog.i("Trivia","swidth: "+swidth);
        MyLog.i("Trivia","videoProportion > sp: "+videoProportion+" > "+sp);
        mLayout.setAspectRatio(sp);
        // Media-overlay order keeps the video surface above other surfaces but still behind the
        // window's own views, so popups and chat stay visible over the stream.
        surfaceView.setZOrderOnTop(false);
        surfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * Needs both a config and a surface, so it runs from surfaceCreated after SLDPsetup has stored
     * the config, and again after releasePlayer on a reconnect.
     */
    private void createPlayer() {

        if (mPlayer != null) {
            MyLog.i("Trivia","Already have player instance");
            return;
        }

        if (mSavedConfig == null) {
            MyLog.i("Trivia","No stream config");
            return;
        }

        mPlayer = new SldpPlayer();
        mPlayer.setListener(this);
        mPlayer.setSurface(surfaceView.getHolder().getSurface());

        // When offline, the player already exists and is attached to the surface but opens no
        // stream, so mConnectionId keeps its previous value; the network receiver later releases
        // and rebuilds it.
        if (!isNetworkConnected()) {
            showToast(R.string.not_connected);
            return;
        }

        // The returned id identifies this stream in the connection callbacks.
        mConnectionId = mPlayer.createStream(mSavedConfig);

    }

    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();
    }

    /**
     * The previous toast is cancelled first so that rapid status messages replace one another
     * instead of queueing.
     */
    private void showToast(@StringRes int stringId) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, stringId, Toast.LENGTH_LONG);
        mToast.show();
    }

    private void showToast(String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        // permitAll lifts the thread-policy checks, which lets blocking work on the main thread
        // run without StrictMode penalties. SDK_INT above 8 holds wherever StrictMode exists.
        if (Build.VERSION.SDK_INT > 8)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

        }

        // Reset so that QuizStatusTask's late-join check starts from "0" on each creation of this
        // screen.
        saveInfoMainActivity("lateJoinPoppedBefore","0");

        MyLog.i("Trivia","onCreate");

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        rL = (RelativeLayout)findViewById(R.id.rl_quiz);

        // Session flags start out as a player who may still answer, has not seen the eliminated
        // popup and has not used an extra chance; QuizStatusTask may overturn canContinue straight
        // away.
        saveInfoMainActivity("canContinue","1");
        saveInfoMainActivity("eliminatedShown","0");
        saveInfoMainActivity("useExtraChance","0");
        saveInfoMainActivity("onlineusers","0");

        MyLog.i("Trivia","quiz change canContinue 1 line 126");
        saveInfoMainActivity("userAnswer","");
        // QuizStatus reads the country code and phone number from preferences itself, so this task
        // does not depend on the fields assigned just below.
        new QuizStatusTask().execute();

        // These fields are the identity used by quizContinuity, CheckBalanceLives and
        // CorrectlyAnswered.
        phonenumber=getInfo("phonenumber");
        countrycode=getInfo("countrycode");
        sendChatBtn=(Button)findViewById(R.id.btnSendChat);
        chatBoxM =(EditText) findViewById(R.id.chatBox);

        chat_ScrollView=(ScrollView)findViewById(R.id.chat_ScrollView);
        // Register the listener instance
        sendChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String chatMessage=chatBoxM.getText().toString();
                getUnicodeString(escapeUnicodeText(chatMessage));
                // The typed text goes out unchanged as the "msg" extra of a sendChat local
                // broadcast, and the input box is cleared afterwards; no receiver for sendChat is
                // registered in this class.
                Intent intent = new Intent("sendChat");

                intent.putExtra("msg",chatMessage);
                LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);

                chatBoxM.setText("");
            }
        });

        chatListBox=(TextView) findViewById(R.id.chatList);
        ImageButton btntoDash=(ImageButton)findViewById(R.id.btntodash);
        btntoDash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back presses are swallowed in onBackPressed, so this button and the todashboard
                // broadcast close the screen.
                finish();
            }
        });

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Popup geometry in pixels; on a 1080 by 1920 display this gives width 1026, height 1056,
        // late-join height 576 and a top offset of 38.
        popupWidth = (int)(dm.widthPixels * 0.95);
        popupHeight = (int)(dm.heightPixels * 0.55);
        popupHeightLate = (int)(dm.heightPixels * 0.30);
        popupFromTop=(int)(dm.heightPixels * 0.02);

        // Created on the UI thread, so the popups it posts later also run there; onDestroy clears
        // its pending posts.
        mHandler = new Handler();

        broadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("todashboard")) {
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver),
                new IntentFilter("todashboard")
        );

        broadcastReceiver2=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                // The count is taken from preferences, not from the intent, so whoever sends
                // updateonlineuser must store "onlineusers" first.
                if (intent.getAction().equals("updateonlineuser")) {
                    String onlineusers=getInfo("onlineusers");
                    TextView tvonlineusers=(TextView)findViewById(R.id.onlineuser);
                    tvonlineusers.setText(onlineusers);
                    MyLog.i("Trivia","onlineuser: "+onlineusers);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver2),
                new IntentFilter("updateonlineuser")
        );

        broadcastReceiver3=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("showquestion")) {

                    // Delay in seconds from preferences, e.g. "3" gives 3000 ms before the popup
                    // opens. An empty or non-numeric value makes parseInt throw inside onReceive.
                    int mydelay=Integer.parseInt(getInfo("delay"))*1000;

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // A new popup is built for every question, and the field then points
                            // at the newest one.
                            popupContentView = LayoutInflater.from(QuizActivity.this).inflate(R.layout.popupwindow,null);
                            popupWindow = new PopupWindow(QuizActivity.this);
                            popupWindow.setContentView(popupContentView);
                            popupWindow.setWidth(popupWidth);
                            popupWindow.setHeight(popupHeight);
                            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                            popupWindow.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);


                            // Question data is read when the delayed runnable runs, so it reflects
                            // preferences at that moment rather than when the broadcast arrived.
                            question=getInfo("question");
                            ansA=getInfo("ansA");
                            ansB=getInfo("ansB");
                            ansC=getInfo("ansC");
                            quizAns=getInfo("quizAns");
                            quizID=getInfo("quizID");

                            TextView tvquestion=(TextView)popupContentView.findViewById(R.id.tv_question);
                            tvquestion.setText(question);

                            btnA=(Button)popupContentView.findViewById(R.id.ansA);
                            btnA.setText(ansA);
                            btnB=(Button)popupContentView.findViewById(R.id.ansB);
                            btnB.setText(ansB);
                            btnC=(Button)popupContentView.findViewById(R.id.ansC);
                            btnC.setText(ansC);
                            pb = (ProgressBar) popupContentView.findViewById(R.id.progressBar);
                            texttimer=(TextView)popupContentView.findViewById(R.id.texttimer);
                            // Cleared so that TimesUP sees "" if no button is pressed before the
                            // countdown ends.
                            userAnswer="";
                            saveInfoMainActivity("userAnswer",userAnswer);

                            // An eliminated player ("0") sees greyed, disabled buttons and only
                            // watches; anyone else may answer.
                            if(getInfo("canContinue").equals("0")){
                                btnA.setEnabled(false);
                                btnB.setEnabled(false);
                                btnC.setEnabled(false);
                                DecorateDisabledButton(btnA);
                                DecorateDisabledButton(btnB);
                                DecorateDisabledButton(btnC);
                            }else{
                                btnA.setEnabled(true);
                                btnB.setEnabled(true);
                                btnC.setEnabled(true);
                            }

                            // Each answer button records its number, highlights itself and
                            // disables all three so only one answer is sent per question. The
                            // sendpoll broadcast is handled by broadcastReceiver8 in this same
                            // activity, which posts the answer.
                            btnA.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    userAnswer="1";
                                    saveInfoMainActivity("userAnswer",userAnswer);
                                    DecorateSelectedButton(btnA);
                                    btnA.setEnabled(false);
                                    btnB.setEnabled(false);
                                    btnC.setEnabled(false);

                                    MyLog.i("Trivia","click A");

                                    if(!userAnswer.equals("")){
                                        Intent intent = new Intent("sendpoll");
                                        LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                                    }
                                }
                            });
                            btnB.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    userAnswer="2";
                                    saveInfoMainActivity("userAnswer",userAnswer);
                                    DecorateSelectedButton(btnB);
                                    btnA.setEnabled(false);
                                    btnB.setEnabled(false);
                                    btnC.setEnabled(false);

                                    MyLog.i("Trivia","click B");

                                    if(!userAnswer.equals("")){
                                        Intent intent = new Intent("sendpoll");
                                        LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                                    }

                                }
                            });
                            btnC.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    userAnswer="3";
                                    saveInfoMainActivity("userAnswer",userAnswer);
                                    DecorateSelectedButton(btnC);
                                    btnA.setEnabled(false);
                                    btnB.setEnabled(false);
                                    btnC.setEnabled(false);

                                    MyLog.i("Trivia","click C");

                                    if(!userAnswer.equals("")){
                                        Intent intent = new Intent("sendpoll");
                                        LocalBroadcastManager.getInstance(QuizActivity.this).sendBroadcast(intent);
                                    }
                                }
                            });

                            // The countdown also plays the timer sound and, when it runs out,
                            // handles a missing answer.
                            startTimer(Constants.QUIZTIMER);
                        }
                    }, mydelay);

                    MyLog.i("Trivia","received showquestion: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver3),
                new IntentFilter("showquestion")
        );

        broadcastReceiver4=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("showstatistic")) {

                    // The statistics popup waits for the same configured delay as the question
                    // popup.
                    int mydelay=Integer.parseInt(getInfo("delay"))*1000;

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            popupContentViewStat = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_pop_up_stat,null);
                            popupWindowStat = new PopupWindow(QuizActivity.this);
                            popupWindowStat.setContentView(popupContentViewStat);
                            popupWindowStat.setWidth(popupWidth);
                            popupWindowStat.setHeight(popupHeight);
                            popupWindowStat.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            popupWindowStat.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                            popupWindowStat.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                            popupWindowStat.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                            question=getInfo("question");
                            ansA=getInfo("ansA");
                            ansB=getInfo("ansB");
                            ansC=getInfo("ansC");
                            quizAns=getInfo("quizAns");
                            quizID=getInfo("quizID");

                            // The heading and button labels come from the ori keys; the answer
                            // texts set on the buttons just below are replaced with these and the
                            // counts.
                            oriquestion=getInfo("oriquestion");
                            oriansa=getInfo("oriansa");
                            oriansb=getInfo("oriansb");
                            oriansc=getInfo("oriansc");



                            TextView tvquestion=(TextView)popupContentViewStat.findViewById(R.id.tv_question);
                            tvquestion.setText(oriquestion);

                            btnA=(Button)popupContentViewStat.findViewById(R.id.ansA);
                            btnA.setText(ansA);
                            btnB=(Button)popupContentViewStat.findViewById(R.id.ansB);
                            btnB.setText(ansB);
                            btnC=(Button)popupContentViewStat.findViewById(R.id.ansC);
                            btnC.setText(ansC);

                            btnA.setEnabled(false);
                            btnB.setEnabled(false);
                            btnC.setEnabled(false);

                            String statA=getInfo("statA");
                            String statB=getInfo("statB");
                            String statC=getInfo("statC");
                            getInfo("percentA");
                            getInfo("percentB");
                            getInfo("percentC");

                            // Each label gains its count in brackets, e.g. answer "Paris" with
                            // statA "12" reads Paris (12).
                            btnA.setText(oriansa+" ("+statA+")");
                            btnB.setText(oriansb+" ("+statB+")");
                            btnC.setText(oriansc+" ("+statC+")");

                            // The correct answer is highlighted; a quizAns outside "1" to "3"
                            // highlights nothing.
                            if(quizAns.equals("1")){
                                DecorateCorrectButton(btnA);
                            }else if(quizAns.equals("2")){
                                DecorateCorrectButton(btnB);
                            }else if(quizAns.equals("3")){
                                DecorateCorrectButton(btnC);
                            }

                            int padPixel = convertDpToPx(20);
                            int padPixel2 = convertDpToPx(0);

                            correctwrong = (Button)popupContentViewStat.findViewById(R.id.btncorrectwrong);
                            userAnswer=getInfo("userAnswer");

                            MyLog.i("Trivia","answer: "+quizAns+" useranswer:"+userAnswer);

                            // A match shows the correct badge. Anything else, including "" for no
                            // answer, shows the watching-only badge, and a chosen wrong button is
                            // painted as wrong.
                            if(userAnswer.equals(quizAns)){

                                correctwrong.setText(R.string.tx_correct);
                                correctwrong.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_roundgreen));
                                correctwrong.setTextColor(getResources().getColor(R.color.colorWhite));
                                correctwrong.setPadding(padPixel,padPixel2,padPixel,padPixel2);

                            }else{

                                String missed = Emoji.getEmojiByUnicode(0x1F625) + " " +getResources().getString(R.string.tx_quiz_watchingonly);
                                correctwrong.setText(missed);
                                correctwrong.setBackgroundDrawable(ContextCompat.getDrawable(QuizActivity.this, R.drawable.button_eliminated));
                                correctwrong.setTextColor(getResources().getColor(R.color.colorWhite));
                                correctwrong.setPadding(padPixel,padPixel2,padPixel,padPixel2);

                                if(userAnswer.equals("1")){
                                    DecorateWrongButton(btnA);
                                }else if(userAnswer.equals("2")){
                                    DecorateWrongButton(btnB);
                                }else if(userAnswer.equals("3")){
                                    DecorateWrongButton(btnC);
                                }

                            }


                            // Values are read again from preferences; a wrong or missing answer
                            // removes the right to continue.
                            String CorrectAnswer = getInfo("quizAns");
                            if(!getInfo("userAnswer").equals(CorrectAnswer)) {

                                saveInfoMainActivity("canContinue","0");
                                MyLog.i("Trivia","quiz act canContinue 0 line 307");
                                String eliminatedShown=getInfo("eliminatedShown");
                                String lastQuestion=getInfo("lastQuestion");
                                MyLog.i("Trivia","eliminatedShown "+eliminatedShown+" - lastQuestion "+lastQuestion);
                                // The extra-chance check runs only the first time the player is
                                // out and only when lastQuestion is exactly "0"; a missing
                                // lastQuestion reads as "" and skips it.
                                if(eliminatedShown.equals("0") && lastQuestion.equals("0")){
                                    new CheckBalanceLivesTask().execute();
                                }

                            }

                            // Shares the countDownTimer field with the question countdown.
                            startTimerStat(Constants.POPUPSTATCLOSE_TIMER);
                        }
                    }, mydelay);

                    MyLog.i("Trivia","received showstatistic: ");

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver4),
                new IntentFilter("showstatistic")
        );

        broadcastReceiver5=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("syncVid")) {
                    MyLog.i("Trivia","received syncVid: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver5),
                new IntentFilter("syncVid")
        );

        broadcastReceiver6=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("showWin")) {
                    // Builds the winners popup and starts fetching the list.
                    showWinner();

                    MyLog.i("Trivia","received showWin: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver6),
                new IntentFilter("showWin")
        );

        broadcastReceiver7=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","received broadcast: "+intent.toString());

                if (intent.getAction().equals("finish_quiz")) {
                    // FinishQuiz submits the player as a winner only if canContinue is still "1".
                    FinishQuiz();

                    MyLog.i("Trivia","received showWin: ");
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver7),
                new IntentFilter("finish_quiz")
        );

        broadcastReceiver8=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","dashboard received broadcast popup: "+intent.toString());

                if (intent.getAction().equals("sendpoll")) {
                    // Sent by the answer buttons; the task posts the stored answer to the backend.
                    new sendAnswerTask().execute();
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver8),
                new IntentFilter("sendpoll"));

        broadcastReceiver9=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","dashboard received broadcast tech difficulties: "+intent.toString());

                if (intent.getAction().equals("techDifficulties")) {
                    // The difficulties screen opens on top; this activity stays in the back stack.
                    Intent i = new Intent(QuizActivity.this, TechDifficultiesActivity.class);
                    startActivity(i);

                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver9),
                new IntentFilter("techDifficulties")
        );

        broadcastReceiver10=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                MyLog.i("Trivia","new message: "+intent.toString());

                if (intent.getAction().equals("newchatmsg")) {

                    String newmsg=intent.getExtras().getString("newmsg");
                    String newsender=intent.getExtras().getString("newsender");
                    MyLog.i("Trivia","new message: "+newmsg);

                    String oldmessage = chatListBox.getText().toString();
                    String newmessage = newsender+": "+newmsg;

                    // The message is added with the sender's name coloured.
                    addMessage(newsender,newmsg);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver((broadcastReceiver10),
                new IntentFilter("newchatmsg"));


        broadcastReceiverNetwork=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.i("Trivia","network change: "+intent.toString());

                // NetworkUtil classifies the connection. "slow" stops the stream, "fast" rebuilds
                // the player and checks continuity, and any other result only warns.
                if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    String networkStatus = NetworkUtil.getNetworkClass(QuizActivity.this);
                    Log.e("Network Receiver ", "" + networkStatus);
                    if (networkStatus.equals("slow")) {

                        showToast(Constants.SLOW_NETWORK_DETECTED);
                        releasePlayer();
                    } else if (networkStatus.equals("fast")) {

                        // Release comes first because createPlayer returns early while a player
                        // exists.
                        releasePlayer();
                        createPlayer();

                        mHandler.postDelayed(
                                new Runnable() {
                                    public void run() {

                                        // Two seconds after reconnecting, the server decides
                                        // whether this player may still answer, which can set
                                        // canContinue either way.
                                        new quizContinuityTask().execute();

                                    }
                                },
                                2000);

                    } else {
                        showToast(Constants.NO_INTERNET);
                    }

                }
            }
        };
        this.registerReceiver(broadcastReceiverNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        // mLayout must be set before the stream-URL reply arrives, because SLDPsetup adds the
        // SurfaceView to it.
        mLayout = (AspectFrameLayout) findViewById(R.id.player_afl);
        mIndicator = (ProgressBar) findViewById(R.id.indicator);

        new rtmpServerTask().execute();

        // Hides a soft keyboard only if some view already holds focus at this point.
        HideKeyboard();
    }

    /**
     * The config is stored before the SurfaceView is added, since adding it leads to
     * surfaceCreated and createPlayer, which does nothing without a config.
     */
    private void SLDPsetup(String thisStreamURL){

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        xHandler = new Handler();
        // The detector forwards to MyGestureListener when fed events by MyOnTouchListener.
        mDetector = new GestureDetectorCompat(this,new MyGestureListener());
        createConfig(thisStreamURL);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(surfaceCallback);
        mLayout.addView(surfaceView);

    }

    /**
     * Overrides the player listener interface's handler accessor; it returns null until SLDPsetup
     * has run.
     */
    @Override
    public Handler getHandler() {
        return xHandler;
    }

    /**
     * The resolution limit is the full system display size, e.g. 1080 by 1920 on such a screen.
     */
    private void createConfig(String uri) {
        StreamConfig config = new StreamConfig();
        config.uri = uri; // video url
        config.resolutionLimit = new SldpPlayer.Size(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        MyLog.i("Trivia","screen: "+config.resolutionLimit);
        mSavedConfig = config;
    }

    /**
     * Feeds every touch to the gesture detector and returns true, consuming the event.
     */
    private class MyOnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event){
            MyLog.i("Trivia","SurfaceView: onTouch");
            mDetector.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Claims confirmed single taps and does nothing else with them.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "Gestures";
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }
    }

    @Override
    protected void onPause() {
        MyLog.i("Trivia","onPause "+Util.SDK_INT);

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 14) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i("Trivia",">>>>>>>>>> onResume" + Util.SDK_INT);

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 14) {
        }

        MyLog.i("Trivia","onStop");
    }

    @Override
    protected void onDestroy() {
        // Teardown order: player first, then pending delayed popups, timers, the winners dialog
        // and finally the receivers, so no callback touches views after the screen is gone.
        super.onDestroy();

        releasePlayer();

        if (Util.SDK_INT > 14) {
        }

        try {
            // Removes every pending runnable, including question or statistics popups still
            // waiting out their delay.
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            MyLog.i("Trivia","mhandler exception: "+e.toString());
        }

        // Only timers that were started are non-null; countDownTimer holds whichever of the
        // question or statistics timers started last.
        for (CountDownTimer timer : new CountDownTimer[]{countDownTimer,countDownTimer2,countDownTimerLate,countDownTimerExtra,countDownTimerSplash}) {
            if (timer != null) {
                timer.cancel();
            }
        }
        // The winners' fetch, if still running, takes its dialog with the screen; its later
        // dismiss then does nothing.
        if (winnersTask != null) {
            winnersTask.progressDialog.dismiss();
        }

        // Every receiver registered in onCreate is removed here; the network receiver through the
        // context it was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver2);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver3);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver4);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver5);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver6);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver7);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver8);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver9);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver10);
        unregisterReceiver(broadcastReceiverNetwork);

        MyLog.i("Trivia","ondestroy");


    }

    /**
     * super is not called, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {
        MyLog.i("Trivia","back btn pressed");
    }

    public String escapeUnicodeText(String input) {
        StringBuilder b = new StringBuilder(input.length());
        Formatter f = new Formatter(b);
        for (char c : input.toCharArray()) {
            if (c < 128) {
                b.append(c);
            } else {
                f.format("\\u%04x", (int) c);
            }
        }
        return b.toString();
    }

    /**
     * Encodes to UTF-8 and decodes back, which gives the same text for well-formed input; it
     * returns "" only if the charset lookup throws.
     */
    public String getUnicodeString(String sentence) {
        String zawgyi="";
        byte ptext[] = new byte[0];
        try {
            ptext = sentence.getBytes("UTF8");
            String value = new String(ptext, "UTF8");
            zawgyi = value;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return zawgyi;
    }

    /**
     * Appends one line as name, colon and text to the chat view, then scrolls to the end.
     */
    private void addMessage(String username, String message) {

        // fromHtml strips tags and decodes entities, e.g. a &amp; b becomes a & b.
        String newmessage = Html.fromHtml(message).toString();

        String line = username +": "+ newmessage + "\n";

        Spannable word = new SpannableString(line);

        // The colour spans the name plus the colon, e.g. for "Ann" the first four characters,
        // "Ann:".
        word.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBoxBackground2)), 0, username.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        chatListBox.append(word);

        // Distance from the top of the text's last line to the view's visible height.
        int scrollAmount = chatListBox.getLayout().getLineTop(chatListBox.getLineCount()) - chatListBox.getHeight();
        // if there is no need to scroll, scrollAmount will be <=0
        if (scrollAmount > 0)
            chatListBox.scrollTo(0, scrollAmount);
        else
            chatListBox.scrollTo(0, 0);

        // automatically scroll down
        chat_ScrollView.post(new Runnable() {
            @Override
            public void run() {
                chat_ScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    /**
     * Uses the physical horizontal dpi rather than the density bucket: at xdpi 320, 100 px gives
     * 100 / 2 = 50.
     */
    private int convertPxToDp(int px){
        Resources r = Resources.getSystem();
        int dp = Math.round(px / (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;

    }

    /**
     * Same scale as convertPxToDp but in reverse, from this activity's resources: 20 dp at xdpi
     * 420 gives 20 × 2.625 = 52.5, rounded to 53.
     */
    private int convertDpToPx(int dp) {
        Resources r = getResources();

        int px = Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return px;
    }

    private void startTimer(int seconds) {

        // Any earlier countdown sound is released before a new one is created.
        stopPlaying();
        mp = MediaPlayer.create(this, R.raw.positive_elect10s);

        // create returns null when the sound cannot be prepared; the question then runs without
        // sound.
        if (mp == null) {
            Log.v("Trivia", "Create() on MediaPlayer failed.");
        }
        else {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.release();
                }
            });
            mp.start();
        }

        // The result badge stays hidden until TimesUP fills it.
        btnrightwrong = (Button)popupContentView.findViewById(R.id.btnrightwrong);
        btnrightwrong.setVisibility(View.INVISIBLE);

        // Ticks every 100 ms and shows whole seconds left, e.g. 9950 ms shows 9 and 950 ms shows
        // 0.
        countDownTimer =  new CountDownTimer(seconds*1000, 100) {

            public void onTick(long millisUntilFinished) {

                long timeleft=millisUntilFinished / 1000;
                pb.setProgress((int)timeleft);
                String left=""+timeleft;

                texttimer.setText(left);
            }

            public void onFinish() {
                // The time-up path runs only if the last tick displayed "0". If ticking stopped
                // earlier, e.g. the last tick came at 1050 ms and showed 1, the display resets to
                // the full QUIZTIMER and the popup stays open.
                if(texttimer.getText().equals("0")){
                    texttimer.setText("STOP");

                    // TimesUP updates the buttons and canContinue before the question popup is
                    // dismissed.
                    TimesUP();
                    popupWindow.dismiss();

                }else{
                    texttimer.setText(Integer.toString(Constants.QUIZTIMER));
                    pb.setProgress(seconds);
                }
            }
        }.start();
    }

    /**
     * Locks the answers and fills the result badge. No answer means eliminated = 2 and canContinue
     * "0", which picks the second emoji. An answered player still in ("1") gets the first emoji;
     * one already out keeps eliminated = 0 and also gets the first. Every branch uses the
     * eliminated background.
     */
    private void TimesUP(){

        btnA.setEnabled(false);
        btnB.setEnabled(false);
        btnC.setEnabled(false);

        MyLog.i("Trivia","userAnswer: "+userAnswer+" quizAns "+quizAns);
        String disabledButtonText;

        int eliminated=0;
        int padPixel = convertDpToPx(20);
        int padPixel2 = convertDpToPx(0);

        if(getInfo("userAnswer").equals("")){
            //no answer
            eliminated=2;
            saveInfoMainActivity("canContinue","0");
            MyLog.i("Trivia","popup change canContinue 0 line 506");
        }

        texttimer.setText(R.string.tx_timesup);

        btnrightwrong.setVisibility(View.VISIBLE);

        btnrightwrong.setTextColor(getResources().getColor(R.color.colorWhite));
        if(getInfo("canContinue").equals("1")){
            disabledButtonText = Emoji.getEmojiByUnicode(0x1F611)  + " "  + getResources().getString(R.string.tx_quiz_timeisup);
            btnrightwrong.setText(disabledButtonText);
            btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_eliminated));
        }else{
            if(eliminated==1){
                disabledButtonText = Emoji.getEmojiByUnicode(0x1F611)  + " "  + getResources().getString(R.string.tx_quiz_timeisup);
                btnrightwrong.setText(disabledButtonText);
                btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_eliminated));
            }else if(eliminated==2){
                disabledButtonText = Emoji.getEmojiByUnicode(0x1F644)  + " "  + getResources().getString(R.string.tx_quiz_timeisup);
                btnrightwrong.setText(disabledButtonText);
                btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_eliminated));
            }else{
                disabledButtonText = Emoji.getEmojiByUnicode(0x1F611)  + " "  + getResources().getString(R.string.tx_quiz_timeisup);
                btnrightwrong.setText(disabledButtonText);
                btnrightwrong.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_eliminated));
            }



        }

        btnrightwrong.setPadding(padPixel,padPixel2,padPixel,padPixel2);

        MyLog.i("Trivia","eliminated "+eliminated);
    }

    /**
     * Closes the whole activity once the given seconds have passed; its ticks do nothing.
     */
    private void startTimerPopUpCloser(int seconds) {

        countDownTimer2 =  new CountDownTimer(seconds*1000, 100) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                finish();

            }
        }.start();
    }

    /**
     * nextInt(100) returns 0 to 99 inclusive.
     */
    private int RandomMargin(){

        Random r = new Random();
        int avgTime = r.nextInt(100-0) + 0;

        return avgTime;
    }

    /**
     * Each Decorate method swaps the background drawable and sets a 20 dp left padding with the
     * other sides at 0; they differ only in the drawable.
     */
    private void DecorateSelectedButton(Button btnDecor){

        int padPixel = convertDpToPx(20);
        btnDecor.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_round_useranswer));
        btnDecor.setPadding(padPixel,0,0,0);

    }

    private void DecorateDisabledButton(Button btnDecor){


        int padPixel = convertDpToPx(20);
        btnDecor.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_roundgrey));
        btnDecor.setPadding(padPixel,0,0,0);

    }

    private void DecorateCorrectButton(Button btnDecor){

        int padPixel = convertDpToPx(20);
        btnDecor.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_round_correctanswer));
        btnDecor.setPadding(padPixel,0,0,0);

    }

    private void DecorateWrongButton(Button btnDecor){

        int padPixel = convertDpToPx(20);
        btnDecor.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.button_round_wronganswer));
        btnDecor.setPadding(padPixel,0,0,0);

    }

    /**
     * Fetches the stream URL and, on success, sets up the player surface.
     */
    public class rtmpServerTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchRtmpServer(params);
        }

        protected String fetchRtmpServer(Void... params) {
            String response = rtmpServer();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleRtmpServerResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                // Boolean.valueOf is true only for "true" in any letter case; any other text
                // counts as failure.
                success =  Boolean.valueOf((json.getString("success")));
                // "data" is read before success is checked, so a failure reply without it lands in
                // the catch and only logs.
                String thisStreamURL = json.getString("data");

                if(success){

                    SLDPsetup(thisStreamURL);

                    MyLog.i("Trivia","createplayer: "+thisStreamURL);

                }
                else{
                    String reason=json.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(), reason);

                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleRtmpServerResponse(response);
        }
    }

    /**
     * Runs on the task's background thread and passes the stored jwt with the request.
     */
    public String rtmpServer() {

        String jwt=getInfo("jwt");

        WebRequest webreq = new WebRequest();
        String resultd = webreq.GetServiceCallSecure("https://quiz-backend.example/api/v5/rtmpServer",jwt);
        MyLog.i("Trivia","WebRequest: "+resultd);
        return resultd;

    }




    /**
     * Asks the server whether this player may still answer and stores the verdict in canContinue.
     */
    public class quizContinuityTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchQuizContinuity(params);
        }

        protected String fetchQuizContinuity(Void... params) {
            String response = quizContinuity();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleQuizContinuityResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){

                    saveInfoMainActivity("canContinue","1");

                }
                else{

                    saveInfoMainActivity("canContinue","0");
                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleQuizContinuityResponse(response);
        }
    }

    /**
     * The identity is the country code and number joined, then URL-encoded, e.g. "+44" and "7000"
     * become %2B447000.
     */
    public String quizContinuity() {


        String jwt=getInfo("jwt");

        WebRequest webreq = new WebRequest();
        String resulta = webreq.GetServiceCallSecure("https://quiz-backend.example/api/v5/quizContinuity/"+Uri.encode(countrycode+phonenumber),jwt);
        MyLog.i("Trivia","https://quiz-backend.example/api/v5/quizContinuity/"+countrycode+phonenumber);
        MyLog.i("Trivia","quizContinuity WebRequest: "+resulta);
        return resulta;
    }

    /**
     * Checks the player's quiz status when the screen opens. Success keeps canContinue "1" and
     * shows the server's reason. Failure marks a late joiner: canContinue "0", useExtraChance "1"
     * so a later wrong answer goes straight to the no-extra popup, and a late-join popup that
     * closes itself after five seconds.
     */
    public class QuizStatusTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchQuizStatus(params);
        }

        protected String fetchQuizStatus(Void... params) {
            String response = QuizStatus();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleQuizStatusResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){

                    saveInfoMainActivity("canContinue","1");
                    MyLog.i("Trivia","quiz change canContinue 1 line 491");
                    String reason=json.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(), reason);

                }
                else{

                    saveInfoMainActivity("canContinue","0");
                    saveInfoMainActivity("useExtraChance","1");
                    MyLog.i("Trivia","quiz change canContinue 0 line 499");

                    String lateJoinPoppedBefore=getInfo("lateJoinPoppedBefore");
                    MyLog.i("Trivia","lateJoinPoppedBefore "+lateJoinPoppedBefore);

                    if(!lateJoinPoppedBefore.equals("1")) {

                        saveInfoMainActivity("lateJoinPoppedBefore", "0");

                        popupContentViewLate = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_late_join, null);
                        popupWindowLate = new PopupWindow(QuizActivity.this);
                        popupWindowLate.setContentView(popupContentViewLate);
                        popupWindowLate.setWidth(popupWidth);
                        popupWindowLate.setHeight(popupHeightLate);
                        popupWindowLate.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popupWindowLate.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        popupWindowLate.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                        popupWindowLate.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                        close = (ImageView) popupContentViewLate.findViewById(R.id.imgClose);
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindowLate.dismiss();
                            }
                        });

                        // Five seconds with 100 ms ticks; the ticks change nothing, and the finish
                        // dismisses the popup.
                        countDownTimerLate = new CountDownTimer(5000, 100) {

                            public void onTick(long millisUntilFinished) {
                                long timeleft = millisUntilFinished / 1000;
                            }

                            public void onFinish() {

                                countDownTimerLate.cancel();
                                MyLog.i("Trivia", "countdown cancel");
                                popupWindowLate.dismiss();
                            }
                        }.start();


                    }
                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleQuizStatusResponse(response);
        }
    }

    /**
     * Reads the identity from preferences rather than the fields, because this task is started in
     * onCreate before those fields are assigned.
     */
    public String QuizStatus() {

        String country_code=getInfo("countrycode");
        String phonenumber=getInfo("phonenumber");

        String jwt=getInfo("jwt");

        WebRequest webreq = new WebRequest();
        String resulta = webreq.GetServiceCallSecure("https://quiz-backend.example/api/v5/quisStatus/"+Uri.encode(country_code+phonenumber),jwt);
        MyLog.i("Trivia","https://quiz-backend.example/api/v5/quisStatus/"+country_code+phonenumber);
        MyLog.i("Trivia","QuizStatus WebRequest: "+resulta);
        return resulta;
    }


    /**
     * Resets and stops the current sound, printing any exception; the finally block still releases
     * it and clears the field so startTimer creates a fresh one.
     */
    private void stopPlaying() {
        if (mp != null) {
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
     * Runs after a wrong or missing answer. A successful reply with useExtraChance "0" offers an
     * extra chance with a five-second countdown. Otherwise, or when the server reports failure, it
     * shows the no-extra popup with the player's correct count, closes it after five seconds and
     * sets eliminatedShown so later statistics do not repeat the check.
     */
    public class CheckBalanceLivesTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchBalanceLives(params);
        }

        protected String fetchBalanceLives(Void... params) {
            String response = CheckBalanceLives();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleBalanceLivesResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){

                    // A success reply must carry "data"; without it the JSONException skips both
                    // popups.
                    String balanceLives=json.getString("data");

                    if(getInfo("useExtraChance").equals("0")){

                    popupContentViewExtra = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_xtra,null);
                    popupWindowExtra = new PopupWindow(QuizActivity.this);
                    popupWindowExtra.setContentView(popupContentViewExtra);
                    popupWindowExtra.setWidth(popupWidth);
                    popupWindowExtra.setHeight(popupHeight);
                    popupWindowExtra.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindowExtra.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                    popupWindowExtra.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    popupWindowExtra.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                        usingxtra=(TextView) popupContentViewExtra.findViewById(R.id.tv_pleaseupdate);
                        countDownTimerExtra = new CountDownTimer(5000, 100) {

                            public void onTick(long millisUntilFinished) {
                                long timeleft = millisUntilFinished / 1000;

                                // The countdown sentence embeds whole seconds left, e.g. 4 at 4200
                                // ms.
                                String message="Użyj dodatkowej szansy w "+timeleft+" sekund";
                                usingxtra.setText(message);
                            }

                            public void onFinish() {
                                countDownTimerExtra.cancel();
                                MyLog.i("Trivia","countdown cancel");
                                popupWindowExtra.dismiss();
                            }
                        }.start();


                        Button btnOk=(Button)popupContentViewExtra.findViewById(R.id.btnnotnow);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            MyLog.i("Trivia","continue call use extra chance func");
                            // The button asks the server to spend an extra life; useExtraTask
                            // restores canContinue on success.
                            new useExtraTask().execute();

                        }

                    });

                    }else{

                        popupContentViewExtra = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_no_extra,null);
                        popupWindowExtra = new PopupWindow(QuizActivity.this);
                        popupWindowExtra.setContentView(popupContentViewExtra);
                        popupWindowExtra.setWidth(popupWidth);
                        popupWindowExtra.setHeight(popupHeight);
                        popupWindowExtra.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        popupWindowExtra.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                        popupWindowExtra.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                        popupWindowExtra.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                        // Refreshed because CorrectlyAnswered builds its request from these
                        // fields.
                        phonenumber=getInfo("phonenumber");
                        countrycode=getInfo("countrycode");
                        quizIDSession=getInfo("quizIDSession");

                        new CorrectlyAnsweredTask().execute();

                        ImageView btnClose=(ImageView) popupContentViewExtra.findViewById(R.id.imgClose);
                        btnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                popupWindowExtra.dismiss();

                            }
                        });

                        startTimerNoExtra(5);

                        // Marks the elimination popup as shown so the statistics step does not
                        // start this check again.
                        saveInfoMainActivity("eliminatedShown","1");


                    }

                }
                else{

                    popupContentViewExtra = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_wrong_no_extra,null);
                    popupWindowExtra = new PopupWindow(QuizActivity.this);
                    popupWindowExtra.setContentView(popupContentViewExtra);
                    popupWindowExtra.setWidth(popupWidth);
                    popupWindowExtra.setHeight(popupHeight);
                    popupWindowExtra.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindowExtra.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                    popupWindowExtra.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    popupWindowExtra.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                    phonenumber=getInfo("phonenumber");
                    countrycode=getInfo("countrycode");
                    quizIDSession=getInfo("quizIDSession");

                    new CorrectlyAnsweredTask().execute();

                    ImageView btnClose=(ImageView) popupContentViewExtra.findViewById(R.id.imgClose);
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            popupWindowExtra.dismiss();

                        }
                    });

                    startTimerNoExtra(5);

                    saveInfoMainActivity("eliminatedShown","1");

                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleBalanceLivesResponse(response);

        }
    }

    /**
     * Uses the identity fields assigned in onCreate, URL-encoded as in quizContinuity.
     */
    public String CheckBalanceLives() {

        String jwt=getInfo("jwt");
        String result = new WebRequest().GetServiceCallSecure("https://quiz-backend.example/api/v5/balanceLives/"+Uri.encode(countrycode+phonenumber),jwt);
        MyLog.i("Trivia","balanceLives WebRequest: "+result);
        return result;
    }

    /**
     * Closes the statistics popup after the given seconds; it reuses the countDownTimer field.
     */
    private void startTimerStat(int seconds) {


        countDownTimer =  new CountDownTimer(seconds*1000, 100) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                popupWindowStat.dismiss();

            }
        }.start();
    }

    /**
     * Closes the extra-chance popup after the given seconds; it reuses countDownTimerExtra.
     */
    private void startTimerNoExtra(int seconds) {


        countDownTimerExtra =  new CountDownTimer(seconds*1000, 100) {

            public void onTick(long millisUntilFinished) {
                String left=""+millisUntilFinished / 1000;
            }

            public void onFinish() {

                popupWindowExtra.dismiss();

            }
        }.start();
    }

    /**
     * Fetches winner names as a JSON array of strings and animates them over the layout; optString
     * turns a missing or null entry into "".
     */
    public class getWinnerTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchWinner(params);
        }

        protected String fetchWinner(Void... params) {
            String response = getWinner();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleWinnerResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){

                    JSONArray jsonArray = json.getJSONArray("data");

                    String[] stringArray = new String[jsonArray.length()];

                    for (int i = 0; i < stringArray.length; i++) {
                        stringArray[i] = jsonArray.optString(i);

                    }

                    showWinnersAnimate(stringArray);

                }
                else{
                    String reason=json.getString("reason");
                    CustomToast.MakeToastLong(getApplicationContext(), reason);
                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleWinnerResponse(response);

        }
    }

    /**
     * The session id from preferences goes into the request path without encoding.
     */
    public String getWinner() {

        String quizIDSession="";
        HashMap<String, String> params = new HashMap<>();

        quizIDSession=getInfo("quizIDSession");

        String jwt=getInfo("jwt");
        String result = new WebRequest().GetServiceCallSecure("https://quiz-backend.example/api/v5/theWinners/"+quizIDSession,jwt);
        MyLog.i("Trivia","WebRequest: "+quizIDSession+result);
        return result;
    }
    /**
     * Fetches the winner list for the winners popup while showing a progress dialog.
     */
    public class getWinnersTask extends AsyncTask<Void, Void, String> {

        private ProgressDialog progressDialog = null;
        private Context mcontext = null;

        /**
         * The context must be an activity, since it hosts the ProgressDialog.
         */
        getWinnersTask(Context context){
            mcontext = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(mcontext);

            this.progressDialog.setMessage("Please Wait");
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchWinners(params);
        }

        protected String fetchWinners(Void... params) {
            String response = getWinners();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleWinnersResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){


                    JSONArray jsonArray = json.getJSONArray("data");
                    MyLog.i("Trivia",jsonArray.toString());

                    String winnerName,img,money,position;

                    HashMap<String, String> hashMap = new HashMap<>();
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject object = jsonArray.getJSONObject(i);
                        // Each entry must have n, username, img and money; a missing key throws
                        // and stops the parse, leaving the adapter unset.
                        position=object.getString("n");
                        winnerName = object.getString("username");
                        img=object.getString("img");
                        money=object.getString("money");

                        MyLog.i("Trivia","winner: "+winnerName);

                        listWinner.add(new ListWinner(position,winnerName,img,money));

                    }

                }

                // Runs after a failed reply too, and then shows the list created by showWinner,
                // which is empty.
                adapter = new WinnerAdapter(listWinner, getApplicationContext());
                recyclerView.setAdapter(adapter);

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }

            // Outside the try, so the dialog closes whether parsing succeeded or threw.
            this.progressDialog.dismiss();
        }

        protected void onPostExecute(String response) {
            handleWinnersResponse(response);

        }
    }

    /**
     * Same session id as getWinner, also unencoded.
     */
    public String getWinners() {

        String quizIDSession=getInfo("quizIDSession");
        String jwt=getInfo("jwt");
        String result = new WebRequest().GetServiceCallSecure("https://quiz-backend.example/api/v5/showTheWinners/"+quizIDSession,jwt);
        MyLog.i("Trivia","WebRequest: "+result);
        return result;
    }

    public void HideKeyboard(){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; a missing key returns "", which is why callers compare with "" or
     * "0".
     */
    public String getInfo(String key){
        SharedPreferences settings;
        settings = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        String value = settings.getString(key, "");
        return value;
    }

    /**
     * apply updates the in-memory copy at once and writes to disk later, so a getInfo right after
     * sees the new value.
     */
    public void saveInfoMainActivity(String key,String value){
        SharedPreferences.Editor editor;

        editor = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0).edit();

        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Correctness is worked out on the device: quizAns "2" with userAnswer "2" sends correct "1",
     * while "" or a different answer sends "0".
     */
    public String sendAnswer() {

        String quizID=getInfo("quizID");
        String phonenumber=getInfo("phonenumber");
        String country_code=getInfo("countrycode");

        String correctAnswer = getInfo("quizAns");
        String userAnswer = getInfo("userAnswer");
        String correct="0";
        if(correctAnswer.equals(userAnswer)){
            correct="1";
        }

        String result = "empty";
        HashMap<String, String> params = new HashMap<>();

        params.put("id",quizID);
        params.put("answer",userAnswer);
        params.put("phonenumber",country_code+phonenumber);
        params.put("correct",correct);

        MyLog.i("Trivia","id: "+quizID);
        MyLog.i("Trivia","answer: "+userAnswer);
        MyLog.i("Trivia","phonenumber: "+country_code+phonenumber);
        MyLog.i("Trivia","correct: "+correct);

        String jwt=getInfo("jwt");
        result = new WebRequest().makeWebServiceCall("https://quiz-backend.example/api/v5/sendPoll", WebRequest.POST, params,jwt);
        MyLog.i("Trivia","WebRequest: "+result);
        return result;
    }

    /**
     * Posts the answer. On failure canContinue becomes "0" and the reason is shown.
     */
    public class sendAnswerTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchSendAnswer(params);
        }

        protected String fetchSendAnswer(Void... params) {
            String response = sendAnswer();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleSendAnswerResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf((json.getString("success")));
                // "reason" is read before success is checked, so a reply without it skips the
                // failure branch and leaves canContinue unchanged.
                String reason=json.getString("reason");

                if(success){

                    MyLog.i("Trivia","reason "+reason);

                }
                else{

                    saveInfoMainActivity("canContinue","0");
                    MyLog.i("Trivia","dashboard change canContinue 0 line 2203");

                    CustomToast.MakeToastLong(getApplicationContext(), reason);

                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleSendAnswerResponse(response);

        }
    }

    /**
     * Builds the winners popup, gives it a fresh empty list and a vertical RecyclerView, then
     * starts getWinnersTask, which fills the list and sets the adapter.
     */
    private void showWinner(){

        MyLog.i("Trivia","showWinner");



        popupContentViewWin = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_winner,null);
        popupWindowWin = new PopupWindow(QuizActivity.this);
        popupWindowWin.setContentView(popupContentViewWin);
        popupWindowWin.setWidth(popupWidth);
        popupWindowWin.setHeight(popupHeight);
        popupWindowWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindowWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        popupWindowWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindowWin.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);


        close=(ImageView) popupContentViewWin.findViewById(R.id.btnclose);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                popupWindowWin.dismiss();

            }
        });

        listWinner=new ArrayList<>();
        recyclerView=(RecyclerView) popupContentViewWin.findViewById(R.id.recyclerView);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter changes; up
        // to 20 off-screen rows keep their views.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        winnersTask = new getWinnersTask(this);
        winnersTask.execute();

    }

    /**
     * Adds one white TextView per name to the root layout. Each step moves top by 50 and the other
     * margins by 10, e.g. the first name at top 50 and left 10, the second at 100 and 20. Each
     * view slides its x to left plus 60 over six seconds, and the loop sleeps 300 ms after each
     * view on the calling thread.
     */
    private void showWinnersAnimate(String[] winners){


        int top=0;
        int bottom=0;
        int left=0;
        int right=0;

        TextView[] myTextViews=new TextView[winners.length];

        for (int i = 0; i < winners.length; i++){

            myTextViews[i] = new TextView(this);
            myTextViews[i].setText(winners[i]);
            myTextViews[i].setTextColor(getResources().getColor(R.color.colorWhite));
            myTextViews[i].setTag(0);
            top+=50;
            left+=10;
            right+=10;
            bottom+=10;


            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.setMargins(left, top, right, bottom);
            myTextViews[i].setLayoutParams(layoutParams);
            rL.addView(myTextViews[i]);

            ObjectAnimator mover = new ObjectAnimator();
            ObjectAnimator mover2 = ObjectAnimator.ofFloat(myTextViews[i], "y", top);
            ObjectAnimator mover3 = ObjectAnimator.ofFloat(myTextViews[i], "x", left+60);
            mover3.setDuration(6000);
            mover3.start();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posts the session id and the joined country code and number as the winner's username.
     */
    public String sendWinner() {

        String phonenumber=getInfo("phonenumber");
        String country_code=getInfo("countrycode");

        String quizIDSession=getInfo("quizIDSession");


        String result = "empty";
        HashMap<String, String> params = new HashMap<>();

        params.put("idquiz",quizIDSession);
        params.put("username",country_code+phonenumber);
        String jwt=getInfo("jwt");
        result = new WebRequest().makeWebServiceCall("https://quiz-backend.example/api/v5/saveWinner", WebRequest.POST, params,jwt);
        MyLog.i("Trivia","WebRequest: "+result);
        return result;
    }

    /**
     * Submits the player as a winner; on success shows a splash popup for two seconds, otherwise
     * toasts the reason.
     */
    public class sendWinnerTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchSendWinner(params);
        }

        protected String fetchSendWinner(Void... params) {
            String response = sendWinner();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleSendWinnerResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success = Boolean.valueOf((json.getString("success")));
                // Read before success is checked, so a reply without "reason" goes to the catch
                // and shows nothing.
                String reason=json.getString("reason");

                if(success){

                    MyLog.i("Trivia","reason "+reason);

                    popupContentViewSplash = LayoutInflater.from(QuizActivity.this).inflate(R.layout.activity_pop_up_win,null);
                    popupWindowSplash = new PopupWindow(QuizActivity.this);
                    popupWindowSplash.setContentView(popupContentViewSplash);
                    popupWindowSplash.setWidth(popupWidth);
                    popupWindowSplash.setHeight(popupHeight);
                    popupWindowSplash.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    popupWindowSplash.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
                    popupWindowSplash.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                    popupWindowSplash.showAtLocation(rL, Gravity.TOP, 0, popupFromTop);

                    countDownTimerSplash =  new CountDownTimer(2000, 100) {

                        public void onTick(long millisUntilFinished) {
                            long timeleft=millisUntilFinished / 1000;
                        }

                        public void onFinish() {
                            countDownTimerSplash.cancel();
                            MyLog.i("Trivia","countDownTimerSplash cancel");
                            popupWindowSplash.dismiss();
                        }
                    }.start();


                }
                else{

                    CustomToast.MakeToastLong(getApplicationContext(), reason);

                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleSendWinnerResponse(response);
        }
    }
    /**
     * Only players who were not eliminated, canContinue "1", submit themselves as winners.
     */
    private void FinishQuiz(){

        if(getInfo("canContinue").equals("1")){

            new sendWinnerTask().execute();

        }

    }

    /**
     * Fills the no-extra popup with how many questions the player answered correctly.
     */
    public class CorrectlyAnsweredTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchCorrectlyAnswered(params);
        }

        protected String fetchCorrectlyAnswered(Void... params) {
            String response = CorrectlyAnswered();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleCorrectlyAnsweredResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                // getString on a nested object returns its JSON text, so "data" parses whether the
                // server sends an object or a string holding one; it is read before success, so a
                // reply without it goes to the catch.
                JSONObject data=new JSONObject(json.getString("data"));

                if(success){

                    // The sentence embeds the correct and total counts, e.g. 7 and 12.
                    String message="Odpowiedziałeś poprawnie na "+data.getString("correct")+" z "+data.getString("total")+" pytań";

                    // Written into popupContentViewExtra, which the caller has just set to the
                    // no-extra layout.
                    TextView tvMessage=(TextView) popupContentViewExtra.findViewById(R.id.tv_pleaseupdate);
                    tvMessage.setText(message);

                }


            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleCorrectlyAnsweredResponse(response);
        }
    }

    /**
     * The identity is URL-encoded, while quizIDSession is appended as stored.
     */
    public String CorrectlyAnswered() {

        String jwt=getInfo("jwt");
        String result = new WebRequest().GetServiceCallSecure("https://quiz-backend.example/api/v5/correctlyAnswered/"+Uri.encode(countrycode+phonenumber)+"/"+quizIDSession,jwt);
        MyLog.i("Trivia","QuizStatus WebRequest: "+result);
        return result;
    }

    /**
     * Spends an extra life. The server's reason is shown either way; success restores canContinue
     * to "1"; the offer popup is dismissed whatever the result.
     */
    public class useExtraTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchUseExtra(params);
        }

        protected String fetchUseExtra(Void... params) {
            String response = useExtra();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleUseExtraResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));
                String reason=json.getString("reason");

                CustomToast.MakeToastLong(getApplicationContext(), reason);

                if(success) {

                        MyLog.i("Trivia", "can continue now 2613");
                        saveInfoMainActivity("canContinue","1");

                }

                popupWindowExtra.dismiss();


            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleUseExtraResponse(response);
        }
    }

    /**
     * Posts the joined country code and number as the only parameter.
     */
    public String useExtra() {

        String phonenumber=getInfo("phonenumber");
        String country_code=getInfo("countrycode");


        String result = "empty";
        HashMap<String, String> params = new HashMap<>();
        params.put("phonenumber",country_code+phonenumber);
        MyLog.i("Trivia","phonenumber: ");
        String jwt=getInfo("jwt");
        result = new WebRequest().makeWebServiceCall("https://quiz-backend.example/api/v5/useExtraLives", WebRequest.POST, params,jwt);
        MyLog.i("Trivia","useExtraLives WebRequest: "+result);
        return result;
    }

    /**
     * Shows the server's online-user count directly in the onlineuser view, without going through
     * preferences.
     */
    public class CountOnlineUserTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchOnlineUserCount(params);
        }

        protected String fetchOnlineUserCount(Void... params) {
            String response = CountOnlineUser();
            return response;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            reportProgress(values);
        }

        protected void reportProgress(Void... params) {
        }

        protected void handleOnlineUserCountResponse(String response) {

            MyLog.i("Trivia",response);
            Boolean success=false;

            try {

                JSONObject json = new JSONObject(response);
                success =  Boolean.valueOf((json.getString("success")));

                if(success){

                        String data=json.getString("data");
                        TextView tvData=(TextView) findViewById(R.id.onlineuser);
                        tvData.setText(data);

                }

            } catch (JSONException e) {

                e.printStackTrace();
                MyLog.i("Trivia",e.toString());
            }
        }

        protected void onPostExecute(String response) {
            handleOnlineUserCountResponse(response);
        }
    }

    /**
     * A GET with the stored jwt and no user-specific part in the path.
     */
    public String CountOnlineUser() {

        String jwt=getInfo("jwt");
        WebRequest webreq = new WebRequest();
        String resulta = webreq.GetServiceCallSecure("https://quiz-backend.example/api/v5/allUsers",jwt);
        MyLog.i("Trivia","QuizStatus WebRequest: "+resulta);
        return resulta;
    }



}
