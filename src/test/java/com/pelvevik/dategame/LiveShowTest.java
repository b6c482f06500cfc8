package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The live show against the stand-in game server, the test as its host (ShowHost). The first
 * player goes through the app (DashboardActivity's socket opens QuizActivity); the second is a
 * plain HTTP/WebSocket client acting as another phone. Timers run on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveShowTest.PhoneSurfaceView.class)
public class LiveShowTest {

    /** The phone's part: the system gives the SurfaceView a surface. */
    @Implements(SurfaceView.class)
    public static class PhoneSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static final String[] Q1 = {"Stolica Polski?", "Kraków", "Warszawa", "Gdańsk", "2"};
    private static final String[] Q2 = {"Ile nóg ma pająk?", "Osiem", "Sześć", "Dziesięć", "1"};
    private static final String[] Q3 = {"Najdłuższa rzeka?", "Odra", "Warta", "Wisła", "3"};

    private final String a = "a" + System.nanoTime() + "@mail.example";
    private final String b = "b" + System.nanoTime() + "@mail.example";
    private final List<String> heard = new CopyOnWriteArrayList<>();   // app broadcasts, in order
    private final List<String> phoneA = new CopyOnWriteArrayList<>();  // what the other phone's socket got
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger sounds = new AtomicInteger();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction());
        }
    };
    private ActivityController<DashboardActivity> dashboard;
    private ActivityController<QuizActivity> quiz;
    private WebSocket socketA;

    @Before
    public void setUp() {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1920, 1080);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio/mp4a-latm")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).build()).build());
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(512 * 1024, 0, (in, out) -> frames.incrementAndGet()));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(new byte[2048])));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"showquestion", "showstatistic", "finish_quiz", "showWin", "todashboard", "newchatmsg"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() throws Exception {
        ShowHost.end();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("closeSocket"));
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(listener);
        shadowOf(Looper.getMainLooper()).idle();
        if (quiz != null) {
            quiz.destroy();
        }
        if (dashboard != null) {
            dashboard.destroy();
        }
        if (socketA != null) {
            socketA.close(1000, null);
        }
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
    }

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

    private int heardCount(String action) {
        int n = 0;
        for (String s : heard) {
            n += s.equals(action) ? 1 : 0;
        }
        return n;
    }

    private void awaitBroadcast(String action, int count) throws Exception {
        waitFor(action, () -> heardCount(action) >= count);
    }

    /** The layout on screen (a popup's, newest first) that holds the view with this id, or null. */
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
        TextView view = parent.findViewById(id);
        if (view == null) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; parent instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) parent).getChildCount(); i++) {
                View c = ((android.view.ViewGroup) parent).getChildAt(i);
                ids.append(c.getId() > 0 ? parent.getResources().getResourceEntryName(c.getId()) : "?").append(' ');
            }
            throw new AssertionError("DEBUG no such view in " + ids);
        }
        return view.getText().toString();
    }

    private static int drawn(View parent, int id) {
        Drawable background = parent.findViewById(id).getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    /** The other phone: signed in, on the socket (its messages kept), and in the show once it is open. */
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

    /** The app's player: signed in as b, on the dashboard with its socket open. */
    private DashboardActivity openDashboard() throws Exception {
        prefs().edit().putString("countrycode", "").putString("phonenumber", b)
                .putString("jwt", ShowHost.register(b)).commit();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity d = dashboard.get();
        waitFor("the dashboard's socket", () -> d.findViewById(R.id.spin_kit).getVisibility() == View.GONE);
        return d;
    }

    private QuizActivity openQuizStartedBy(DashboardActivity d) throws Exception {
        Intent[] started = new Intent[1];
        waitFor("QuizActivity", () -> {
            for (Intent i; (i = shadowOf(d).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(QuizActivity.class.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        quiz = Robolectric.buildActivity(QuizActivity.class, started[0]).setup();
        return quiz.get();
    }

    /** Host: the next question; after `delay` s on the clock the app's question popup is up. */
    private String question(int n) throws Exception {
        String id = ShowHost.next().getJSONObject("data").getString("questionId");
        awaitBroadcast("showquestion", n);
        idle(3);
        return id;
    }

    /** Host: the statistics; after `delay` s on the clock the app's stat popup is up. */
    private View stat(int n) throws Exception {
        assertEquals("ShowStat", ShowHost.next().getString("reason"));
        awaitBroadcast("showstatistic", n);
        idle(3);
        return shown(R.id.btncorrectwrong);
    }

    private void answer(String session, View questionPopup, int button, int index) throws Exception {
        questionPopup.findViewById(button).performClick();
        waitFor("sendPoll", () -> {
            try {
                return ShowHost.state(session).getJSONObject("players").getJSONObject(b)
                        .getJSONObject("answers").has(String.valueOf(index));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void wholeShowWithTwoPlayers() throws Exception {
        String jwtA = openPhoneA();
        ShowHost.invite(b);  // one extra life for b
        DashboardActivity d = openDashboard();
        String session = ShowHost.start(1000, Q1, Q2, Q3);
        QuizActivity q = openQuizStartedBy(d);
        assertTrue(ShowHost.get("quisStatus/" + a, jwtA).getBoolean("success"));

        // the video: rtmpServer's url, the player made when the surface is created
        View layout = q.findViewById(R.id.player_afl);
        waitFor("rtmpServer", () -> ((android.view.ViewGroup) layout).getChildCount() > 0);
        SurfaceView surfaceView = (SurfaceView) ((android.view.ViewGroup) layout).getChildAt(0);
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) surfaceView.getHolder()).getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        assertEquals(View.VISIBLE, q.findViewById(R.id.indicator).getVisibility());
        for (int i = 0; i < 1000 && (frames.get() < 25 || q.findViewById(R.id.indicator).getVisibility() != View.GONE); i++) {
            Thread.sleep(20);
            idle(0.02);
        }
        assertTrue("frames decoded: " + frames, frames.get() >= 25);
        assertEquals(View.GONE, q.findViewById(R.id.indicator).getVisibility());
        // from here the clock is the test's: the player's frame animator moves it on every vsync otherwise
        ShadowChoreographer.setPaused(true);
        assertEquals("1", pref("canContinue"));

        // 1: b answers wrong, has a life and uses it
        String id = question(1);
        View p = shown(R.id.texttimer);
        assertEquals("Stolica Polski?", text(p, R.id.tv_question));
        assertEquals("Gdańsk", text(p, R.id.ansC));
        assertTrue(p.findViewById(R.id.ansA).isEnabled());
        assertEquals(1, sounds.get());
        answer(session, p, R.id.ansA, 0);
        assertFalse(p.findViewById(R.id.ansB).isEnabled());
        assertTrue(ShowHost.post("sendPoll", jwtA, "id", id, "answer", "2", "phonenumber", a, "correct", "0").getBoolean("success"));
        idle(10);
        assertEquals("Koniec czasu", text(p, R.id.texttimer));
        assertEquals(null, shown(R.id.texttimer));

        View s = stat(1);
        assertEquals("Kraków (1)", text(s, R.id.ansA));
        assertEquals("Warszawa (1)", text(s, R.id.ansB));
        assertEquals("Gdańsk (0)", text(s, R.id.ansC));
        assertEquals(R.drawable.button_round_correctanswer, drawn(s, R.id.ansB));
        assertEquals(R.drawable.button_round_wronganswer, drawn(s, R.id.ansA));
        assertTrue(text(s, R.id.btncorrectwrong).endsWith("Tylko oglądasz"));
        waitFor("the extra-life offer", () -> shown(R.id.btnnotnow) != null);
        shown(R.id.btnnotnow).findViewById(R.id.btnnotnow).performClick();
        waitFor("useExtraLives", () -> shown(R.id.btnnotnow) == null);
        assertEquals("1", pref("canContinue"));
        assertEquals("Dodatkowa szansa wykorzystana: grasz dalej", ShadowToast.getTextOfLatestToast());
        idle(10);

        // 2: b wrong again, no life left: out, with the count of right answers
        id = question(2);
        answer(session, shown(R.id.texttimer), R.id.ansB, 1);
        ShowHost.post("sendPoll", jwtA, "id", id, "answer", "1", "phonenumber", a, "correct", "0");
        idle(10);
        s = stat(2);
        assertEquals("Osiem (1)", text(s, R.id.ansA));
        assertEquals("Sześć (1)", text(s, R.id.ansB));
        waitFor("correctlyAnswered", () -> shown(R.id.tv_pleaseupdate) != null
                && text(shown(R.id.tv_pleaseupdate), R.id.tv_pleaseupdate).equals("Odpowiedziałeś poprawnie na 0 z 3 pytań"));
        assertEquals("0", pref("canContinue"));
        idle(10);
        assertEquals(String.valueOf(ShowHost.state(session).getInt("online")), ((TextView) q.findViewById(R.id.onlineuser)).getText().toString());

        // 3: b only watches
        id = question(3);
        assertFalse(shown(R.id.texttimer).findViewById(R.id.ansA).isEnabled());
        ShowHost.post("sendPoll", jwtA, "id", id, "answer", "3", "phonenumber", a, "correct", "0");
        idle(10);
        assertEquals("Wisła (1)", text(stat(3), R.id.ansC));
        idle(10);

        // the end: a wins the prize; b sees the winners; back to the dashboard
        assertEquals("FinishQuiz", ShowHost.next().getString("reason"));
        awaitBroadcast("finish_quiz", 1);
        assertEquals("Wygrywasz 1000.00 zł!", ShowHost.post("saveWinner", jwtA, "idquiz", session, "username", a).getString("reason"));
        assertEquals("ShowWinner", ShowHost.next().getString("reason"));
        awaitBroadcast("showWin", 1);
        View winners = shown(R.id.recyclerView);
        RecyclerView list = winners.findViewById(R.id.recyclerView);
        waitFor("showTheWinners", () -> list.getAdapter() != null);
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(a, text(row.itemView, R.id.username));
        assertEquals("1000.00", text(row.itemView, R.id.money));
        assertEquals("ToDashboard", ShowHost.next().getString("reason"));
        awaitBroadcast("todashboard", 1);
        assertTrue(q.isFinishing());

        JSONObject users = ShowHost.state(session).getJSONObject("users");
        assertEquals(3, users.getJSONObject(a).getInt("correct"));
        assertEquals(1000.0, users.getJSONObject(a).getDouble("winnings"), 0.001);
        assertEquals(0, users.getJSONObject(b).getInt("correct"));
        assertEquals(1, users.getJSONObject(b).getInt("livesUsed"));
        assertEquals(0, users.getJSONObject(b).getInt("lives"));
        assertTrue(phoneA.toString(), phoneA.toString().contains("\"type\": \"ShowWinner\""));
    }
}
