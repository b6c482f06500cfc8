/*
 * Stand-in for firebase-iid's FirebaseInstanceIdService, which no served firebase-iid version still has
 * (19.0.0 and later dropped it, older ones are not served). It is the Service that the platform starts with
 * the com.google.firebase.INSTANCE_ID_EVENT action when the instance id token changes; the subclass hears of
 * it through onTokenRefresh().
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
