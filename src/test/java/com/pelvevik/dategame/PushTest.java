/*
 * Robolectric tests that push messages become notifications, that a refreshed device token reaches
 * the game server, and that the network receiver logs the right connection type. deliver builds a
 * Bundle shaped like a Firebase message and passes it straight to
 * MyFirebaseMessagingService.onMessageReceived. shownAndTapped then reads that notification from
 * the shadow NotificationManager, fires its PendingIntent and returns the activity it started. The
 * token test signs a new phone user in over HTTP, reading the SMS code from the server's log, and
 * seeds the app's preferences before the token service runs.
 */
package com.pelvevik.dategame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Push messages become notifications, a new device token reaches the stand-in game server, the network receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * The same preferences file the app reads, so values seeded here are what its services see.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences(Constants.SAVED_SHARED_DATA, Context.MODE_PRIVATE);
    }

    /** A message as Firebase hands it to the service (the platform's part). */
    private static void deliver(String... keyValues) {
        Bundle message = new Bundle();
        // Firebase bundles carry the sender id under "from"; any digits will do here.
        message.putString("from", "1234567890");
        // Arguments are key, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putString(keyValues[i], keyValues[i + 1]);
        }
        // create() runs the service's onCreate first; onMessageReceived is then called directly,
        // so any notification is posted before deliver returns.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
    }

    /** Checks what the notification shows, that its channel exists, and returns the screen a tap opens. */
    private String shownAndTapped(int id, String title, String text) throws Exception {
        // A null result, when nothing was posted under this id, fails the test on the next line
        // with a NullPointerException.
        Notification n = shadowOf(notifications).getNotification(id);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // A notification built without a channel has a null channel id, so the channel check only
        // applies when one is set.
        if (n.getChannelId() != null) {
            assertNotNull(notifications.getNotificationChannel(n.getChannelId()));
        }
        // Firing the PendingIntent makes Robolectric record the started activity;
        // getNextStartedActivity removes it, so each call sees only the latest tap.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aDataMessageShowsItsTitleAndDescriptionAndOpensTheDashboard() throws Exception {
        // Plain data keys give notification id 0, titled with "title" and showing "description".
        deliver("title", "Gra o 20:00", "description", "Do wygrania 1000 zł");
        assertEquals(DashboardActivity.class.getName(), shownAndTapped(0, "Gra o 20:00", "Do wygrania 1000 zł"));
    }

    @Test
    public void aNotificationMessageShowsItsBodyAndOpensTheLoginScreen() throws Exception {
        // In the Firebase library, "gcm.n.e" set to "1" marks a notification payload, whose body
        // is "gcm.n.body".
        deliver("gcm.n.e", "1", "gcm.n.body", "Gra zaczyna się za 5 minut");
        // This notification is expected under id 1, with a fixed title that does not come from the
        // message.
        assertEquals(MainActivity.class.getName(), shownAndTapped(1, "Quiz.example", "Gra zaczyna się za 5 minut"));

        // The same id is reached directly through MyNotificationManager, with its own
        // NOTIFICATION_ID.
        new MyNotificationManager(app).showNotification("Gra", "Za 5 minut", new Intent(app, MainActivity.class));
        assertEquals(MainActivity.class.getName(), shownAndTapped(MyNotificationManager.NOTIFICATION_ID, "Gra", "Za 5 minut"));
    }

    @Test
    public void aMessageWithDataAndANotificationShowsBothEachOnItsChannel() throws Exception {
        // One bundle with both kinds of keys is expected to post two notifications, ids 0 and 1.
        deliver("title", "Gra o 20:00", "description", "Do wygrania 1000 zł", "gcm.n.e", "1", "gcm.n.body", "Za 5 minut");
        assertEquals(DashboardActivity.class.getName(), shownAndTapped(0, "Gra o 20:00", "Do wygrania 1000 zł"));
        assertEquals(MainActivity.class.getName(), shownAndTapped(1, "Quiz.example", "Za 5 minut"));
    }

    private static String standInLog() throws Exception {
        // The path is relative to the working directory, and the whole log is reread on every
        // call.
        return new String(Files.readAllBytes(Paths.get("stubs/.run/gameserver.log")), StandardCharsets.UTF_8);
    }

    private static HashMap<String, String> form(String... keyValues) {
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.put(keyValues[i], keyValues[i + 1]);
        }
        return form;
    }

    @Test
    public void aNewTokenIsStoredAndRegisteredForTheSignedInUser() throws Exception {
        // nextInt(99999999) gives 0 to 99999998, so the number lies between 600000000 and
        // 699999998 and is almost surely unused, which makes the log's first match this run's.
        String number = String.valueOf(600000000 + new Random().nextInt(99999999));
        String fullphone = "48" + number;
        new WebRequest().makeWebServiceCall("https://app.example/api/v5/register", WebRequest.POST,
                form("fullphone", fullphone, "countrycode", "48", "phoneonly", number), "");
        Matcher code = Pattern.compile("SMS to " + fullphone + ": code (\\d+)").matcher(standInLog());
        assertTrue(code.find());
        String jwt = new JSONObject(new WebRequest().makeWebServiceCall("https://app.example/api/v5/confirm", WebRequest.POST,
                form("fullphone", fullphone, "confirmcode", code.group(1), "countrycode", "48"), "")).getString("jwt");
        String old = "token-before-" + number;  // the token this installation had registered before the refresh
        // commit() writes synchronously, so the service started next reads these values.
        prefs().edit().putString("countrycode", "48").putString("phonenumber", number).putString("jwt", jwt)
                .putString("devicetoken", old).commit();

        // startCommand calls onStartCommand with flags 0 and startId 1; the base service calls
        // onTokenRefresh only for this action.
        Robolectric.buildService(MyFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        // The new token must be in the preferences by the time startCommand returns; only the
        // server call may finish later, hence the wait below.
        String token = prefs().getString("devicetoken", "");
        assertTrue(token.length() > 0);
        // The server logs the new token together with the old one in parentheses, so this checks
        // that both were sent.
        String registered = "devicetoken for " + fullphone + ": " + token + " (was " + old + ")";
        Device.waitFor(() -> standInLog().contains(registered));
        // The stored token must still be the one registered after the request finished.
        assertEquals(token, prefs().getString("devicetoken", ""));
    }

    @Test
    public void theNetworkReceiverLogsWifiMobileOrNone() {
        // A null entry means no active network.
        NetworkInfo[] networks = {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED),
                null};
        String[] status = {"wifi", "mobile", "none"};
        for (int i = 0; i < networks.length; i++) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(networks[i]);
            // Clearing the log first means get(0) is this broadcast's line.
            ShadowLog.clear();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // sendBroadcast only queues delivery; idling the main looper runs the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(status[i], ShadowLog.getLogsForTag("RECEIVER").get(0).msg);
            // The speed check is expected to give "slow" for wifi, LTE and no network alike.
            assertEquals("slow", SlowConnDetect.NetSpeed(app));  // with no active network too
        }
    }
}
