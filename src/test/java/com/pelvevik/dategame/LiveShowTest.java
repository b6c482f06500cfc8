/*
 * Plays whole quiz shows end to end under Robolectric. ShowHost registers players, starts a
 * session and moves the show on one step per next(); player b goes through the real
 * DashboardActivity and QuizActivity, and player a is an OkHttp WebSocket client. setUp installs
 * fake video and audio decoders and a local-broadcast receiver that records each action in
 * `heard`. The helpers then poll that list, the shared preferences and the on-screen windows while
 * they move the main looper's clock. The order is fixed: phones and the dashboard open first, then
 * a session starts, then the quiz is taken from the dashboard's started intents, and each question
 * is followed by its statistics. tearDown closes the app's socket, destroys both activities and
 * ends the ShowHost session.
 */
package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live show against the stand-in game server, the test as its host (ShowHost): player b goes
 * through the app (DashboardActivity's socket opens QuizActivity), player a is a plain HTTP and
 * WebSocket client acting as another phone. Timers run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveShowTest.PhoneSurfaceView.class)
public class LiveShowTest {

    /** The phone's part: the system gives the SurfaceView a surface. */
    @Implements(SurfaceView.class)
    public static class PhoneSurfaceView extends ShadowSurfaceView {
        /**
         * One holder per shadowed SurfaceView. Its getSurface returns a real Surface backed by a
         * SurfaceTexture, so code asking the holder for a surface gets one that is not null. The
         * callbacks the app registers on it are fired only by the surface(...) helper.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        /**
         * Hands the app this holder in place of the default one, which is what lets surface(...)
         * reach the app's callbacks.
         */
        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Each question is its text, three answers, then the 1-based number of the right answer. Q1's
     * "2" makes Warszawa right, which is why the stat checks expect ansB drawn as correct and ansA
     * drawn as wrong.
     */
    private static final String[] Q1 = {"Stolica Polski?", "Kraków", "Warszawa", "Gdańsk", "2"};
    private static final String[] Q2 = {"Ile nóg ma pająk?", "Osiem", "Sześć", "Dziesięć", "1"};
    private static final String[] Q3 = {"Najdłuższa rzeka?", "Odra", "Warta", "Wisła", "3"};

    /**
     * The nanoTime suffix gives every test instance its own player names, so registrations at
     * ShowHost never meet names from an earlier test.
     */
    private final String a = "a" + System.nanoTime() + "@mail.example";
    private final String b = "b" + System.nanoTime() + "@mail.example";
    /**
     * Copy-on-write lists, because phoneA is filled on OkHttp's reader thread while the test
     * thread reads both lists; frequency and toString then work on a stable snapshot.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();   // the app's local broadcasts
    private final List<String> phoneA = new CopyOnWriteArrayList<>();  // what a's socket received
    /**
     * Counts the input buffers the fake avc decoder has processed; the video checks wait for this
     * to reach 25, and the reconnect check waits for it to pass 0.
     */
    private final AtomicInteger frames = new AtomicInteger();
    /**
     * Records every action matched by the setUp filter. awaitBroadcast counts repeats, so the nth
     * question is awaited by reaching n occurrences, not just by one being present.
     */
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };
    /**
     * Kept in fields so tearDown can destroy them; they stay null in tests that never open them.
     */
    private ActivityController<DashboardActivity> dashboard;
    private ActivityController<QuizActivity> quiz;
    private WebSocket socketA;

    @Before
    public void setUp() {
        // decoders, as the phone has them; a's socket is connected through OkHttp too
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        // Registers an avc decoder whose capabilities take 1920x1080 with the surface colour
        // format, so the app's codec lookup for the stream finds a match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio/mp4a-latm")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2)).build()).build());
        // The video decoder's callback only counts frames and produces no output. The audio
        // decoder writes 2048 zero bytes for each input.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 0, (in, out) -> frames.incrementAndGet()));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(new byte[2048])));
        // Every MediaPlayer data source reports a 10000 ms duration and 0 preparation delay, so
        // the question sound can prepare and play on the fake clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter();
        // These are the actions the helpers await. "closeSocket", which tearDown sends, is not
        // among them and is never recorded.
        for (String action : new String[]{"showquestion", "showstatistic", "finish_quiz", "showWin", "todashboard", "newchatmsg"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Sent while the activities still exist, then the clock moves 100 ms so the broadcast is
        // delivered before anything is destroyed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("closeSocket"));
        idle(0.1);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(listener);
        // The quiz is destroyed before the dashboard. Either may be null, depending on what the
        // test opened.
        for (ActivityController<?> c : new ActivityController<?>[]{quiz, dashboard}) {
            if (c != null) {
                c.destroy();
            }
        }
        if (socketA != null) {
            socketA.close(1000, null);
        }
        // Runs last, after both the app's socket and a's socket have been told to close.
        ShowHost.end();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", so the assertions compare against "" and never against null.
     */
    private static String pref(String key) {
        return prefs().getString(key, "");
    }

    /** Lets the app's requests and the socket's messages come in, the clock moving a frame (16 ms) a poll. */
    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Moves the clock in 100 ms steps (idleFor sets the clock first, so a timer would see only its end). */
    private static void idle(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, (long) (seconds * 1000) - ms)));
        }
    }

    /**
     * Counts from setUp onward, so count n means the nth such broadcast in this test.
     */
    private void awaitBroadcast(String action, int count) throws Exception {
        waitFor(action, () -> Collections.frequency(heard, action) >= count);
    }

    /** The layout on screen (a popup's, newest first) holding the view with this id, or null. */
    private static View shown(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = windows.get(i).findViewById(id);
            if (view != null) {
                return (View) view.getParent();
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the background drawable was inflated from, for comparison with
     * R.drawable ids.
     */
    private static int drawn(View parent, int id) {
        return shadowOf(parent.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** Phone a: signed in and on the socket, its messages kept. */
    private String openPhoneA() throws Exception {
        String jwt = ShowHost.register(a);
        socketA = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://app.example/socket").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        phoneA.add(text);
                    }
                });
        socketA.send(new JSONObject().put("command", "login").put("token", jwt).toString());
        return jwt;
    }

    /** The app's player b: signed in, on the dashboard with its socket logged in. */
    private DashboardActivity openDashboard() throws Exception {
        // The number and jwt are written before the activity is built, so they are in place when
        // setup runs. The dashboard counts as ready once spin_kit is GONE.
        prefs().edit().putString("countrycode", "").putString("phonenumber", b)
                .putString("jwt", ShowHost.register(b)).commit();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity d = dashboard.get();
        waitFor("the dashboard's socket", () -> d.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        return d;
    }

    /**
     * Each poll drains every intent the dashboard has started, keeping only the last one aimed at
     * QuizActivity. That intent then builds the quiz activity, so its extras reach it.
     */
    private QuizActivity openQuizStartedBy(DashboardActivity d) throws Exception {
        Intent[] started = new Intent[1];
        waitFor("QuizActivity", () -> {
            for (Intent i; (i = shadowOf(d).getNextStartedActivity()) != null; ) {
                // Intents for other activities leave any earlier match in place.
                started[0] = i.getComponent().getClassName().equals(QuizActivity.class.getName()) ? i : started[0];
            }
            return started[0] != null;
        });
        quiz = Robolectric.buildActivity(QuizActivity.class, started[0]).setup();
        return quiz.get();
    }

    /** QuizActivity as CanContinue opens it, for a player the stand-in lets play (quisStatus). */
    private QuizActivity openQuizToPlay(DashboardActivity d) throws Exception {
        // Waits for the "Powodzenia!" toast as the sign that quisStatus let b play.
        QuizActivity q = openQuizStartedBy(d);
        waitFor("quisStatus", () -> "Powodzenia!".equals(ShadowToast.getTextOfLatestToast()));
        return q;
    }

    /** The phone's part: the SurfaceView's surface is created (the player starts) or destroyed (it is released). */
    private static void surface(QuizActivity q, boolean created) {
        // The SurfaceView is player_afl's first child, and its holder is PhoneSurfaceView's fake.
        // Calling every registered callback mimics the system creating or destroying the surface.
        SurfaceHolder holder = ((SurfaceView) ((ViewGroup) q.findViewById(R.id.player_afl)).getChildAt(0)).getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** Host: the next question; `delay` (3) s later on the clock the app's question popup is up. */
    private String question(int n) throws Exception {
        // next() returns ShowHost's step, and the question id is read from its data for later
        // sendPoll calls. After the nth showquestion, 3 s of clock pass so the popup is up.
        String id = ShowHost.next().getJSONObject("data").getString("questionId");
        awaitBroadcast("showquestion", n);
        idle(3);
        return id;
    }

    /** Host: the statistics; `delay` s later the app's stat popup is up. */
    private View stat(int n) throws Exception {
        // Fails at once if ShowHost's next step is not the statistics.
        assertEquals("ShowStat", ShowHost.next().getString("reason"));
        awaitBroadcast("showstatistic", n);
        idle(3);
        return shown(R.id.btncorrectwrong);
    }

    /** b taps an answer; returns once the stand-in holds it. */
    private void answer(String session, int button, int index) throws Exception {
        // The index is the question's 0-based place in the session (0 for the first). JSON errors
        // are rethrown as AssertionError so waitFor fails at once instead of polling on.
        shown(R.id.texttimer).findViewById(button).performClick();
        waitFor("sendPoll", () -> {
            try {
                return ShowHost.state(session).getJSONObject("players").getJSONObject(b)
                        .getJSONObject("answers").has(String.valueOf(index));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private static void sendPoll(String jwt, String who, String id, String answer) throws Exception {
        // Posts an answer as a's phone over HTTP and requires success true.
        assertTrue(ShowHost.post("sendPoll", jwt, "id", id, "answer", answer, "phonenumber", who, "correct", "0").getBoolean("success"));
    }

    @Test
    public void wholeShowWithTwoPlayers() throws Exception {
        String jwtA = openPhoneA();
        DashboardActivity d = openDashboard();
        ShowHost.invite(b);  // a new player names b as upline: one extra life
        // Starts a session with a prize of 1000 and three questions; the returned id is used to
        // read ShowHost's state.
        String session = ShowHost.start(1000, Q1, Q2, Q3);
        QuizActivity q = openQuizToPlay(d);
        // Player a joins the show over HTTP, the way b's app did.
        assertTrue(ShowHost.get("quisStatus/" + a, jwtA).getBoolean("success"));

        // the video: rtmpServer's url; the player is made when the surface is created
        ViewGroup layout = q.findViewById(R.id.player_afl);
        // The SurfaceView is added only after the rtmpServer answer arrives, so this waits for
        // player_afl to gain a child.
        waitFor("rtmpServer", () -> layout.getChildCount() > 0);
        surface(q, true);
        View indicator = q.findViewById(R.id.indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // Alternates 20 ms of real sleep with 20 ms of clock, up to 1000 times, until 25 frames
        // are decoded and the loading indicator is hidden; both conditions must hold.
        for (int i = 0; i < 1000 && (frames.get() < 25 || indicator.getVisibility() != View.GONE); i++) {
            Thread.sleep(20);
            idle(0.02);
        }
        assertTrue("frames decoded: " + frames, frames.get() >= 25);
        assertEquals(View.GONE, indicator.getVisibility());
        // the surface goes: from here the clock is the test's alone (the player's frame animator moves it on every vsync)
        surface(q, false);

        // 1: b answers wrong, holds a life and uses it
        String id = question(1);
        View p = shown(R.id.texttimer);
        assertEquals("Stolica Polski?", text(p, R.id.tv_question));
        assertEquals("Gdańsk", text(p, R.id.ansC));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(q, "mp")).isPlaying());  // the question's sound
        // Four more seconds of clock into the countdown.
        idle(4);
        int left = Integer.parseInt(text(p, R.id.texttimer));  // whole seconds left, on the bar too
        // Either 5 or 6 is accepted, so the check does not depend on whether the last tick landed
        // before or after the final 100 ms step.
        assertTrue(left == 5 || left == 6);
        assertEquals(left, ((ProgressBar) p.findViewById(R.id.progressBar)).getProgress());
        // Kraków is wrong for Q1.
        answer(session, R.id.ansA, 0);
        // A single answer disables the other buttons.
        assertFalse(p.findViewById(R.id.ansB).isEnabled());
        // a answers 2, the right one.
        sendPoll(jwtA, a, id, "2");
        idle(6);
        // p still refers to the closed popup, so its last text can be read even though no window
        // shows it any more.
        assertEquals("Koniec czasu", text(p, R.id.texttimer));
        assertNull(shown(R.id.texttimer));

        View s = stat(1);
        assertEquals("Stolica Polski?", text(s, R.id.tv_question));
        // One vote each from a and b, none for Gdańsk.
        assertEquals("Kraków (1)", text(s, R.id.ansA));
        assertEquals("Warszawa (1)", text(s, R.id.ansB));
        assertEquals("Gdańsk (0)", text(s, R.id.ansC));
        assertEquals(R.drawable.button_round_correctanswer, drawn(s, R.id.ansB));
        assertEquals(R.drawable.button_round_wronganswer, drawn(s, R.id.ansA));
        assertTrue(text(s, R.id.btncorrectwrong).endsWith("Tylko oglądasz"));
        waitFor("the extra-life offer", () -> shown(R.id.btnnotnow) != null);
        // The extra life from the invite is spent by this button; the offer closing shows the
        // request finished.
        shown(R.id.btnnotnow).findViewById(R.id.btnnotnow).performClick();
        waitFor("useExtraLives", () -> shown(R.id.btnnotnow) == null);
        // Using the life puts b back in play.
        assertEquals("1", pref("canContinue"));
        assertEquals("Dodatkowa szansa wykorzystana: grasz dalej", ShadowToast.getTextOfLatestToast());
        // Ten seconds close the statistics popup.
        idle(10);
        assertNull(shown(R.id.btncorrectwrong));

        // 2: b wrong again, no life left: out, told the count of right answers
        id = question(2);
        answer(session, R.id.ansB, 1);
        sendPoll(jwtA, a, id, "1");
        // Ten seconds let the countdown run out before ShowHost sends the statistics.
        idle(10);
        assertEquals("Sześć (1)", text(stat(2), R.id.ansB));
        // With no life left, b sees the elimination text with 0 right out of 3.
        waitFor("correctlyAnswered", () -> shown(R.id.tv_pleaseupdate) != null
                && text(shown(R.id.tv_pleaseupdate), R.id.tv_pleaseupdate).equals("Odpowiedziałeś poprawnie na 0 z 3 pytań"));
        assertEquals("0", pref("canContinue"));
        idle(10);
        assertNull(shown(R.id.tv_pleaseupdate));
        // The onlineuser label on the activity must match the online count in ShowHost's state.
        assertEquals(String.valueOf(ShowHost.state(session).getInt("online")), text(q.getWindow().getDecorView(), R.id.onlineuser));

        // 3: b only watches
        id = question(3);
        // As a watcher, b gets a question popup whose answer buttons are disabled.
        assertFalse(shown(R.id.texttimer).findViewById(R.id.ansA).isEnabled());
        sendPoll(jwtA, a, id, "3");
        idle(10);
        assertEquals("Wisła (1)", text(stat(3), R.id.ansC));
        idle(10);

        // the end: a wins the prize, b sees the winners, then the dashboard
        assertEquals("FinishQuiz", ShowHost.next().getString("reason"));
        awaitBroadcast("finish_quiz", 1);
        // Both saveWinner calls go over HTTP: a with its own jwt, b with the jwt stored in the
        // app's preferences.
        assertEquals("Wygrywasz 1000.00 zł!", ShowHost.post("saveWinner", jwtA, "idquiz", session, "username", a).getString("reason"));
        assertEquals("Tym razem bez wygranej", ShowHost.post("saveWinner", pref("jwt"), "idquiz", session, "username", b).getString("reason"));
        assertWinners(a);
        assertEquals("ToDashboard", ShowHost.next().getString("reason"));
        awaitBroadcast("todashboard", 1);
        // The todashboard broadcast makes the quiz finish.
        assertTrue(q.isFinishing());

        // Final tally in ShowHost's state: a answered all three right and took the whole 1000; b
        // has 0 right answers, 1 life used and 0 left.
        JSONObject users = ShowHost.state(session).getJSONObject("users");
        assertEquals(3, users.getJSONObject(a).getInt("correct"));
        assertEquals(1000.0, users.getJSONObject(a).getDouble("winnings"), 0.001);
        assertEquals(0, users.getJSONObject(b).getInt("correct"));
        assertEquals(1, users.getJSONObject(b).getInt("livesUsed"));
        assertEquals(0, users.getJSONObject(b).getInt("lives"));
        // The match depends on ShowHost writing its JSON with a space after each colon.
        assertTrue(phoneA.toString(), phoneA.toString().contains("\"type\": \"ShowWinner\""));
    }

    /** Host: ShowWinner; the app's winners popup lists showTheWinners (the winner takes the whole prize). */
    private void assertWinners(String winner) throws Exception {
        // Fails unless the next step is ShowWinner. It then finds the list in the topmost window
        // that holds it and waits for its adapter.
        assertEquals("ShowWinner", ShowHost.next().getString("reason"));
        awaitBroadcast("showWin", 1);
        RecyclerView list = shown(R.id.recyclerView).findViewById(R.id.recyclerView);
        waitFor("showTheWinners", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        // Row 0 is created and bound straight through the adapter, so its views can be read
        // without the list laying it out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(winner, text(row.itemView, R.id.username));
        assertEquals("1000.00", text(row.itemView, R.id.money));
    }

    @Test
    public void aRightPlayerWinsAndSeesTheWinSplash() throws Exception {
        DashboardActivity d = openDashboard();
        // One question with a prize of 1000.
        String session = ShowHost.start(1000, Q1);
        QuizActivity q = openQuizToPlay(d);
        question(1);
        // Warszawa is right, and this is question index 0.
        answer(session, R.id.ansB, 0);
        idle(10);
        View s = stat(1);
        assertEquals(R.drawable.button_round_correctanswer, drawn(s, R.id.ansB));
        // A right answer shows "Dobrze!" in place of the watcher text.
        assertEquals("Dobrze!", text(s, R.id.btncorrectwrong));
        idle(10);

        // the phone is back on Wi-Fi: the player starts again and, 2 s later, quizContinuity
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        prefs().edit().putString("canContinue", "0").commit();  // as if a request had failed while offline
        // A system broadcast, not a local one, just as the platform sends it on a network change.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the player", () -> frames.get() > 0);
        // The surface is destroyed so the player's frame animator stops moving the clock on its
        // own.
        surface(q, false);
        // The 2 s after the player starts, at which point quizContinuity is sent.
        idle(2);
        waitFor("quizContinuity", () -> pref("canContinue").equals("1"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The popup current before FinishQuiz; a different object after it marks the win splash.
        PopupWindow before = app.getLatestPopupWindow();
        ShowHost.next();  // FinishQuiz: b posts saveWinner and sees the win splash for 2 s
        waitFor("saveWinner", () -> app.getLatestPopupWindow() != before);
        assertTrue(app.getLatestPopupWindow().isShowing());
        // The splash is gone after 2 s of clock.
        idle(2);
        assertFalse(app.getLatestPopupWindow().isShowing());
        assertWinners(b);
        // b was the only player, and right, so b takes the whole prize.
        assertEquals(1000.0, ShowHost.state(session).getJSONObject("users").getJSONObject(b).getDouble("winnings"), 0.001);
    }

    @Test
    public void aLateJoinerOnlyWatchesAndChats() throws Exception {
        String jwtA = openPhoneA();
        DashboardActivity d = openDashboard();
        ShowHost.start(1000, Q1, Q2);
        assertTrue(ShowHost.get("quisStatus/" + a, jwtA).getBoolean("success"));
        ShowHost.next();  // question 1 is out before b comes in: from the live banner
        waitFor("the live banner", () -> d.findViewById(R.id.rllive).getVisibility() == View.VISIBLE);
        // Drains every started intent, so the next match in openQuizStartedBy can only come from
        // the banner click.
        while (shadowOf(d).getNextStartedActivity() != null) {
            continue;  // CanContinue's start, which b missed
        }
        d.findViewById(R.id.rllive).performClick();
        QuizActivity q = openQuizStartedBy(d);
        // A player who may not play gets a popup with a close icon, and canContinue is "0".
        waitFor("quisStatus", () -> shown(R.id.imgClose) != null);
        assertEquals("0", pref("canContinue"));
        // The notice is still up at 4.9 s and gone at 5.1 s, so it closes after 5 s of clock.
        idle(4.9);
        assertNotNull(shown(R.id.imgClose));
        idle(0.2);
        assertNull(shown(R.id.imgClose));

        // chat: each line goes to every player, sender included
        ((TextView) q.findViewById(R.id.chatBox)).setText("Cześć!");
        q.findViewById(R.id.btnSendChat).performClick();
        socketA.send(new JSONObject().put("command", "userChat").put("token", jwtA).put("message", "Hej").toString());
        // Two chat broadcasts: b's own line coming back from the socket, and a's line.
        awaitBroadcast("newchatmsg", 2);
        String chat = text(q.getWindow().getDecorView(), R.id.chatList);
        assertTrue(chat, chat.contains(b + ": Cześć!\n") && chat.contains(a + ": Hej\n"));
        // a's socket also receives b's line, with the sender named.
        waitFor("a's chat", () -> phoneA.toString().contains("\"sender\": \"" + b + "\", \"message\": \"Cześć!\""));

        // Posted with an empty jwt; the quiz must then start TechDifficultiesActivity.
        ShowHost.post("admin/technicalDifficulties", "");
        waitFor("TechDifficultiesActivity", () -> {
            Intent i = shadowOf(q).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(TechDifficultiesActivity.class.getName());
        });

        ShowHost.next();  // ShowStat 1
        // 3 s for the statistics delay plus 10 s for the popup to close.
        idle(13);
        question(2);
        // A late joiner stays a watcher on the next question too.
        assertFalse(shown(R.id.texttimer).findViewById(R.id.ansA).isEnabled());
    }

    @Test
    public void timesUpEliminatesOnlyWithoutAnAnswer() throws Exception {
        // Fixed question text and a delay of "0", so the popup comes up at once on showquestion.
        prefs().edit().putString("question", "Q").putString("ansA", "A").putString("ansB", "B").putString("ansC", "C")
                .putString("delay", "0").commit();
        quiz = Robolectric.buildActivity(QuizActivity.class).setup();  // no jwt: the stand-in answers nothing
        QuizActivity q = quiz.get();
        for (boolean answers : new boolean[]{true, false}) {  // the second question finds the first one's answer stored
            // Each round starts b in play, so only the answer decides the result.
            prefs().edit().putString("canContinue", "1").commit();
            LocalBroadcastManager.getInstance(q).sendBroadcast(new Intent("showquestion"));
            idle(0.1);
            View p = shown(R.id.texttimer);
            if (answers) {
                p.findViewById(R.id.ansC).performClick();
                // Answers are stored 1-based, so C is "3".
                assertEquals("3", pref("userAnswer"));
            }
            // Ten seconds take the countdown past its end.
            idle(10);
            // With a stored answer b stays in play ("1"); with none, time-up sets "0".
            assertEquals(answers ? "1" : "0", pref("canContinue"));
            // The two rounds show different leading characters on btnrightwrong; the text itself
            // is the assertion message.
            assertTrue(text(p, R.id.btnrightwrong), text(p, R.id.btnrightwrong).startsWith(answers ? "\uD83D\uDE11" : "\uD83D\uDE44"));
        }
    }

    @Test
    public void leavingMidQuestionRunsNoLaterTimesUp() throws Exception {
        // A 1 s delay between the broadcast and the question popup.
        prefs().edit().putString("delay", "1").commit();
        ActivityController<QuizActivity> c = Robolectric.buildActivity(QuizActivity.class).setup();
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent("showquestion"));
        // The second broadcast arrives while the first countdown runs, so two timers are pending
        // when the activity goes.
        idle(1.1);  // the question is up, its countdown running
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent("showquestion"));
        idle(0.1);  // the next one due in 1 s
        c.destroy();
        // Twelve seconds cover both countdowns. canContinue still reads "1", so neither
        // countdown's time-up ran after destroy; an unanswered time-up would have set "0".
        idle(12);
        assertEquals("1", pref("canContinue"));
    }
}
