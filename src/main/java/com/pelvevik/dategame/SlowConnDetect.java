/*
 * Reads the active network info only to log it and reports the connection as "slow" in every case.
 */
package com.pelvevik.dategame;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class SlowConnDetect {

    public static String NetSpeed(Context mcon) {

        ConnectivityManager cm = (ConnectivityManager) mcon.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // String.valueOf turns a missing network (null) into the text "null" instead of throwing.
        String _netspeed = String.valueOf(activeNetwork);
        Log.i("NETWORK",_netspeed);

        Log.i("Trivia","network: "+"slow");

        return "slow";
    }
}
