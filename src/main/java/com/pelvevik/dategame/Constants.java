/*
 * Holds app-wide values: the log tag, the shared preferences file name, base server URLs, timer
 * lengths, chat server settings, network broadcast strings and debug flags. Fields without final,
 * such as SAVED_SHARED_DATA, can be reassigned at runtime, and every getSharedPreferences call
 * that uses it would then open a different file.
 */
package com.pelvevik.dategame;

import android.os.Build;

public class Constants {
    public static final String TAG = "Trivia";
    public static String SAVED_SHARED_DATA = "savedData";
    /**
     * Read once when the class is first loaded; it holds the running device's API level.
     */
    public static final int SDK = Build.VERSION.SDK_INT;
    public static final String APP_IDENTIFIER = "com.pelvevik.dategame";

    public static final String GLOBAL_MAIN_URL = "https://trivia-backend.example/";
    /**
     * Ends in a slash, so callers append an endpoint name directly, as in "userPaypal/" or
     * "savePaypal".
     */
    public static final String GLOBAL_API_URL = "https://trivia-backend.example/api/v5/";
    public static final String GLOBAL_PASSWORD = "YOUR_GLOBAL_PASSWORD";
    public static final int QUIZTIMER=10;
    public static final int POPUPSTATCLOSE_TIMER=10;
    public static final int POPUPCLOSE_TIMERAFTER=2;

    //chat server part
    public static final String SOCKET_OR_XMPP="2";
    public static final String SOCKET_TOKEN="YOUR_SOCKET_TOKEN";
    public static final String GLOBAL_CHAT_SERVER_NAME="trivia-backend.example";

    //for broadcast of network
    public static String CONNECTIVITY_ACTION ="NetworkConnStatus";
    public static String CONNECT_TO_WIFI ="WIFI";
    public static String CONNECT_TO_MOBILE ="MOBILE";
    public static String NOT_CONNECT ="NOT CONNECTED";
    public static String SLOW_NETWORK_DETECTED ="Slow Network Detected. Video is paused";
    public static String NO_INTERNET ="No Internet Connection";
    public static boolean DEBUG_XMPP = false;

    public static boolean LOG = false;
}
