/*
 * Stand-in for firebase-iid's FirebaseInstanceId. The served class (firebase-iid 20.0.1) works only once FirebaseApp
 * has been set up from the app's google-services settings (google_app_id and the rest, which this app does not have)
 * and gets its token from Firebase's servers through Google Play services; none of that is here. Like the real one it
 * gives this installation's token: made at random on first use and kept in the app's private storage until the app's
 * data is cleared. The pom leaves the served class out of target/classes, so this one is used.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String STORE = "com.google.android.gms.appid";
    private static final String TOKEN = "token";

    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            String token = store.getString(TOKEN, null);
            if (token == null) {
                // an instance id and its token, as Firebase's tokens are made up
                token = random(8) + ":" + random(105);
                store.edit().putString(TOKEN, token).commit();
            }
            return token;
        }
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
