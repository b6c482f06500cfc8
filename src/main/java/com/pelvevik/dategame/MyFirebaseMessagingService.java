/*
 * Receives push messages, turns them into system notifications, and can register the device token
 * with the server. onMessageReceived shows a data payload's title and description through
 * displayCustomNotification. Then, if a notification payload is present, it posts that body
 * through MyNotificationManager before Android O, or on the "Live Game" channel from O on. On O
 * and later the two paths share the mChannel field, and each one recreates its own channel
 * whenever mChannel holds the other's. sendRegistrationToServer starts a TokenRegTask only once a
 * phone number is stored.
 */
package com.pelvevik.dategame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Holds whichever channel was created last, either "0" or the live-game one. Both notification
     * paths check its id before reusing it.
     */
    private NotificationChannel mChannel;
    private Context mcontext;
    private NotificationManager notifManager;
    private static final String NOTIFICATION_CHANNEL_ID = "odpo_my_notification_channel";
    /**
     * Fixed id for live-game notifications, so a new one replaces the one on screen instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 1;

    String deviceToken;
    private MyNotificationManager myNotificationManager;

    private String CHANNEL_ID = "1";

    /**
     * On Android O and later, channel "0" is created once per service instance, named after the
     * first title seen, and again when mChannel holds the live-game channel. Later messages reuse
     * mChannel, so its name and description stay those of the message that created it.
     */
    private void displayCustomNotification(String title, String msg) {

        // The manager is looked up on first use and kept for later messages.
        if (notifManager == null) {
            notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Intent intent;
        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;
        final int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.O) {
            intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (mChannel == null || !"0".equals(mChannel.getId())) {

                mChannel = new NotificationChannel("0", title, importance);
                mChannel.setDescription(msg);
                mChannel.enableVibration(true);
                notifManager.createNotificationChannel(mChannel);
            }
            // Posted with notification id 0 on channel "0", so on O and later each data message
            // replaces the previous one.
            builder = new NotificationCompat.Builder(this, "0");
            // setFlags replaces every flag added before, so CLEAR_TOP is listed again; SINGLE_TOP
            // lets an already open DashboardActivity take the intent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_ONE_SHOT makes this PendingIntent usable once, so a tap opens DashboardActivity
            // at most once.
            pendingIntent = PendingIntent.getActivity(this, 1251, intent,PendingIntent.FLAG_ONE_SHOT);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(msg)
                    .setChannelId("0");
            Notification notification = builder.build();
            notifManager.notify(0, notification);
        } else {
            // Before O there are no channels, so sound, colour and the big-text style are set on
            // the notification itself. The fixed id 1251 makes each new message replace the last.
            intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(this, 1251, intent,PendingIntent.FLAG_ONE_SHOT);

            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(msg).setAutoCancel(true)
                    .setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary))
                    .setSound(uri)
                    .setSmallIcon(getNotificationIcon())
                    .setContentIntent(pendingIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg).setBigContentTitle(title))
                    .setChannelId(NOTIFICATION_CHANNEL_ID);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(1251, builder.build());
        }
    }
    /**
     * Both branches return the launcher icon, so the version check does not change the result.
     */
    private int getNotificationIcon() {

        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        if(useWhiteIcon){
            return R.mipmap.ic_launcher;
        }

        return R.mipmap.ic_launcher;

    }

    /**
     * Request registertoken
     *
     */

    public String TokenReg()
    {

        // Runs on TokenRegTask's worker thread. The old token sent is the one stored under
        // "devicetoken", and the new one is the deviceToken field; the POST also carries android=1
        // and the stored JWT.
        String phone = getInfo("phonenumber");
        String olddevicetoken = getInfo("devicetoken");
        // create the request variables
        HashMap<String, String> vars = new HashMap<>();

        // add the values to a hashmap of type <string, string>
        vars.put("phonenumber", phone);
        vars.put("devicetoken", this.deviceToken);
        vars.put("olddevicetoken", olddevicetoken);
        vars.put("android", "1");
        final String JWT_val = getInfo("jwt");
        // call the webservice and capture its output
        String returnStr = new WebRequest().makeWebServiceCall("https://api.example/api/v5/registertoken", WebRequest.POST, vars, JWT_val);
        // ws link plus hashmap variables
        MyLog.i("Trivia", "registertoken: " + vars.toString());
        // print the result. It may also be stored in a variable then returned by the function
        MyLog.i("Trivia",returnStr);
        return  returnStr;

    }

    /**
     * Keys that were never saved come back as "", so an unsaved phone number is sent as an empty
     * string.
     */
    public String getInfo(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String value = sharedPreferences.getString(key,"");
        return value;
    }

    /**
     * Builds a new MyNotificationManager each call. It always posts under one fixed id, so a
     * second call replaces the first notification.
     */
    public void notifyUser(String title, String alert) {
        myNotificationManager = new MyNotificationManager(getApplicationContext());
        myNotificationManager.showNotification(title, alert, new Intent(getApplicationContext(), MainActivity.class));
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        MyLog.d("Trivia", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            MyLog.d("Trivia", "Message data payload: " + remoteMessage.getData());

            // The data must hold both "title" and "description". If either is missing, getString
            // throws and this notification is skipped, but handling goes on to the notification
            // payload.
            try {
                JSONObject data = new JSONObject(remoteMessage.getData());
                String title = data.getString("title");
                String descr = data.getString("description");
                displayCustomNotification(title,descr);
            } catch (JSONException ee) {
                ee.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            MyLog.d("Trivia", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // data-only messages carry no notification body to show
        if (remoteMessage.getNotification() == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            MyLog.i("Trivia", "SDK_INT < 26");
            // Both calls post under the same id, so the one titled "Quiz.example" replaces the one
            // titled with the sender.
            notifyUser(remoteMessage.getFrom(), remoteMessage.getNotification().getBody());
            notifyUser("Quiz.example", remoteMessage.getNotification().getBody());
        } else {
            NotificationManager systemService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                MyLog.i("Trivia", "SDK_INT >= ANDROID O");
                if (notifManager == null) {
                    notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                }
                int importance = NotificationManager.IMPORTANCE_HIGH;
                // Created once per service instance, or again after mChannel held the data
                // messages' channel "0". Creating a channel whose id already exists does not change
                // the importance the user sees.
                if (mChannel == null || !NOTIFICATION_CHANNEL_ID.equals(mChannel.getId())) {
                    mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Live Game", importance);
                    mChannel.setDescription("Notification about the live game about to happen");
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.RED);
                    mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                    mChannel.enableVibration(true);
                    notifManager.createNotificationChannel(mChannel);
                }
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // This intent is set on the builder and then replaced below by the
                // TaskStackBuilder one, which is what a tap actually sends.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                Notification.Builder builder = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle("Quiz.example")
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setTicker(remoteMessage.getNotification().getBody())
                        .setChannelId(NOTIFICATION_CHANNEL_ID);

                // Builds a back stack ending at MainActivity. FLAG_UPDATE_CURRENT puts the new
                // intent's extras into any existing PendingIntent with request code 0.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(resultPendingIntent);

                notifManager.notify(NOTIFICATION_ID, builder.build());
            }
        }
    }

    /**
     * Writes one preference and logs the key with its value.
     */
    public void saveInfoSuccessAct(String key, String value) {

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(key, value);
        editor.apply();
        MyLog.i("Trivia", key + ":" + value);
    }

    /**
     * Sends the stored device token to the server once a phone number is known.
     *
     * @param token The new token.
     */
    public void sendRegistrationToServer(String token) {
        // first check if phone number is present.
        // If phone number is empty, do nothing.

        SharedPreferences sharedPreferences = getSharedPreferences(Constants.SAVED_SHARED_DATA, MODE_PRIVATE);
        String phonenumber = sharedPreferences.getString("phonenumber", "");

        // Registration waits until a phone number has been saved, so the server always gets a
        // non-empty phonenumber.
        if(!phonenumber.equals("")) {
            new TokenRegTask().execute();
        }
    }

    /**
     * Posts the token registration off the main thread and stores deviceToken under "devicetoken"
     * once the server replies.
     */
    private class TokenRegTask extends AsyncTask<Void, Void, String> {
        protected String doTokenReg(Void... voids) {

            return TokenReg();
        }

        protected void onTokenRegResult(String result) {
            MyLog.i("Trivia", result);
            Boolean success = false;
            try {
                // The token is stored for any reply that parses as JSON and has a "success" key,
                // whatever its value. Invalid JSON or a missing key skips the save.
                JSONObject obj = new JSONObject(result);
                success = Boolean.valueOf(obj.getString("success"));
                saveInfoSuccessAct("devicetoken",deviceToken);

            } catch (JSONException e) {
                e.printStackTrace();
                MyLog.i("Trivia", e.toString());
            }
        }

        protected void updateProgress(Void... progress){
            super.onProgressUpdate(progress);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return doTokenReg(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            onTokenRegResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected void onProgressUpdate(Void... progress){
            updateProgress(progress);
        }
    }
}
