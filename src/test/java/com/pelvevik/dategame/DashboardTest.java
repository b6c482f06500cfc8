/*
 * Checks DashboardActivity against StandIn: what it shows from the user's details, which screens
 * it starts, its waiting-room socket, and its picture handling. Tests change the user through
 * StandIn posts before the activity starts. They then poll with Device.waitFor or
 * Device.waitForQueuedTasks until replies reach the views, prefs or serverLog(). The @After hook
 * closes the socket and restores the default time zone, which is JVM-wide. Two cases reach private
 * parts directly: the socket listener through reflection, and picture downloads through a
 * process-wide ResponseCache.
 */
package com.pelvevik.dategame;

import static com.pelvevik.dategame.Device.waitFor;
import static com.pelvevik.dategame.StandIn.opened;
import static com.pelvevik.dategame.StandIn.prefs;
import static com.pelvevik.dategame.StandIn.waitForStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import okhttp3.WebSocketListener;

import java.lang.reflect.Constructor;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/** The dashboard against the stand-in game server. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Captured at construction. JUnit 4 builds a new instance for each test, so each test restores
     * the zone it started with.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void closeSocketAndZone() {
        // Sent after every test, even one that already closed the socket, so no open socket
        // carries into the next test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("closeSocket"));
        TimeZone.setDefault(zone);
    }

    private static String text(DashboardActivity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUserAndTheNextShowsAndJoinsTheWaitingRoom() throws Exception {
        StandIn u = new StandIn();
        String name = "Ola" + u.id.substring(1, 7);
        u.post("updateUsername", "username", name);
        // An empty upline and age 30 keep the dashboard from starting settings or the age check.
        u.post("updateUpline", "upline", "", "age", "30");
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
        final DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> name.equals(text(d, R.id.tx_username)));

        JSONObject first = u.details().getJSONArray("futurequiz").getJSONObject(0);
        JSONObject last = u.details().getJSONArray("futurequiz").getJSONObject(2);
        assertEquals(first.getString("name") + ", " + first.getString("age") + ", " + first.getString("city"),
                text(d, R.id.tx_info));
        // The date is read as UTC and shifted by the 330 minutes set above, e.g. a 12:00:00 start
        // shows as 17:30.
        LocalDateTime local = LocalDateTime.parse(first.getString("date"),
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).plusMinutes(330);
        assertEquals("Następna: \u25cf " + local.format(DateTimeFormatter.ofPattern("MM/dd \u25cf HH:mm")),
                text(d, R.id.tx_nextdate));

        // Left on the first entry stays there. Five rights from the first stop on index 2, the
        // last, so the arrows stop at both ends rather than wrap. One left then leaves it.
        d.findViewById(R.id.img_left).performClick();
        assertTrue(text(d, R.id.tx_info).startsWith(first.getString("name")));
        for (int i = 0; i < 5; i++) d.findViewById(R.id.img_right).performClick();
        assertTrue(text(d, R.id.tx_info).startsWith(last.getString("name")));
        d.findViewById(R.id.img_left).performClick();
        assertFalse(text(d, R.id.tx_info).startsWith(last.getString("name")));

        waitFor(() -> !StandIn.prefs().getString("onlineusers", "").isEmpty());   // NextSession from the waiting room
        assertTrue(Integer.parseInt(prefs().getString("onlineusers", "")) >= 1);
        assertTrue(StandIn.serverLog().contains("ws login from " + u.id));
        // The server logs the address the socket came from, the local machine here.
        waitFor(() -> StandIn.serverLog().contains("ip of " + u.id + ": 127.0.0.1"));
        assertTrue(opened(d).isEmpty());  // neither settings, the age check nor the update prompt
        // No show is on air yet, so the live banner is hidden.
        assertFalse(d.findViewById(R.id.rllive).isShown());

        // Pairs of views share a target; opened(d) keeps click order, duplicates included.
        int[] buttons = {R.id.Leaderboard, R.id.imgLeaderboard, R.id.MyBalance, R.id.imgBalance, R.id.img_setting,
                R.id.img_notif, R.id.extraheart, R.id.tx_username};
        for (int id : buttons) d.findViewById(id).performClick();
        assertEquals(Arrays.asList(LeaderboardActivity.class, LeaderboardActivity.class, MyBalanceActivity.class,
                MyBalanceActivity.class, SettingsActivity.class, ReminderActivity.class, InviteActivity.class,
                PopUpUsernameActivity.class), opened(d));
    }
    @Test
    public void theAgeAndAnUnreadableReplyDecideWhereTheDashboardGoes() throws Exception {
        StandIn u = new StandIn();  // a new user has no age yet
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Device.waitForQueuedTasks();  // both loads of the details (onCreate, onResume) end before the next step
        // Both loads see no age, so each starts SettingsActivity.
        assertEquals(2, Collections.frequency(opened(d), SettingsActivity.class));

        // With age 16 the same two loads start MinAgeActivity instead.
        u.post("updateUpline", "upline", "", "age", "16");
        d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Device.waitForQueuedTasks();
        assertEquals(2, Collections.frequency(opened(d), MinAgeActivity.class));

        // With the jwt set to "expired" the dashboard can't use the details reply. It starts
        // MainActivity once, finishes, and clears the login prefs as logout does.
        prefs().edit().putString("jwt", "expired").commit();
        d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitForStart(d, MainActivity.class, 1);
        assertTrue(d.isFinishing());
        for (String key : new String[] {"phonenumber", "countrycode", "jwt"}) assertEquals("", prefs().getString(key, "?"));
        assertEquals("0", prefs().getString("loggedin", ""));
    }

    @Test
    public void anOlderAppShowsTheUpdatePromptUntilTheUsernameChanges() throws Exception {
        StandIn other = new StandIn();
        String taken = "Zajety" + other.id.substring(1, 7);
        other.post("updateUsername", "username", taken);
        StandIn u = new StandIn();
        String name = "Ola" + u.id.substring(1, 7);
        u.post("updateUsername", "username", name);
        u.post("updateUpline", "upline", "", "age", "30");
        // Marks the installed app as version 0.9; with it, each details load starts
        // PopupUpdateAppActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
        final DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitForStart(d, PopupUpdateAppActivity.class, 2);  // onCreate and onResume each load the details
        Activity prompt = Robolectric.buildActivity(PopupUpdateAppActivity.class).setup().get();
        // The prompt's text is the details' textupdate field, unchanged.
        assertEquals(u.details().getString("textupdate"), ((TextView) prompt.findViewById(R.id.tv_pleaseupdate)).getText().toString());

        d.findViewById(R.id.tx_username).performClick();
        // Built from the very intent the dashboard started, so whatever it carries reaches the
        // popup.
        final PopUpUsernameActivity p = Robolectric.buildActivity(PopUpUsernameActivity.class,
                shadowOf(d).getNextStartedActivity()).setup().get();
        final EditText field = p.findViewById(R.id.et_username);
        waitFor(() -> name.equals(field.getText().toString()));
        // An empty name and another user's name are each refused with their own toast. Waiting for
        // the exact text keeps one refusal from passing on the other's toast.
        for (String[] refused : new String[][] {{"", "Podaj nazwę użytkownika"}, {taken, "Ta nazwa jest już zajęta"}}) {
            field.setText(refused[0]);
            p.findViewById(R.id.btnupdate).performClick();
            waitFor(() -> refused[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        field.setText(name + "x");
        p.findViewById(R.id.btnupdate).performClick();
        waitFor(p::isFinishing);
        assertEquals(name + "x", u.details().getString("username"));
        waitFor(() -> (name + "x").equals(text(d, R.id.tx_username)));
        // Still two after the rename: the reload that shows the new name starts no further prompt.
        assertEquals(2, Collections.frequency(opened(d), PopupUpdateAppActivity.class));
    }

    @Test
    public void aPickedPictureIsScaledShownAndUploaded() throws Exception {
        StandIn u = new StandIn();
        u.post("updateUpline", "upline", "", "age", "30");
        final DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        d.findViewById(R.id.img_dp).performClick();
        Intent chooser = shadowOf(d).getNextStartedActivity();
        // The click opens a chooser for picking a picture.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Robolectric's bitmap decoder reports a 3000 x 2000 picture for this URI.
        ShadowBitmapFactory.provideWidthAndHeightHints(picked, 3000, 2000);   // the gallery's picture
        shadowOf(d).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Bitmap shown = ((BitmapDrawable) ((ImageView) d.findViewById(R.id.img_dp)).getDrawable()).getBitmap();
        // Shown halved, at 1500 x 1000.
        assertEquals(1500, shown.getWidth());
        assertEquals(1000, shown.getHeight());

        waitFor(() -> "Zdjęcie zapisane".equals(ShadowToast.getTextOfLatestToast()));
        // The uploaded picture, fetched back from the details' pic link, keeps the halved size.
        Bitmap served = DashboardActivity.getBitmapFromURL(u.details().getString("pic"));
        assertEquals(1500, served.getWidth());
        assertEquals(1000, served.getHeight());
    }
    @Test
    public void aShowOnAirShowsTheBannerThatOpensTheQuizUntilTheNextSession() throws Exception {
        StandIn u = new StandIn();
        u.post("updateUpline", "upline", "", "age", "30");
        final DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        final View banner = d.findViewById(R.id.rllive);
        waitFor(() -> !prefs().getString("onlineusers", "").isEmpty());  // in the waiting room
        assertFalse(banner.isShown());

        // showStart's reply carries the session ID. The dashboard already in the waiting room then
        // shows the banner.
        String session = StandIn.host("showStart", "show", StandIn.SHOW).getJSONObject("data").getString("quizIDSession");
        waitFor(() -> banner.getVisibility() == View.VISIBLE);  // OnGoing
        // A dashboard opened after the start has to learn of the show from checkStarted, which
        // stores the session as quizID.
        final DashboardActivity late = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> session.equals(prefs().getString("quizID", "")));  // checkStarted
        assertTrue(late.findViewById(R.id.rllive).isShown());
        // Counted before the click, so the assert allows for the quiz CanContinue already opened.
        int quizzes = Collections.frequency(opened(d), QuizActivity.class);  // CanContinue opened one
        banner.performClick();
        assertEquals(quizzes + 1, Collections.frequency(opened(d), QuizActivity.class));

        for (int step = 0; step < 5; step++) StandIn.host("showNext");  // question ... to the dashboard
        waitFor(() -> banner.getVisibility() == View.GONE);  // NextSession
        // Once the show is over, checkStarted refuses with its no-game reason.
        assertEquals("Teraz nie trwa żadna gra", u.get("checkStarted").getString("reason"));
    }

    @Test
    public void theArrowsWithoutDetailsAndANextSessionWithoutADateLeaveTheDashboardRunning() throws Exception {
        StandIn u = new StandIn();
        prefs().edit().putString("phonenumber", "x" + u.id).commit();  // no such user: the details' success is false
        DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Device.waitForQueuedTasks();
        // With no details loaded, the arrows must do nothing rather than throw.
        d.findViewById(R.id.img_right).performClick();
        d.findViewById(R.id.img_left).performClick();
        waitFor(() -> !prefs().getString("onlineusers", "").isEmpty());  // the waiting room's own NextSession came first
        // EchoWebSocketListener is an inner class whose constructor takes the dashboard;
        // reflection lets the test feed it a message directly.
        Constructor<?> socket = Class.forName(DashboardActivity.class.getName() + "$EchoWebSocketListener")
                .getDeclaredConstructor(DashboardActivity.class);
        socket.setAccessible(true);
        ((WebSocketListener) socket.newInstance(d)).onMessage(null, "{\"type\": \"NextSession\", \"onlineUsers\": \"7\"}");
        // Idling runs whatever the listener posted to the main thread before prefs is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7", prefs().getString("onlineusers", ""));
    }

    @Test
    public void aDestroyedDashboardLeavesTheWaitingRoomAndStopsItsTimer() throws Exception {
        StandIn u = new StandIn();
        u.post("updateUpline", "upline", "", "age", "30");
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class).setup();
        waitFor(() -> StandIn.serverLog().contains("ws login from " + u.id));
        // Destroying the dashboard must close its socket, which the server logs as closed.
        c.pause().stop().destroy();
        waitFor(() -> StandIn.serverLog().contains("ws closed " + u.id));
        // Moves the paused main looper's clock past 20 s, so a timer still pending would run now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("0", prefs().getString("runupdateonlineuser", ""));  // the 20 s runnable did not run
    }

    @Test
    public void thePicturesLoadOffTheMainThread() throws Exception {
        Map<String, Thread> loads = new ConcurrentHashMap<>();  // picture path -> the thread that downloaded it
        ResponseCache.setDefault(new ResponseCache() {  // each URLConnection download asks it first, on its thread
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPath().contains("images/")) loads.put(uri.getPath(), Thread.currentThread());
                // Returning null lets each download go on to the network as usual.
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null stores nothing.
                return null;
            }
        });
        try {
            StandIn u = new StandIn();
            u.post("updateUpline", "upline", "", "age", "30");
            u.winAShow();
            Robolectric.buildActivity(DashboardActivity.class).setup();
            waitFor(() -> loads.containsKey("/api/v5/images/" + u.id));  // no picture uploaded: the fallback link
            Robolectric.buildActivity(LeaderboardActivity.class).setup();
            waitFor(() -> loads.containsKey("/images/blank_avatar.png"));
            // Under Robolectric the test thread runs the main looper, so no download may be
            // recorded on it.
            assertFalse(loads.containsValue(Thread.currentThread()));
            // a plain http link: no picture from this machine, and no crash
            assertNull(DashboardActivity.getBitmapFromURL("http://app.example/api/v5/images/" + u.id));
        } finally {
            // ResponseCache is process-wide, so it is reset even when an assertion fails.
            ResponseCache.setDefault(null);
        }
    }
}
