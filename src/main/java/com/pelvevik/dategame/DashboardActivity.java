/*
 * Runs the app's main screen after login. On creation it refreshes the session token, reports the
 * device's public IP, asks the server for the stream and socket addresses, checks whether a quiz
 * is live and loads the user's profile and upcoming games, each as an AsyncTask. The rtmpServer
 * reply then opens either a websocket (EchoWebSocketListener) or a Smack chat connection
 * (MyLoginTask). Their incoming events are written into the shared preferences file behind
 * saveInfoMainActivity/getInfo and announced to other screens as local broadcasts. Those
 * preferences hold the shared state: the token under jwt, the two phone-number halves, the current
 * question, statistics and flags such as canContinue. Local broadcasts also arrive from other
 * screens to send chat text, close the socket or reload the profile, and a picked gallery image is
 * scaled, base64-encoded and posted as a form.
 */
package com.pelvevik.dategame;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class DashboardActivity extends AppCompatActivity {
    /**
     * Request code passed with the gallery chooser; onActivityResult acts only on a result
     * carrying this code together with RESULT_OK.
     */
    private static final int GALLERY_CAPTURE_IMAGE_REQUEST_CODE = 100;
    /**
     * 1000 is the WebSocket status for a normal close; socketStop sends it with the text Goodbye
     * !, and the listener class keeps its own copy of the same value for onClosing.
     */
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    private RelativeLayout rL;
    /**
     * Live-quiz panel. checkStartedTask and the OnGoing socket event make it visible, NextSession
     * and a failed checkStarted reply hide it, and tapping it opens QuizActivity.
     */
    private RelativeLayout rllive;
    private Button Leaderboard;
    private Button btnwatch;
    private Button LetsInvite;
    private Button MyBalance;
    private ImageView imgLeaderboard;
    private ImageView imgBalance;
    /**
     * Dialog shared by LoadingDialog and CloseLoadingDialog; CloseLoadingDialog dismisses
     * whichever dialog LoadingDialog created last, so it needs a LoadingDialog call before it.
     */
    private ProgressDialog mDialog;
    /**
     * Spinner shown while neither the socket nor the chat login is up: hidden when the websocket
     * opens or the chat login authenticates, shown again on failure or close.
     */
    private ProgressBar btnconnect;
    private TextView tx_title;
    private TextView tx_info;
    private TextView tx_nextdate;
    private ImageView img_setting;
    private ImageView img_notif;
    private TextView tx_username;
    private TextView zlotty;
    private ImageView img_photo;
    private ImageView img_left;
    private ImageView img_right;
    private TextView myearning;
    private ImageView close;
    private TextView theextrachance;
    private TextView thecorrectanswer;
    /**
     * Avatar view; tapping it opens the gallery chooser, and both the downloaded profile picture
     * and a newly picked image are shown here.
     */
    private CircleImageView SelectImageGallery;
    private Uri imageUri;
    /**
     * Push token read from preferences in onCreate; TokenReg sends it and TokenRegTask writes it
     * back once the reply parses.
     */
    private String devicetoken;
    /**
     * countrycode and phonenumber are the two halves of the user id, and most requests join them,
     * so "+1" and "5550100" give "+15550100". onCreate loads them from preferences and MyLoginTask
     * reloads them.
     */
    private String countrycode;
    private String phonenumber;
    /**
     * Connection built by ConnectToXmppServer and logged into by connected(); it is separate from
     * conn1.
     */
    private AbstractXMPPConnection mConnection;
    /**
     * Chat connection created by MyLoginTask; onDestroy and the live-panel click use it only when
     * Constants.SOCKET_OR_XMPP is "1".
     */
    private AbstractXMPPConnection conn1;
    // Every fetch's dialog, so a screen destroyed mid-fetch (turned or closed) closes those still
    // open, and the later dismiss in onPostExecute does nothing.
    private final ArrayList<ProgressDialog> progressDialogs = new ArrayList<>();
    private ImageView extraheart;
    /**
     * Main-thread handler created in onCreate; socket and chat callbacks post their view changes
     * through it, the periodic online-user broadcast runs on it, and onDestroy clears everything
     * queued on it.
     */
    private Handler mHandler;
    /**
     * Separator flag of bufferedWriterDataFN: true means the next pair is the first and gets no
     * leading "&".
     */
    private boolean check = true;
    private Uri fileUri;
    /**
     * Last picked gallery image after scaling; ImageUploadToServerFunction compresses it, so it
     * must be set before that call.
     */
    private Bitmap bitmap = null;
    /**
     * Form field name under which the base64 image text is posted.
     */
    private String ImagePath = "image_path";
    private String ServerUploadPath = "https://app.example/api/v5/androidUploadImage";
    /**
     * Current websocket. socketStart replaces it on every connect or reconnect, and socketStop,
     * sendChatMessage and onOpen act on whichever socket it holds at that moment.
     */
    private WebSocket ws;
    private BroadcastReceiver broadcastReceiver;
    private BroadcastReceiver broadcastReceiver2;
    private BroadcastReceiver broadcastReceiver3;
    private BroadcastReceiver broadcastReceiver4;
    private VideoView mVideoView;
    private String mCurrentPhotoPath;
    /**
     * Cleared by the updateusername receiver, so the profile reload that receiver starts, and
     * every later reload, skips the app-update popup; nothing in this class sets it back to true.
     */
    private Boolean showPopUpdate=true;
    private PopupWindow popupWindowOngoing;
    /**
     * arrinfo, arrnextdate and arrphoto are parallel lists filled by userPicTask, one entry per
     * upcoming game at the same index: caption, UTC start time text and photo URL.
     */
    private ArrayList<String> arrinfo;
    private ArrayList<String> arrnextdate;
    private ArrayList<String> arrphoto;
    /**
     * Client of the latest socketStart; a new one is built on each start and its executor is shut
     * down right after the socket request.
     */
    private OkHttpClient client;
    /**
     * 0 or 1: whether the OnGoing event has shown the live panel. OnGoing shows it only while 0
     * and sets 1; NextSession hides it only while 1 and sets 0, so repeated events of one kind
     * change nothing the second time.
     */
    private Integer ongoingshown=0;
    private View popupOngoing;
    /**
     * Position in the upcoming-game lists now shown; updatePrevNextGame keeps it within 0..size-1
     * (or -1 for an empty list), and userPicTask shows this same position again after a reload.
     */
    private int indexNextGame=0;
    private Uri picUri;
    private static final int REQUEST_WRITE_STORAGE = 777 ;

    // [START start socket 1332]

    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * Same value as the outer constant; this copy shadows it inside the listener.
         */
        private final int NORMAL_CLOSURE_STATUS = 1000;

        /**
         * Runs on OkHttp's socket thread. The plain text frame goes out at once; the login frame,
         * {"command":"login","token":jwt}, is built and sent on the main thread after the spinner
         * is hidden, using the token stored at that moment.
         */
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            webSocket.send("connection opened");

            // log in over the socket
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnconnect.setVisibility(View.GONE);
                    String jwt = getInfo("jwt");
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("command", "login");
                        obj.put("token", jwt);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sends through the ws field rather than the webSocket argument; both are the
                    // same object unless socketStart has replaced ws in the meantime.
                    ws.send(obj.toString());
                }
            });
        }

        /**
         * Every frame is parsed as a JSON object whose type string picks the branch. A frame that
         * is not JSON or lacks type throws and is dropped by the outer catch; an unknown type is
         * only logged. Branches that change views post to mHandler, the others write preferences
         * and send local broadcasts straight from the socket thread.
         */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject obj1 = new JSONObject(text);
                String str = obj1.getString("type");
                switch (str) {
                    case "NextSession":
                        // obj1 is captured by the runnable and read later on the main thread;
                        // nothing changes it after parsing, so the read sees the frame's values.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String publishDate=null;
                                String onlineUsers=null;
                                try {
                                    // A missing publishDate counts as "...", no date. A missing
                                    // onlineUsers leaves the value null, and saving null removes
                                    // the preference.
                                    publishDate = obj1.optString("publishDate", "...");
                                    onlineUsers = obj1.getString("onlineUsers");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                saveInfoMainActivity("onlineusers",onlineUsers);
                                Intent i = new Intent("updateonlineuser");
                                LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(i);
                                // The date text is parsed as UTC and formatted in the device's
                                // default zone, for example 18:30:00 UTC as 20:30 on a device at
                                // UTC+2; a text that does not match the pattern is caught and
                                // printed.
                                if (!publishDate.equals("...")) {
                                    SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
                                    sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    try {
                                        formatter.format(sdf_date.parse(publishDate));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                if(ongoingshown==1){
                                    MyLog.i("Trivia", "popup is here");
                                    rllive.setVisibility(View.GONE);
                                    MyLog.i("Trivia", "rllive gone 2405");
                                    ongoingshown=0;
                                }
                            }
                        });

                        break;
                    // ShowWinner, ToDashboard, HidePopup, FinishQuiz, SyncVideo and
                    // TechnicalDifficulties only relay the event as a local broadcast under their
                    // own action name, for whichever screen has registered for it.
                    case "ShowWinner":
                        Intent showWinner = new Intent("showWin");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showWinner);
                        break;
                    case "ToDashboard":
                        Intent todashboard = new Intent("todashboard");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(todashboard);
                        break;
                    // Fields are read in the order listed and getString throws at the first
                    // missing key, so that field and every later one stay null and saving them
                    // removes their keys. A frame without delay still saves question through
                    // lastQuestion but clears delay.
                    case "SendQuestion":
                        String question=null;
                        String questionansA=null;
                        String questionansB=null;
                        String questionansC=null;
                        String quesstionID=null;
                        String quizIDSession=null;
                        String nofQuestion=null;
                        String lastQuestion=null;
                        String delay=null;
                        String timestamp=null;

                        try {
                            question = obj1.getString("question");
                            questionansA = obj1.getString("ansA");
                            questionansB = obj1.getString("ansB");
                            questionansC = obj1.getString("ansC");
                            quesstionID = obj1.getString("questionId");
                            quizIDSession = obj1.getString("quizIDSession");
                            nofQuestion = obj1.getString("totalQuestion");
                            lastQuestion = obj1.getString("lastQuestion");
                            delay = obj1.getString("delay");
                            timestamp = obj1.getString("timestamp");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // userAnswer is set back to 0 before the new question is stored. apply
                        // updates the in-memory values at once, so a receiver reading preferences
                        // when showquestion arrives, which is sent only after every save, sees the
                        // new question.
                        saveInfoMainActivity("userAnswer", "0");
                        saveInfoMainActivity("question", question);
                        saveInfoMainActivity("ansA", questionansA);
                        saveInfoMainActivity("ansB", questionansB);
                        saveInfoMainActivity("ansC", questionansC);
                        saveInfoMainActivity("quizID", quesstionID);
                        saveInfoMainActivity("quizIDSession", quizIDSession);
                        saveInfoMainActivity("nofQuestion", nofQuestion);
                        saveInfoMainActivity("lastQuestion", lastQuestion);
                        saveInfoMainActivity("delay", delay);
                        Intent showquestion = new Intent("showquestion");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showquestion);
                        break;
                    // Same pattern as SendQuestion: eleven fields read in order, the first missing
                    // key leaves it and the rest null, then showstatistic is broadcast. quizAns is
                    // overwritten with the value this frame carries.
                    case "ShowStat":

                        String countA=null;
                        String countB=null;
                        String countC=null;
                        String percentCountA=null;
                        String percentCountB=null;
                        String percentCountC=null;
                        String oriquestion=null;
                        String oriansa=null;
                        String oriansb=null;
                        String oriansc=null;
                        String quizAns=null;
                        try {
                            countA = obj1.getString("countA");
                            countB = obj1.getString("countB");
                            countC = obj1.getString("countC");
                            percentCountA = obj1.getString("percentA");
                            percentCountB = obj1.getString("percentB");
                            percentCountC = obj1.getString("percentC");
                            oriquestion = obj1.getString("question");
                            oriansa = obj1.getString("ansA");
                            oriansb = obj1.getString("ansB");
                            oriansc = obj1.getString("ansC");
                            quizAns = obj1.getString("quizAns");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        saveInfoMainActivity("statA", countA);
                        saveInfoMainActivity("statB", countB);
                        saveInfoMainActivity("statC", countC);
                        saveInfoMainActivity("percentA", percentCountA);
                        saveInfoMainActivity("percentB", percentCountB);
                        saveInfoMainActivity("percentC", percentCountC);

                        saveInfoMainActivity("oriquestion", oriquestion);
                        saveInfoMainActivity("oriansa", oriansa);
                        saveInfoMainActivity("oriansb", oriansb);
                        saveInfoMainActivity("oriansc", oriansc);
                        saveInfoMainActivity("quizAns", quizAns);

                        Intent showstatistic = new Intent("showstatistic");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showstatistic);

                        break;
                    case "HidePopup":
                        Intent hidePopup = new Intent("finish_popup");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(hidePopup);

                        break;
                    case "FinishQuiz":
                        Intent finishQuiz = new Intent("finish_quiz");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(finishQuiz);

                        break;
                    case "SyncVideo":
                        Intent syncVid = new Intent("syncVid");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(syncVid);

                        break;
                    case "TechnicalDifficulties":
                        Intent techDifficulties = new Intent("techDifficulties");
                        LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(techDifficulties);
                        break;
                    // Resets the per-quiz flags: canContinue back to 1, eliminatedShown and
                    // useExtraChance to 0. No broadcast is sent; readers see the values on their
                    // next getInfo.
                    case "ResetCanContinue":
                        saveInfoMainActivity("canContinue", "1");
                        saveInfoMainActivity("eliminatedShown","0");
                        saveInfoMainActivity("useExtraChance","0");
                        break;
                    // Calls startActivity straight from the socket thread, once for each
                    // CanContinue frame.
                    case "CanContinue":
                        Intent quiz = new Intent(DashboardActivity.this, QuizActivity.class);
                        startActivity(quiz);
                        break;
                    // The onlineusers count is saved before the ongoingshown check, so it is
                    // updated on every OnGoing frame even when the panel is already shown.
                    case "OnGoing":
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyLog.i("Trivia", "rllive invisible 2421");
                                String onlineUsers=null;
                                try {
                                    onlineUsers = obj1.getString("onlineUsers");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                saveInfoMainActivity("onlineusers",onlineUsers);

                                if(ongoingshown==0) {
                                    DisplayMetrics displaymetrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                    Integer width = (int) (displaymetrics.widthPixels * 0.95);
                                    Integer height = (int) (displaymetrics.heightPixels * 0.35);
                                    Integer width2 = (int) (displaymetrics.heightPixels * 0.35);
                                    rllive.setVisibility(View.VISIBLE);
                                    MyLog.i("Trivia", "rllive visible 2443");
                                    ongoingshown=1;
                                }
                            }
                        });

                        break;
                    // A frame missing message or sender throws before the broadcast, so nothing is
                    // sent for it; the receiving screen gets the text and the sender as the extras
                    // newmsg and newsender.
                    case "UserChat":
                        try {
                            String message = obj1.getString("message");
                            String sender = obj1.getString("sender");
                            Intent newchat = new Intent("newchatmsg");
                            newchat.putExtra("newmsg",message);
                            newchat.putExtra("newsender",sender);
                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(newchat);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                         MyLog.i("Trivia", "No Action");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Answers the server's close with status 1000 and no reason; onClosed follows once both
         * sides have closed.
         */
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            MyLog.i("Trivia", "closing " + code + " / " + reason);
        }

        /**
         * Also called when the first connect fails. The spinner is shown and socketStart builds a
         * new client and socket at once, so each failure starts exactly one new attempt, with no
         * wait between attempts.
         */
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            MyLog.i("Trivia", "error: " + t.getMessage());

            //reconnect
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnconnect.setVisibility(View.VISIBLE);
                    socketStart();
                }
            });
        }



        /**
         * A clean close only shows the spinner; unlike onFailure it does not reconnect, so the
         * socket stays down until socketStart is called again.
         */
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            MyLog.i("Trivia", "closed "+code+" / "+reason);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnconnect.setVisibility(View.VISIBLE);
                }
            });


        }

    }
    // [END start socket 1332]

    // [START start socket]
    private void socketStart() {
        // Reads the address saved by rtmpServerTask; called from that task's onPostExecute, from
        // onFailure and from socketRestart. An empty or malformed address makes
        // Request.Builder.url throw IllegalArgumentException, which propagates to the caller.
        MyLog.i("Trivia", "socketStart");
        client = new OkHttpClient();

        String socketaddress = getInfo("socketaddress");

        MyLog.i("Trivia", "socketaddress: "+socketaddress);

        Request request = new Request.Builder().url(socketaddress).build();
        EchoWebSocketListener listener = new EchoWebSocketListener();
        ws = client.newWebSocket(request, listener);
        // shutdown refuses new work but lets tasks already submitted run, so this client takes no
        // further calls; the next socketStart builds a new one.
        client.dispatcher().executorService().shutdown();
        MyLog.i("Trivia", socketaddress);
        MyLog.i("Trivia", request.headers().toString());
    }
    // [END start socket]

    // [START stop socket]
    private void socketStop() {
        // ws is null until the first socketStart, so an early onDestroy or closeSocket broadcast
        // ends in a NullPointerException that this catch absorbs.
        try {
            ws.close(NORMAL_CLOSURE_STATUS, "Goodbye !");
        }
        catch (Exception e) {e.printStackTrace();}
    }
    // [END stop socket]

    // [START restart socket]
    private void socketRestart() {
        // Closes the current socket, then opens a new one; the close finishes asynchronously, so
        // both may be open for a short time.
        socketStop();
        socketStart();
    }
    // [END restart socket]

    // [START save shared preferences dashboardactivity]
    public void saveInfoMainActivity(String infoname, String info) {
        // Mode 0 is MODE_PRIVATE. A null info removes the key. apply changes the in-memory values
        // at once, so a getInfo right after this call already returns the new value while the file
        // is written later.
        SharedPreferences sharedPref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(infoname, info);
        editor.apply(); // background thread
    }
    // [END save shared preferences dashboardactivity]

    // [START get shared preferences dashboardactivity]
    public String getInfo(String infoname) {
        // Returns "" for a key that was never saved or was removed, so callers cannot tell those
        // cases from a saved empty string.
        SharedPreferences sharedPref = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
        return sharedPref.getString(infoname, "");
    }
    // [END get shared preferences dashboardactivity]

    // [START show winner]
    private void showWinner() {
        // Opens WinnerActivity directly, whereas the ShowWinner socket event only broadcasts
        // showWin.
        MyLog.i("Trivia", "showWinner");
        Intent showWinner = new Intent(DashboardActivity.this, WinnerActivity.class);
        startActivity(showWinner);
    }
    // [END show winner]

    // [START onCreate/onDestroy/onPause/onResume]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The startup tasks below run on AsyncTask's default serial executor, one doInBackground
        // at a time in the order started: refreshJwt, myIP, rtmpServer, checkStarted, userPic,
        // then TokenReg when a token and phone number are stored. Their onPostExecute calls run on
        // the main thread only after onCreate returns, when views, mHandler and the receivers are
        // already set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        MyLog.i("Trivia", "dashboard onCreate");

        // StrictMode.permitAll lets this activity do network I/O on the main thread without
        // NetworkOnMainThreadException. StrictMode exists from API 9 on, hence the SDK_INT > 8
        // check.
        if (android.os.Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        new refreshJwtTask().execute();

        //Location
        saveInfoMainActivity("latitude", "0");
        saveInfoMainActivity("longitude", "0");

        //MY IP
        new myIPTask().execute();

        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        tx_title = (TextView) findViewById(R.id.tx_title);
        tx_nextdate = (TextView) findViewById(R.id.tx_nextdate);
        tx_info = (TextView) findViewById(R.id.tx_info);

        rllive = (RelativeLayout) findViewById(R.id.rllive);
        // Hidden until checkStartedTask or an OnGoing event shows it.
        rllive.setVisibility(View.INVISIBLE);
        MyLog.i("Trivia", "rllive invisible 202");
        rL = (RelativeLayout) findViewById(R.id.rL_dashboard);

        btnconnect = (ProgressBar) findViewById(R.id.spin_kit);
        // The DoubleBounce drawable from the spinkit library replaces the ProgressBar's default
        // indeterminate animation.
        DoubleBounce progress = new DoubleBounce();
        btnconnect.setIndeterminateDrawable(progress);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        img_notif = (ImageView) findViewById(R.id.img_notif);

        tx_username = (TextView) findViewById(R.id.tx_username);
        tx_username.setAllCaps(false);

        img_photo = (ImageView) findViewById(R.id.img_photo);
        img_left = (ImageView) findViewById(R.id.img_left);
        img_right = (ImageView) findViewById(R.id.img_right);
        extraheart = (ImageView) findViewById(R.id.extraheart);

        img_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent moveTo = new Intent(DashboardActivity.this, SettingsActivity.class);
                startActivity(moveTo);
            }
        });

        img_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent moveTo = new Intent(DashboardActivity.this, ReminderActivity.class);
                startActivity(moveTo);
            }
        });
        extraheart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent moveTo = new Intent(DashboardActivity.this, InviteActivity.class);
                startActivity(moveTo);
            }
        });
        // Each button shares its listener with the icon beside it, so both open the same screen.
        Leaderboard = (Button) findViewById(R.id.Leaderboard);
        imgLeaderboard = (ImageView) findViewById(R.id.imgLeaderboard);
        MyBalance = (Button) findViewById(R.id.MyBalance);
        imgBalance = (ImageView) findViewById(R.id.imgBalance);
        View.OnClickListener toLeaderboard = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, LeaderboardActivity.class));
            }
        };
        View.OnClickListener toBalance = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DashboardActivity.this, MyBalanceActivity.class));
            }
        };
        Leaderboard.setOnClickListener(toLeaderboard);
        imgLeaderboard.setOnClickListener(toLeaderboard);
        MyBalance.setOnClickListener(toBalance);
        imgBalance.setOnClickListener(toBalance);

        // Of these three, rtmpServerTask runs first; its reply stores the socket address and
        // starts the socket or the chat login.
        new rtmpServerTask().execute();
        new checkStartedTask(DashboardActivity.this).execute();

        new userPicTask(DashboardActivity.this).execute();

        // Marks the session as logged in; userPicTask writes 0 here when the profile reply cannot
        // be parsed.
        saveInfoMainActivity("loggedin", "1");

        SelectImageGallery = (CircleImageView)findViewById(R.id.img_dp);
        SelectImageGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Pick an image from the gallery
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction("android.intent.action.PICK");
                startActivityForResult(Intent.createChooser(intent, "Select Image From Gallery"),GALLERY_CAPTURE_IMAGE_REQUEST_CODE);
            }
        });
        tx_username.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent tostart = new Intent(DashboardActivity.this, PopUpUsernameActivity.class);
                startActivity(tostart);
            }
        });
        // Cached in fields for ConnectToXmppServer, connected() and CheckBalanceLives; MyLoginTask
        // reloads them before it connects.
        phonenumber = getInfo("phonenumber");
        countrycode = getInfo("countrycode");

        // Steps back one game and stops at 0, so a tap at index 0 keeps 0; updatePrevNextGame also
        // clamps and stores the index, and the assignment after it stores the same value.
        img_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = indexNextGame;
                index-=1;
                if(index<0){index=0;}
                updatePrevNextGame(index);
                indexNextGame=index;
                MyLog.i("Trivia", "index "+indexNextGame);
            }
        });
        // Steps forward one game; updatePrevNextGame clamps to the last entry and stores it, so
        // with three games at index 2 a tap keeps 2 and the log shows "2 -- 3".
        img_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = indexNextGame;
                index+=1;
                updatePrevNextGame(index);
                MyLog.i("Trivia", "index "+indexNextGame+" -- "+index);
            }
        });
        // Clears the previous question and answers so no question from an earlier session is left
        // in preferences when this screen opens.
        saveInfoMainActivity("question", "");
        saveInfoMainActivity("ansA", "");
        saveInfoMainActivity("ansB", "");
        saveInfoMainActivity("ansC", "");
        saveInfoMainActivity("quizAns", "");

        //get Devicetoken
        devicetoken = getInfo("devicetoken");

        MyLog.i("Trivia", "dashboard devicetoken: "+devicetoken);
        // Registration runs only when a push token has been stored.
        if (!devicetoken.equals("")) {
            sendRegistrationToServer(devicetoken);
        }
        // Created here, before any socket or chat callback can post to it, since those start from
        // onPostExecute, which runs after onCreate returns.
        mHandler = new Handler();

        // Counts quick taps on the title. A touch held longer than the tap timeout resets the
        // count, and a tap arriving after the double-tap timeout starts again at 1. Each tap
        // cancels the pending double-tap log, so it prints only when no third tap follows in time.
        // Returning true consumes every event.
        tx_title.setOnTouchListener(new View.OnTouchListener() {
            Handler handler = new Handler();
            int numberOfTaps = 0;
            long lastTapTimeMs = 0;
            long touchDownMs = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownMs = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacksAndMessages(null);
                        if ((System.currentTimeMillis() - touchDownMs) > ViewConfiguration.getTapTimeout()) {
                            //it was not a tap
                            numberOfTaps = 0;
                            lastTapTimeMs = 0;
                            break;
                        }
                        if (numberOfTaps > 0
                                && (System.currentTimeMillis() - lastTapTimeMs) < ViewConfiguration.getDoubleTapTimeout()) {
                            numberOfTaps += 1;
                        } else {
                            numberOfTaps = 1;
                        }
                        lastTapTimeMs = System.currentTimeMillis();
                        if (numberOfTaps == 20) {
                            // twenty quick taps open the quiz
                            MyLog.i("Trivia", "triple Tap Dashboard");
                            Intent gotoQuickplay = new Intent(DashboardActivity.this, QuizActivity.class);
                            startActivity(gotoQuickplay);
                        } else if (numberOfTaps == 2) {
                            //handle double tap
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MyLog.i("Trivia", "Double Tap Dashboard");
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        }
                        break;
                }
                return true;
            }
        });

        // Written as 0 just before the check, and apply updates memory at once, so the check
        // always passes and each onCreate schedules the periodic broadcast; the runnable sets the
        // key to 1 on its first run.
        saveInfoMainActivity("runupdateonlineuser","0");
        final android.os.Handler updateHandler = mHandler;
        if(getInfo("runupdateonlineuser").equals("0")) {
            // The runnable re-posts itself each time, so updateonlineuser is broadcast once every
            // 20 s (20000 ms) after the first delay, until onDestroy removes it.
            updateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    saveInfoMainActivity("runupdateonlineuser", "1");
                    Intent i = new Intent("updateonlineuser");
                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(i);
                    updateHandler.postDelayed(this, 20000);
                }
            }, 20000);
        }
        // Reloads the profile when another screen broadcasts updateusername, and turns off the
        // app-update popup for that reload and later ones.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.i("Trivia", "received broadcast: "+intent.toString());
                if (intent.getAction().equals("updateusername")) {
                        showPopUpdate=false;
                        new userPicTask(DashboardActivity.this).execute();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("updateusername"));

        // Forwards text from other screens to the websocket; the broadcast must carry the text in
        // the extra msg.
        broadcastReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.i("Trivia", "received broadcast: "+intent.toString());
                if (intent.getAction().equals("sendChat")) {
                    Bundle extras = intent.getExtras();
                    String message = extras.getString("msg");
                    sendChatMessage(message);
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver2, new IntentFilter("sendChat"));

        // Lets other screens, and the failed-profile path in userPicTask, close the websocket.
        broadcastReceiver3 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MyLog.i("Trivia", "received broadcast: "+intent.toString());
                if (intent.getAction().equals("closeSocket")) {
                    socketStop();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver3, new IntentFilter("closeSocket"));


        // With SOCKET_OR_XMPP equal to "1" the quiz opens only while the chat connection is up;
        // with any other value a tap opens it at once.
        rllive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.SOCKET_OR_XMPP.equals("1")) {
                    if (conn1.isConnected()) {
                        MyLog.i("Trivia", "---> try to disconnect");
                        Intent quiz = new Intent(DashboardActivity.this, QuizActivity.class);
                        startActivity(quiz);
                    }
                } else {
                    Intent quiz = new Intent(DashboardActivity.this, QuizActivity.class);
                    startActivity(quiz);
                }
            }
        });
    }

    /**
     * Clamps the requested index into the list, stores it in indexNextGame, then fills the
     * caption, the date line and the photo from the three parallel lists. With three games, -1
     * becomes 0 and 5 becomes 2.
     */
    private void updatePrevNextGame(int indexOther) {
        // Before a user-details reply with success there is no list, and the arrows do nothing.
        // With an empty list maxi is -1, so indexNextGame becomes -1 here, and only the "..."
        // placeholders are shown.
        if (arrinfo == null) return;
        int maxi=arrinfo.size()-1;
        if(indexOther<0){
            indexNextGame=0;
        }else {
            if (indexOther > maxi) {
                indexNextGame = maxi;
            } else {
                indexNextGame = indexOther;
            }
        }
        MyLog.i("Trivia", "index check "+indexOther+" - indexNextGame "+indexNextGame+"   - size: "+arrinfo.size());
        if (arrinfo.size() > 0) {
            // Dates arrive as UTC text; the output formatters carry no zone, so they print in the
            // device's default zone, and 18:30:00 UTC shows as 20:30 on a device at UTC+2.
            SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            SimpleDateFormat formatterDate = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
            sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedDate = null;
            String formattedDateDay = null;
            try {
                formattedDate = formatter.format(sdf_date.parse(arrnextdate.get(indexNextGame)));
                formattedDateDay = formatterDate.format(sdf_date.parse(arrnextdate.get(indexNextGame)));

                tx_info.setText(arrinfo.get(indexNextGame));

                String nextguesttext= getResources().getString(R.string.tx_nextdate);
                String strblue= formattedDateDay;
                String strred= formattedDate;
                String str= nextguesttext+" \u25cf "+strblue+" \u25cf "+strred;
                Spannable spannable = new SpannableString(str);
                // The span offsets are fixed. With a 9-character label the text is label, space,
                // bullet at 10, space, MM/dd at 12..16, space, bullet at 18, space, HH:mm at
                // 20..24, 25 characters in all, so both bullets turn yellow and the whole line is
                // bold. A shorter text makes setSpan throw, and the catch absorbs it after tx_info
                // is set.
                spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), 10, 11, 0);
                spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), 18, 19, 0);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tx_nextdate.setText(spannable, TextView.BufferType.SPANNABLE);

                // Glide loads the photo with disk caching off, so each change of game downloads it
                // again, with blank_avatar shown until it arrives; the arrows are then raised so
                // they are drawn above the photo where they overlap.
                Glide.with(getApplicationContext())
                        .load(arrphoto.get(indexNextGame))
                        .centerCrop()
                        .placeholder(R.drawable.blank_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .dontAnimate()
                        .into(img_photo);
                img_left.bringToFront();
                img_right.bringToFront();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tx_info.setText("...");
            tx_nextdate.setText("...");
        }
    }

    /**
     * Builds {"command":"userChat","token":jwt,"message":text} and sends it on the current socket,
     * which exists only once socketStart has run.
     */
    private void sendChatMessage(String message) {
        JSONObject obj = new JSONObject();
        try {
            String jwt = getInfo("jwt");
            obj.put("command", "userChat");
            obj.put("token", jwt);
            obj.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ws.send(obj.toString());

    }

    /**
     * Reports this user as a winner only while canContinue is 1; ResetCanContinue and the chat
     * message canCont:ok set that value.
     */
    private void FinishQuiz() {
        String continueQuiz = getInfo("canContinue");
        if (continueQuiz.equals("1")) {
            new sendWinnerTask().execute();
        }
    }

    /**
     * Creates and shows a new dialog on each call and keeps only the newest in mDialog.
     */
    private void LoadingDialog(String message) {
        mDialog = new ProgressDialog(DashboardActivity.this);
        mDialog.setMessage(message);
        mDialog.show();
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the window ignore touches until EnableUserInteraction clears it. It
     * is a single flag, not a count, so when two tasks overlap, the first to finish turns touch
     * back on.
     */
    private void DisableUserInteraction() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void EnableUserInteraction() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void CloseLoadingDialog() {
        mDialog.dismiss();
    }

    /**
     * True only when GET_ACCOUNTS is granted.
     */
    private boolean checkIfAlreadyhavePermission() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.GET_ACCOUNTS");
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for ACCESS_FINE_LOCATION under request code 1.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i("Trivia", "dashboard onPause");
    }

    /**
     * onResume also follows onCreate, so on first start the token refresh and the profile load
     * each run twice, queued behind the onCreate tasks; after that they run again each time this
     * screen comes back to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new refreshJwtTask().execute();

        new userPicTask(DashboardActivity.this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnect failures, including a conn1 that was never created, are printed and ignored.
        if (Constants.SOCKET_OR_XMPP.equals("1")) {
            try {
                conn1.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyLog.i("Trivia", "ondestroy dashboard disconnecting");
        }
        // LocalBroadcastManager.getInstance returns one instance per process, so unregistering
        // through the application context reaches the receivers registered with this activity.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver2);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver3);
        // The socket and the 20 s runnable belong to this screen and end with it.
        socketStop();
        mHandler.removeCallbacksAndMessages(null);
        for (ProgressDialog dialog : progressDialogs) dialog.dismiss();
    }
    // [END onCreate/onDestroy/onPause/onResume]

    // [START onBackPressed]
    public void onBackPressed() {
        // Sends the user to the home screen, finishes this activity and then ends the whole
        // process with System.exit, which stops every activity, socket and running task of the
        // app.
        MyLog.i("Trivia", "back btn pressed");

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }
    // [END onBackPressed]

    // [START disconnectFromFacebook]
    public void disconnectFromFacebook() {
        // Revokes the app's Graph API permissions with a DELETE on /me/permissions, then clears
        // this activity's own preference file, logs out of the SDK and returns to MainActivity.
        // getPreferences is a different file from the one saveInfoMainActivity writes, so this
        // clear leaves those keys untouched.
        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                // Delete User from sharedpreference
                SharedPreferences sharedPref = DashboardActivity.this.getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.clear();
                editor.commit();

                LoginManager.getInstance().logOut();

                Intent moveTo = new Intent(DashboardActivity.this, MainActivity.class);
                moveTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //close other activities
                startActivity(moveTo);
                finish();
            }
        }).executeAsync();
    }
    // [END disconnectFromFacebook]

    // [START TokenRegTask - Tokenreg]

    private class TokenRegTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Touch stays off while the token is being registered; onPostExecute turns it back on.
            DisableUserInteraction();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return TokenReg();
        }

        /**
         * Saves the token under devicetoken once the reply parses as JSON with a success field,
         * whatever its value; a reply that does not parse leaves the stored token as it was.
         */
        @Override
        protected void onPostExecute(String result2) {
            MyLog.i("Trivia", result2);

            Boolean success = false;

            try {
                JSONObject obj = new JSONObject(result2);
                success = Boolean.valueOf(obj.getString("success"));

                saveInfoMainActivity("devicetoken", devicetoken);
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }

            EnableUserInteraction();
        }
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }
    // [END TokenRegTask - Tokenreg]
    // [START Tokenreg]
    public String TokenReg() {

        // The user id sent is countrycode and phonenumber joined, so "+1" and "5550100" give
        // "+15550100"; olddevicetoken comes from the preference key and devicetoken from the field
        // read in onCreate.
        String phonenumber = getInfo("countrycode") + getInfo("phonenumber");
        String olddevicetoken = getInfo("devicetoken"); //old
        String android = "1";

        HashMap<String, String> params = new HashMap<>();
        params.put("phonenumber", phonenumber);
        params.put("devicetoken", this.devicetoken);
        params.put("olddevicetoken", olddevicetoken);
        params.put("android", android);
        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        // Posts the four fields with the jwt; the raw reply string goes to onPostExecute unparsed.
        result = webreq.makeWebServiceCall("https://app.example/api/v5/registertoken", WebRequest.POST, params, jwt);
        MyLog.i("Trivia", "registertoken: "+params.toString());
        MyLog.i("Trivia", result);
        return result;
    }
    // [END Tokenreg]
    // [START send registration sendRegistrationToServer]
    public void sendRegistrationToServer(String token) {
        // Starts registration only when a phone number is stored; TokenReg reads the token from
        // the devicetoken field.
        if (!getInfo("phonenumber").equals("")) {
            new TokenRegTask().execute();
        }
    }
    // [END send registration sendRegistrationToServer]

    public class rtmpServerTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return rtmpServer();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * data and socketaddress are read before success is tested, so a failure reply without
         * them throws into the catch and shows no reason. On success both are saved and
         * SOCKET_OR_XMPP picks the connection: "1" starts MyLoginTask, any other value opens the
         * websocket. runOnUiThread runs the start at once, since onPostExecute is already on the
         * main thread.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);

            Boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));
                String data = obj.getString("data");
                String socketaddress = obj.getString("socketaddress");

                if (success != false) {
                    saveInfoMainActivity("rtmpServer", data);
                    saveInfoMainActivity("socketaddress", socketaddress);

                    MyLog.i("Trivia", "rtmpserver: "+data);

                    if (Constants.SOCKET_OR_XMPP.equals("1")) {
                        new MyLoginTask(DashboardActivity.this).execute();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                socketStart();
                            }
                        });
                    }
                } else {
                    String reason = obj.getString("reason");
                    CustomToast.MakeToastLong(DashboardActivity.this.getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }
    // [START userPic - Check user information]
    public String userPic() {

        // Fetches the profile by GET with the joined id URL-encoded, so "+15550100" is sent as
        // "%2B15550100"; the log line also prints the reply.
        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String jwt = getInfo("jwt");
        String linkphoto = null;
        WebRequest webreq = new WebRequest();
        linkphoto = webreq.GetServiceCallSecure("https://app.example/api/v5/userDetails/"+Uri.encode(countrycode+phonenumber), jwt);
        MyLog.i("Trivia", "WebRequest: https://app.example/api/v5/userDetails/"+countrycode+phonenumber+" -->"+countrycode+phonenumber+linkphoto);
        return linkphoto;
    }
    // [END userPic - Check user information]

    public class myIPTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return myIP();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * Expects a reply such as {"ip":"..."}; a non-empty address is saved and then reported by
         * myIPLogTask, which reads it back from preferences.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
            String myip = null;

            try {
                JSONObject obj = new JSONObject(result);
                myip = obj.getString("ip");

                if (!myip.equals("")) {
                    saveInfoMainActivity("ip", myip);
                    new myIPLogTask().execute();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }
    // [START myIP]
    public String myIP() {

        // Asks a public IP lookup service for this device's address as JSON; an empty token is
        // passed, since that service needs none.
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.GetServiceCallSecure("https://api.ipify.org/?format=json", "");
        MyLog.i("Trivia", "WebRequest: "+result);
        return result;
    }
    // [END myIP]

    public class myIPLogTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return myIPLog();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);
        }
    }

    /**
     * Posts the joined user id, the saved IP and the stored coordinates, which onCreate sets to
     * "0" and "0".
     */
    public String myIPLog() {
        String countrycode = getInfo("countrycode");
        String phonenumber = getInfo("phonenumber");
        String ip = getInfo("ip");
        String latitude = getInfo("latitude");
        String longitude = getInfo("longitude");

        HashMap<String, String> params = new HashMap<>();
        params.put("phonenumber", countrycode+phonenumber);
        params.put("ip", ip);
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.makeWebServiceCall("https://app.example/api/v5/myIP", WebRequest.POST, params, jwt);
        MyLog.i("Trivia", "WebRequest: "+result);
        return result;
    }

    public class refreshJwtTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return refreshJwt();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * On success the new token replaces jwt, and every request built after this reads it
         * through getInfo. A failed refresh keeps the old token and toasts the server's reason.
         */
        @Override
        protected void onPostExecute(String result) {
            String newjwt;
            Boolean success = false;

            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));

                if (success != false) {
                    newjwt = obj.getString("jwt");
                    saveInfoMainActivity("jwt", newjwt);

                } else {
                    String reason = obj.getString("reason");
                    CustomToast.MakeToastLong(DashboardActivity.this.getApplicationContext(), reason);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }
    // [START refreshjwt]
    public String refreshJwt() {

        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.GetServiceCallSecure("https://app.example/api/v5/refreshJwt", jwt);
        // the response carries the new token, so it is not logged
        MyLog.i("Trivia", "WebRequest: refreshJwt");
        return result;
    }
    // [END refreshJwt]

    public class userPicTask extends AsyncTask<Void, Void, String> {
        /**
         * Dialog for this run, also added to progressDialogs so onDestroy can close it if the
         * screen goes away first.
         */
        private ProgressDialog progressDialog   = null;
        private Context mcontext                = null;

        userPicTask(Context context)
        {
            mcontext = context;
        }

        /**
         * Touch stays off and the wait dialog up until onPostExecute, which ends both on every
         * path.
         */
        @Override
        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();

            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
            progressDialogs.add(progressDialog);
        }

        @Override
        protected String doInBackground(Void... params) {
            return userPic();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * The reply must be JSON with success; on success data holds the profile, the upcoming
         * games and the app links. A non-JSON reply or any missing key lands in the JSONException
         * catch, which is handled as a lost session: login keys are cleared and the user goes back
         * to MainActivity. A success of false only reads reason.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", "progress 4 "+result);
            String linkphoto;
            Boolean success = false;
            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));

                if (success != false) {
                    // data may be a nested object or a string holding JSON; getString returns the
                    // text of either, and it is parsed again here.
                    JSONObject data = new JSONObject(obj.getString("data"));
                    linkphoto = data.getString("pic");
                    String username = data.getString("username");
                    String earning = data.getString("earning");
                    String paypal = data.getString("paypal");
                    String CorrectWords = data.getString("correctanswerWords");
                    String correctanswer = data.getString("correctanswer");
                    String balancelive = data.getString("balancelive");
                    String balanceliveWords = data.getString("balanceliveWords");
                    String appversion = data.getString("appversion");
                    String textupdate = data.getString("textupdate");
                    String facebook = data.getString("facebook");
                    String twitter = data.getString("twitter");
                    String instagram = data.getString("instagram");

                    arrinfo = new ArrayList<String>();
                    arrnextdate = new ArrayList<String>();
                    arrphoto = new ArrayList<String>();
                    JSONArray future = data.getJSONArray("futurequiz");
                    // Each future game adds a caption such as "Name, 25, City", its date text and
                    // its photo URL at the same index, keeping the three lists aligned.
                    for(int j=0;j<future.length();j++){

                        JSONObject d = future.getJSONObject(j);
                        String name=d.getString("name");
                        String pic=d.getString("pic");
                        String city=d.getString("city");
                        String age=d.getString("age");
                        String date=d.getString("date");

                        MyLog.i("Trivia", name+" - "+pic+" - "+city+" - "+age+" - "+date);


                        arrinfo.add(name+", "+age+", "+city);
                        arrnextdate.add(date);
                        arrphoto.add(pic);

                    }
                    MyLog.i("Trivia", "next quiz size: "+arrinfo.size());
                    // Shows the game at the current indexNextGame, so a reload keeps the position
                    // the arrows chose; an index past the new list's end throws inside the try and
                    // leaves the views unchanged.
                    if (future.length() > 0) {
                        SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                        SimpleDateFormat formatterDate = new SimpleDateFormat("MM/dd", Locale.ENGLISH);
                        sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String formattedDate = null;
                        String formattedDateDay = null;
                        try {
                            formattedDate = formatter.format(sdf_date.parse(arrnextdate.get(indexNextGame)));
                            formattedDateDay = formatterDate.format(sdf_date.parse(arrnextdate.get(indexNextGame)));

                            tx_info.setText(arrinfo.get(indexNextGame));

                        String nextguesttext= getResources().getString(R.string.tx_nextdate);
                        String strblue= formattedDateDay;
                        String strred= formattedDate;
                        String str= nextguesttext+" \u25cf "+strblue+" \u25cf "+strred;
                        Spannable spannable = new SpannableString(str);
                        spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), 10, 11, 0);
                        spannable.setSpan(new ForegroundColorSpan(Color.YELLOW), 18, 19, 0);
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tx_nextdate.setText(spannable, TextView.BufferType.SPANNABLE);
                            Glide.with(mcontext)
                                    .load(arrphoto.get(indexNextGame))
                                    .centerCrop()
                                    .placeholder(R.drawable.blank_avatar)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .dontAnimate()
                                    .into(img_photo);
                            img_left.bringToFront();
                            img_right.bringToFront();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        tx_info.setText("...");
                        tx_nextdate.setText("...");
                    }
                    // These values are stored for other screens; earning and paypal are only
                    // logged.
                    saveInfoMainActivity("textupdate", textupdate);
                    saveInfoMainActivity("username", username);
                    saveInfoMainActivity("facebooklink", facebook);
                    saveInfoMainActivity("twitterlink", twitter);
                    saveInfoMainActivity("instagramlink", instagram);

                    MyLog.i("Trivia", "earning: "+earning+" - paypal "+paypal);

                    // An empty username shows the default label resource instead.
                    if (!username.equals("")){
                        tx_username.setText(username);
                    } else {
                        tx_username.setText(R.string.tx_username);
                    }

                    ImageLoader imageLoader = ImageLoader.getInstance();
                    if(!linkphoto.equals("")){
                        // The download runs on its own thread, and the picture is shown when it
                        // ends. On an I/O error the bitmap is null and the image is cleared.
                        showBitmapFromURL(SelectImageGallery, linkphoto);}
                    else {
                        // With no picture link, the image is requested by the URL-encoded phone
                        // number alone, without the country code.
                        String linkphotonew ="https://app.example/api/v5/images/"+ Uri.encode(getInfo("phonenumber"));

                        showBitmapFromURL(SelectImageGallery, linkphotonew);
                    }
                    // An age under 18 opens MinAgeActivity and an empty age opens
                    // SettingsActivity; this screen is not finished in either case and stays
                    // underneath.
                    String ageofuser = data.getString("age");
                    if (!ageofuser.equals("")){
                        Integer ageofuservalue = Integer.parseInt(ageofuser);
                        if (ageofuservalue<18){
                            Intent moveTo = new Intent(DashboardActivity.this, MinAgeActivity.class);
                            startActivity(moveTo);
                        }
                    } else {
                        Intent moveTo = new Intent(DashboardActivity.this, SettingsActivity.class);
                        startActivity(moveTo);
                    }

                    if (!username.equals("")){
                        tx_username.setText(username);
                    }
                    try {
                        // Any difference from the installed versionName, older or newer, opens the
                        // update popup while showPopUpdate is true, since the test is plain string
                        // equality.
                        String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        MyLog.i("Trivia", "newest app: "+appversion+" currentVersion:"+currentVersion );
                        if (showPopUpdate && !appversion.equals(currentVersion)) {
                            startActivity(new Intent(DashboardActivity.this, PopupUpdateAppActivity.class));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    obj.getString("reason");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
                // Clearing phonenumber first makes the check below pass, because apply has already
                // updated the in-memory value; the activity then finishes, the Facebook session is
                // revoked and the closeSocket broadcast stops the websocket.
                saveInfoMainActivity("phonenumber", "");
                saveInfoMainActivity("countrycode", "");
                saveInfoMainActivity("loggedin", "0");
                saveInfoMainActivity("jwt", "");
                if (getInfo("phonenumber").equals("")) {
                    Intent moveTo = new Intent(DashboardActivity.this, MainActivity.class);
                    moveTo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //close other activities
                    startActivity(moveTo);
                    finish();
                }

                //Logout facebook
                disconnectFromFacebook();

                Intent i = new Intent("closeSocket");
                LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(i);
            }
            // Reached after both the try and the catch, so the dialog and the touch block end
            // whether the reply succeeded, failed or could not be parsed.
            progressDialog.dismiss();
            EnableUserInteraction();
        }
    }

    // [START rtmpServer]
    public String rtmpServer() {

        // GET with the token; the reply carries the stream address in data and the socket address
        // in socketaddress, both saved by rtmpServerTask.
        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.GetServiceCallSecure("https://app.example/api/v5/rtmpServer", jwt);
        MyLog.i("Trivia", "WebRequest: "+result);
        return result;
    }
    // [END rtmpServer]

    // [START convert http url to Bitmap]
    public static Bitmap getBitmapFromURL(String src) {
        // Returns null when the download throws an IOException or when the body cannot be decoded
        // as an image; the finally block closes the connection in every case.
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            Log.e("src", src);
            URL url = new URL(src);
            // src may be an http or an https URL. Only IOException is caught, and null is
            // returned in that case.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            Log.e("Bitmap", "returned");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Exception", e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }

        return bitmap;
    }
    // [END convert http url to Bitmap]

    // Downloads the picture on a new thread, then shows it in view on the main thread.
    private void showBitmapFromURL(final ImageView view, final String src) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap picture = getBitmapFromURL(src);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.setImageBitmap(picture);
                    }
                });
            }
        }).start();
    }

    /**
     * Same download as getBitmapFromURL but through a plain URLConnection and a buffered stream,
     * so any scheme URL supports works; it returns null on IOException.
     */
    private Bitmap getImageBitmap(String url) {
        MyLog.i("Trivia", "getimagebitmap " + url);
        Bitmap bm = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            bm = BitmapFactory.decodeStream(bis);
            bis.close();
            is.close();
        } catch (IOException e) {
            MyLog.e("Trivia", "Error getting bitmap", e);
        }
        return bm;
    }

    // [START createImageFile]
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // createTempFile adds a random number between this prefix and the suffix, so two calls
        // within the same second still get different files.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir;
        File image;

        // Uses the shared Pictures directory when external storage is mounted, otherwise the app's
        // private media directory; in both cases mCurrentPhotoPath keeps the path with a file:
        // prefix.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES);
            image = File.createTempFile(imageFileName, ".png", storageDir);
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        } else {
            storageDir = new ContextWrapper(getApplicationContext())
                    .getDir("media", Context.MODE_PRIVATE);
            image = File.createTempFile(imageFileName, ".png", storageDir);
            mCurrentPhotoPath = "file:" + image.getAbsolutePath();

        }
        return image;
    }
    // [END createImageFile]

    // [START resize image]
    public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
        // The smaller of the two ratios keeps the aspect and fits the longer side to maxImageSize:
        // 3000x2000 with 1500 gives ratio 0.5 and 1500x1000. Smaller images are enlarged the same
        // way, so 1000x800 becomes 1500x1200.
        float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
        return newBitmap;
    }
    // [END resize image]

    // [START UPLOAD TASK IMAGE]
    public void ImageUploadToServerFunction() {
        // PNG is lossless, so the quality value 100 has no effect. Base64.DEFAULT wraps lines, and
        // those line breaks are URL-encoded with the rest of the form. The string is final so the
        // local task class can read it.
        MyLog.i("Trivia", "ImageUploadToServerFunction");

        ByteArrayOutputStream byteArrayOutputStream ;
        byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        final String ConvertImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        @SuppressLint("StaticFieldLeak")
        class ImageUploadTask extends AsyncTask<Void, Void, String> {

            /**
             * Dialog for this upload, also added to progressDialogs so onDestroy can close it.
             */
            private ProgressDialog progressDialog   = null;
            private Context mcontext                = null;

            ImageUploadTask(Context context)
            {
                mcontext = context;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                DisableUserInteraction();
                progressDialog = new ProgressDialog(mcontext);
                progressDialog.setMessage(getText(R.string.tx_pleasewait));
                progressDialog.show();
                progressDialogs.add(progressDialog);
            }
            /**
             * Posts the image text under the image_path field, the name countrycode+phonenumber
             * and the token, all as form fields; the token is not sent as a header here.
             */
            @Override
            protected String doInBackground(Void... params) {
                SharedPreferences sp = getSharedPreferences(Constants.SAVED_SHARED_DATA, 0);
                String GetImageName = null;

                String countrycodepicname = getInfo("countrycode");
                String phonenumberpicname = getInfo("phonenumber");
                GetImageName = countrycodepicname+phonenumberpicname;

                ImageProcessClass imageProcessClass = new ImageProcessClass();

                HashMap<String, String> HashMapParams = new HashMap<>();

                HashMapParams.put(ImagePath, ConvertImage);
                HashMapParams.put("imagename", GetImageName);
                String jwt = getInfo("jwt");
                HashMapParams.put("jwt", jwt);
                MyLog.i("Trivia", "doinbackground: "+GetImageName);

                return imageProcessClass.ImageHttpRequest(ServerUploadPath, HashMapParams);
            }

            /**
             * ImageHttpRequest returns an empty string after a non-200 reply or an early
             * exception, and that fails to parse here. The dialog and the touch block end on both
             * paths, but only a parsed reply shows the reason toast.
             */
            @Override
            protected void onPostExecute(String resp) {
                super.onPostExecute(resp);
                MyLog.i("Trivia", "Upload result: "+resp);
                String message = null;
                Boolean success = false;

                try {
                    JSONObject respObj = new JSONObject(resp);
                    success = Boolean.valueOf(respObj.getString("success"));
                    message = respObj.getString("reason");

                    CustomToast.MakeToastLong(getApplicationContext(), message);
                    progressDialog.dismiss();
                    EnableUserInteraction();
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    EnableUserInteraction();
                }

            }
        }
        ImageUploadTask ImageUploadTask = new ImageUploadTask(DashboardActivity.this);
        ImageUploadTask.execute();
    }
    // [END UPLOAD TASK IMAGE]

    // [START IMAGEPROCESSCLASS]
    public class ImageProcessClass{

        /**
         * Sends the map as a URL-encoded form body in a POST with 19-second connect and read
         * timeouts. Only a 200 body is read, its lines joined without separators; any other
         * status, or an exception before reading starts, returns an empty string.
         */
        public String ImageHttpRequest(String requestURL,HashMap<String, String> PData) {

            StringBuilder stringBuilder = new StringBuilder();

            try {

                URL url;
                HttpURLConnection httpURLConnectionObject ;
                OutputStream OutPutStream;
                BufferedWriter bufferedWriterObject ;
                BufferedReader bufferedReaderObject ;
                int RC ;

                url = new URL(requestURL);

                httpURLConnectionObject = (HttpURLConnection) url.openConnection();

                httpURLConnectionObject.setReadTimeout(19000);

                httpURLConnectionObject.setConnectTimeout(19000);

                httpURLConnectionObject.setRequestMethod("POST");

                httpURLConnectionObject.setDoInput(true);

                httpURLConnectionObject.setDoOutput(true);

                OutPutStream = httpURLConnectionObject.getOutputStream();

                bufferedWriterObject = new BufferedWriter(

                        new OutputStreamWriter(OutPutStream, "UTF-8"));

                bufferedWriterObject.write(bufferedWriterDataFN(PData));

                bufferedWriterObject.flush();

                bufferedWriterObject.close();

                OutPutStream.close();

                RC = httpURLConnectionObject.getResponseCode();

                if (RC == HttpsURLConnection.HTTP_OK) {

                    bufferedReaderObject = new BufferedReader(new InputStreamReader(httpURLConnectionObject.getInputStream()));

                    stringBuilder = new StringBuilder();

                    String RC2;

                    while ((RC2 = bufferedReaderObject.readLine()) != null){

                        stringBuilder.append(RC2);
                    }

                    bufferedReaderObject.close();
                }

                httpURLConnectionObject.disconnect();

            } catch (Exception e) {

                e.printStackTrace();
            }

            return stringBuilder.toString();
        }

        private String bufferedWriterDataFN(HashMap<String, String> HashMapParams) throws UnsupportedEncodingException {

            StringBuilder stringBuilderObject;

            stringBuilderObject = new StringBuilder();

            // HashMap iteration order is unspecified, so the pairs can appear in any order. Keys
            // and values are URL-encoded as UTF-8 and joined with "&". Every pair but the first
            // gets a leading "&", on each upload.
            check = true;
            for (Map.Entry<String, String> KEY : HashMapParams.entrySet()) {

                if (check)

                    check = false;
                else
                    stringBuilderObject.append("&");

                // URLEncoder turns a space into + and escapes + and / as %2B and %2F, so base64
                // text reaches the server unchanged after form decoding.
                stringBuilderObject.append(URLEncoder.encode(KEY.getKey(), "UTF-8"));

                stringBuilderObject.append("=");

                stringBuilderObject.append(URLEncoder.encode(KEY.getValue(), "UTF-8"));
            }

            return stringBuilderObject.toString();
        }

    }
    // [END IMAGEPROCESSCLASS]

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code is RESULT_OK only if the user selects an Image
        if (requestCode == GALLERY_CAPTURE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // A chooser result without a data URI is ignored.
            if (data != null && data.getData() != null) {
                Uri filePath = data.getData();

                try {
                    // The full image is decoded first and then scaled so its longer side is 1500
                    // pixels; it is shown in the avatar view before the upload starts, so the view
                    // changes even if the upload fails.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                    MyLog.d("Trivia", String.valueOf(bitmap));
                    bitmap = scaleDown(bitmap, 1500, false);
                    ImageView showimg = ((ImageView) findViewById(R.id.img_dp));

                    showimg.setImageBitmap(bitmap);

                    DisableUserInteraction();
                    ImageUploadToServerFunction();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Treats the result as a camera capture when data is null, has no data URI, or its action is
     * ACTION_IMAGE_CAPTURE, and then returns the fixed cache file; otherwise it returns the picked
     * URI.
     */
    public Uri getPickImageResultUri(Intent data) {
        boolean isCamera = true;
        if (data != null && data.getData() != null) {
            String action = data.getAction();
            isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return isCamera ? getCaptureImageOutputUri() : data.getData();
    }

    /**
     * Points at pickImageResult.jpeg in the external cache directory, or returns null when that
     * directory is not available.
     */
    private Uri getCaptureImageOutputUri() {
        Uri outputFileUri = null;
        File getImage = getExternalCacheDir();
        if (getImage != null) {
            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "pickImageResult.jpeg"));
        }
        return outputFileUri;
    }

    public class sendWinnerTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendWinner();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * reason is read before success is tested, so a reply without it ends in the catch; on
         * success PopUpWinActivity opens, otherwise reason is toasted.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);

            String message;
            Boolean success = false;

            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));
                message = obj.getString("reason");

                if (success != false) {
                    MyLog.i("Trivia", "reason " + message);

                    Intent popWin = new Intent(DashboardActivity.this, PopUpWinActivity.class);
                    startActivity(popWin);
                } else {
                    CustomToast.MakeToastLong(getApplicationContext(), message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }

    public String sendWinner() {

        // idquiz is the quizIDSession saved from the latest question, and username is the joined
        // country code and number.
        String phonenumber = getInfo("phonenumber");
        String countrycode = getInfo("countrycode");
        String quiz = getInfo("quizIDSession");

        HashMap<String, String> params = new HashMap<>();
        params.put("idquiz", quiz);
        params.put("username", countrycode + phonenumber);

        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.makeWebServiceCall("https://app.example/api/v5/saveWinner", WebRequest.POST, params, jwt);
        MyLog.i("Trivia", "WebRequest: "+result);
        return result;
    }

    public class checkStartedTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog   = null;
        private Context mcontext                = null;

        checkStartedTask(Context context)
        {
            mcontext = context;
        }

        @Override
        protected void onPreExecute() {
            DisableUserInteraction();
            super.onPreExecute();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
            progressDialogs.add(progressDialog);
        }

        @Override
        protected String doInBackground(Void... params) {
            return checkStarted();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * On success the quiz id from data is saved as quizID, the live panel is shown and the
         * next-game texts are emptied; on failure the panel is only hidden. ongoingshown is not
         * set, so NextSession hides a panel shown here only after an OnGoing event has set that
         * flag.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);

            Boolean success = false;

            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));

                if (success) {
                    String message = obj.getString("data");
                    saveInfoMainActivity("quizID", message);
                    rllive.setVisibility(View.VISIBLE);
                    MyLog.i("Trivia", "rllive visible");
                    // These locals look the views up again and shadow the fields of the same name;
                    // findViewById returns the same views the fields hold.
                    TextView tx_nextdate = (TextView) findViewById(R.id.tx_nextdate);
                    TextView tx_info = (TextView) findViewById(R.id.tx_info);
                    tx_nextdate.setText("");
                    tx_info.setText("");
                } else {
                    String message = obj.getString("reason");
                    rllive.setVisibility(View.GONE);
                    MyLog.i("Trivia", "rllive gone");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
            progressDialog.dismiss();
            EnableUserInteraction();
        }
    }

    /**
     * GET with the token; the reply's success decides in onPostExecute whether the live panel is
     * shown.
     */
    public String checkStarted() {

        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();
        result = webreq.GetServiceCallSecure("https://app.example/api/v5/checkStarted", jwt);
        MyLog.i("Trivia", "WebRequest: "+result);
        return result;
    }

    private class ConnectToXmppServer extends AsyncTask<Void, Void, Void> {

        /**
         * Builds a configuration with TLS required for the joined user id, opens the TCP
         * connection with a 10-second reply timeout and stores it in mConnection. It does not log
         * in; connected() does that. Failures are logged and leave mConnection unconnected.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(countrycode+phonenumber+"@app.example", "XMPP_PASSWORD")
                        .setHost("app.example")
                .setServiceName("app.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                        .setDebuggerEnabled(true);
                XMPPTCPConnectionConfiguration conf = builder.build();
                mConnection = new XMPPTCPConnection(conf);
                // Connect
                mConnection.setPacketReplyTimeout(10000);
                mConnection.connect();
            } catch (XMPPException | SmackException | IOException e) {
                e.printStackTrace();
                Log.e("Trivia", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DisableUserInteraction();
            MyLog.i("Trivia", "Connecting to xmpp server started...");
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            MyLog.i("Trivia", "Connecting to xmpp server finished...");
            EnableUserInteraction();
        }
    }

    public void connected(XMPPConnection connection) {
        MyLog.i("Trivia", "Connected");
        try {
            // The SASL blacklist is static in Smack, so allowing PLAIN and blocking DIGEST-MD5 and
            // SCRAM-SHA-1 applies to every connection in the process, conn1 included.
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            mConnection.login(countrycode + phonenumber, "XMPP_PASSWORD");
        } catch (XMPPException | SmackException | IOException e) {
            e.printStackTrace();
            Log.e("Trivia", e.getMessage());
        }
    }

    public void authenticated(XMPPConnection connection, boolean resumed) {
        MyLog.i("Trivia", "Authenticated");
    }

    public void connectionClosed() {
        MyLog.i("Trivia", "Connection closed");
    }

    public void connectionClosedOnError(Exception exception) {
        MyLog.i("Trivia", "Connection closed on error");
    }

    public void reconnectionSuccessful() {
        MyLog.i("Trivia", "Reconnection successful");
    }

    public void reconnectingIn(int i) {
        MyLog.i("Trivia", "Reconnecting in");
    }

    public void reconnectionFailed(final Exception e) {
        MyLog.i("Trivia", "Reconnection failed");
    }

    // [START MyLoginTask]
    @SuppressWarnings("ALL")
    private class MyLoginTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog   = null;
        private Context mcontext                = null;

        /**
         * Stays "false" unless the login below authenticates; onPostExecute starts a new attempt
         * when it is "false".
         */
        String result = "false";

        MyLoginTask(Context context)
        {
            mcontext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DisableUserInteraction();
            progressDialog = new ProgressDialog(mcontext);
            progressDialog.setMessage(getText(R.string.tx_pleasewait));
            progressDialog.show();
            progressDialogs.add(progressDialog);
        }

        @Override
        protected String doInBackground(String... username) {
            // Reloads the phone-number halves into the shared fields, then builds a connection to
            // port 5222 with TLS required and the debugger set by Constants.DEBUG_XMPP.
            phonenumber = getInfo("phonenumber");
            countrycode = getInfo("countrycode");


            XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(countrycode+phonenumber+"@app.example", "XMPP_PASSWORD")
                    .setHost("app.example")
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setPort(5222)
                    .setServiceName("app.example")
                    .setDebuggerEnabled(Constants.DEBUG_XMPP);
            XMPPTCPConnectionConfiguration conf = builder.build();

            // Create the instance of the smack connection class
            conn1 = new XMPPTCPConnection(conf);

            // Set the connection timeout to 10 seconds
            conn1.setPacketReplyTimeout(10000);

            // Pings the server every 1*60*5 = 300 seconds while the connection is open.
            PingManager.getInstanceFor(conn1).setPingInterval(1*60*5);
            SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
            SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
            SASLAuthentication.blacklistSASLMechanism("SCRAM-SHA-1");
            try {
                // Connect to the server
                conn1.connect();
                if (conn1.isConnected()) {
                    MyLog.i("Trivia", "---> connected done");
                }

            } catch (XMPPException | SmackException | IOException e) {
                MyLog.i("Trivia", e.toString());
            }
            try {
                AccountManager manager = AccountManager.getInstance(conn1);

                // createAccount is tried on every login; when the account already exists, or the
                // connect above failed, the exception is logged and login is still attempted.
                manager.createAccount(countrycode + phonenumber, "XMPP_PASSWORD");
            } catch (XMPPException | SmackException e) {
                MyLog.i("Trivia", "REGISTER ERROR: " + e.toString());
            }

            // login uses the name and password given to the builder; the result is judged by
            // isAuthenticated, and any exception leaves result "false".
            try {
                // Login to the server
                conn1.login();
                if (conn1.isAuthenticated()) {
                    result = "true";
                    MyLog.i("Trivia", "---> Auth done");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            btnconnect.setVisibility(View.GONE);

                        }
                    });
                    // Every new chat gets a message listener; messages are handled on Smack's
                    // thread, and only view changes are posted to mHandler.
                    ChatManager chatmanager = ChatManager.getInstanceFor(conn1);
                    chatmanager.addChatListener(
                            new ChatManagerListener() {
                                @Override
                                public void chatCreated(Chat chat, boolean createdLocally) {
                                    chat.addMessageListener(new ChatMessageListener() {
                                        @Override
                                        public void processMessage(Chat chat, Message message) {

                                            MyLog.i("Trivia", "Received message: "
                                                    + (message != null ? message.getBody() : "NULL"));
                                            try{

                                                String getmsg = message.getBody();
                                                MyLog.i("Trivia", "getmsg: "+getmsg);
                                                // Fields of a message are separated by "|"
                                                StringTokenizer tokens = new StringTokenizer(getmsg, "|");

                                                // The first token picks the action. The tests are
                                                // separate ifs, not else-ifs, so canCont:ok both
                                                // opens QuizActivity and saves canContinue 1; the
                                                // later tests use contains, so their tag may appear
                                                // anywhere in the first token.
                                                String firstToken = tokens.nextToken();
                                                if (firstToken.equals("canCont:ok")) {
                                                    Intent quiz = new Intent(DashboardActivity.this, QuizActivity.class);
                                                    startActivity(quiz);
                                                }
                                                if (firstToken.equals("tx_nextdate:ok")) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // tokens is read here on the main thread after
                                                            // processMessage has returned; no later branch
                                                            // matches this tag, so the next three tokens are
                                                            // still the date, the caption and the online count.
                                                            String publishDate = tokens.nextToken();
                                                            String infoquiz = tokens.nextToken();
                                                            String onlineUsers = tokens.nextToken();
                                                            saveInfoMainActivity("onlineusers",onlineUsers);

                                                            Intent i = new Intent("updateonlineuser");
                                                            LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(i);

                                                            btnwatch.setVisibility(View.INVISIBLE);
                                                            tx_nextdate.setVisibility(View.VISIBLE);
                                                            tx_info.setVisibility(View.VISIBLE);

                                                            tx_info.setText(infoquiz);
                                                            if (!publishDate.equals("...")) {
                                                                SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                                                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
                                                                sdf_date.setTimeZone(TimeZone.getTimeZone("UTC"));
                                                                try {
                                                                    formatter.format(sdf_date.parse(publishDate));

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                                // onGoing:ok carries a question, one skipped field
                                                // and the online count; the next-game texts are
                                                // hidden and the count saved.
                                                if (firstToken.equals("onGoing:ok")) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            btnwatch.setVisibility(View.VISIBLE);
                                                            tx_nextdate.setVisibility(View.INVISIBLE);
                                                            tx_info.setVisibility(View.INVISIBLE);

                                                            String question = tokens.nextToken();
                                                            tokens.nextToken();

                                                            String count = tokens.nextToken();
                                                            saveInfoMainActivity("onlineusers",count);
                                                        }
                                                    });
                                                }
                                                if (firstToken.equals("canCont:ok")) {
                                                    saveInfoMainActivity("canContinue", "1");
                                                    MyLog.i("Trivia", "dashboard change canContinue 1 line 638");
                                                }
                                                if (firstToken.equals("toDash:ok")) {
                                                    Intent todashboard = new Intent("todashboard");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(todashboard);

                                                }
                                                // A question message has the form
                                                // q:text|A|B|C|answer|id|session|total|last|delay|timestamp,
                                                // and the question is the first token after its q:
                                                // prefix. All ten further tokens are read before any
                                                // save, so a short message throws
                                                // NoSuchElementException into the catch and stores
                                                // nothing.
                                                if (firstToken.contains("q:")) {
                                                    String ansA=tokens.nextToken();
                                                    String ansB=tokens.nextToken();
                                                    String ansC=tokens.nextToken();
                                                    String quizno=tokens.nextToken();
                                                    String quizID=tokens.nextToken();
                                                    String quizIDSession=tokens.nextToken();
                                                    String nofQuestion=tokens.nextToken();
                                                    String lastQuestion=tokens.nextToken();
                                                    String delay=tokens.nextToken();
                                                    String timestamp=tokens.nextToken();

                                                    saveInfoMainActivity("userAnswer", "0");
                                                    //question
                                                    String question = firstToken.substring(2,firstToken.length());
                                                    saveInfoMainActivity("question", question);
                                                    saveInfoMainActivity("ansA", ansA);
                                                    saveInfoMainActivity("ansB", ansB);
                                                    saveInfoMainActivity("ansC", ansC);
                                                    // Here the answer number arrives with the question
                                                    // and is stored as quizAns straight away.
                                                    saveInfoMainActivity("quizAns", quizno);

                                                    saveInfoMainActivity("quizID", quizID);
                                                    saveInfoMainActivity("quizIDSession", quizIDSession);
                                                    saveInfoMainActivity("nofQuestion", nofQuestion);
                                                    saveInfoMainActivity("lastQuestion", lastQuestion);

                                                    saveInfoMainActivity("delay", delay);

                                                    Intent showquestion = new Intent("showquestion");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showquestion);
                                                }
                                                if (firstToken.contains("hidePop:")) {
                                                    Intent hidePopup = new Intent("finish_popup");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(hidePopup);
                                                }
                                                // stat:12|... gives countA "12" from the first token
                                                // after its five-character prefix, then ten more
                                                // tokens; as with questions, a short message throws
                                                // before any save and stores nothing.
                                                if (firstToken.contains("stat:")) {
                                                    String countA=firstToken.substring(5, firstToken.length());
                                                    String countB=tokens.nextToken();
                                                    String countC=tokens.nextToken();
                                                    String percentCountA=tokens.nextToken();
                                                    String percentCountB=tokens.nextToken();
                                                    String percentCountC=tokens.nextToken();
                                                    String oriquestion=tokens.nextToken();
                                                    String oriansa=tokens.nextToken();
                                                    String oriansb=tokens.nextToken();
                                                    String oriansc=tokens.nextToken();
                                                    String quizAns=tokens.nextToken();

                                                    saveInfoMainActivity("statA", countA);
                                                    saveInfoMainActivity("statB", countB);
                                                    saveInfoMainActivity("statC", countC);
                                                    saveInfoMainActivity("percentA", percentCountA);
                                                    saveInfoMainActivity("percentB", percentCountB);
                                                    saveInfoMainActivity("percentC", percentCountC);

                                                    saveInfoMainActivity("oriquestion", oriquestion);
                                                    saveInfoMainActivity("oriansa", oriansa);
                                                    saveInfoMainActivity("oriansb", oriansb);
                                                    saveInfoMainActivity("oriansc", oriansc);
                                                    saveInfoMainActivity("quizAns", quizAns);

                                                    Intent showstatistic = new Intent("showstatistic");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showstatistic);
                                                }
                                                if (firstToken.contains("finish:")) {
                                                    Intent finishQuiz = new Intent("finish_quiz");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(finishQuiz);
                                                }
                                                if (firstToken.contains("showWin:")) {
                                                    Intent showWinner = new Intent("showWin");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(showWinner);
                                                }
                                                if (firstToken.contains("syncVid:")) {
                                                    Intent syncVid = new Intent("syncVid");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(syncVid);
                                                }
                                                if (firstToken.contains("techDifficulties:")) {
                                                    Intent techDifficulties = new Intent("techDifficulties");
                                                    LocalBroadcastManager.getInstance(DashboardActivity.this).sendBroadcast(techDifficulties);
                                                }
                                            }
                                            catch (Exception e) {
                                                // A failure while handling one message is printed,
                                                // and the listener keeps receiving later messages.
                                                System.out.println("Error " + e.getMessage());
                                            }

                                        }
                                    });
                                    MyLog.i("Trivia", chat.toString());
                                }
                            });
                } else {
                    // Failed to authenticate
                    MyLog.i("Trivia", "---> second attempt");

                    // The spinner returns; onPostExecute then starts another attempt, because
                    // result is still "false".
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String nextguesttext= getResources().getString(R.string.tx_connecting2);
                            btnconnect.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (XMPPException | SmackException | IOException e) {
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", "postexe: "+result);
            // Each failed attempt launches a fresh MyLoginTask with its own dialog and then closes
            // this one, so attempts repeat until one authenticates.
            if (result.equals("false")) {
                new MyLoginTask(DashboardActivity.this).execute();
            }

            progressDialog.dismiss();
            EnableUserInteraction();
        }
    }
    // [END MyLoginTask]

    // [START checkBalanceLivesTask]
    public class CheckBalanceLivesTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return CheckBalanceLives();
        }

        protected void onProgressUpdate(Void... progress) {
        }

        /**
         * On success WrongXtraActivity opens; otherwise WrongNoExtraActivity opens and
         * eliminatedShown is saved as 1. A non-JSON reply opens neither.
         */
        @Override
        protected void onPostExecute(String result) {
            MyLog.i("Trivia", result);

            String message;
            Boolean success = false;

            try {
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));

                if (success) {
                    message = obj.getString("data");
                    Intent errorWrongXtra = new Intent(DashboardActivity.this, WrongXtraActivity.class);
                    startActivity(errorWrongXtra);
                } else {
                    Intent errorWrong = new Intent(DashboardActivity.this, WrongNoExtraActivity.class);
                    startActivity(errorWrong);
                    saveInfoMainActivity("eliminatedShown","1");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }
    }
    // [END checkBalanceLivesTask]

    public String CheckBalanceLives() {

        // Uses the countrycode and phonenumber fields set in onCreate or MyLoginTask, joined and
        // URL-encoded as one path segment.
        String jwt = getInfo("jwt");
        String result = null;
        WebRequest webreq = new WebRequest();

        result = webreq.GetServiceCallSecure("https://app.example/api/v5/balanceLives/"+Uri.encode(countrycode+phonenumber), jwt);
        MyLog.i("Trivia", "balanceLives WebRequest: "+result);
        return result;
    }
}
