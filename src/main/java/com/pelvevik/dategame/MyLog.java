/*
 * Wraps android.util.Log so that every call does nothing unless Constants.LOG is true. Both e and
 * e2 log their exception at debug level.
 */
package com.pelvevik.dategame;

import android.util.Log;

import java.io.IOException;

public class MyLog {

    public static void d(String TAG, String msg) {
        if (Constants.LOG) {
            Log.d(TAG, msg);
        }
    }


    public static void e(String TAG, String msg, IOException e) {
        if (Constants.LOG) {
            Log.d(TAG, msg, e);
        }
    }

    public static void e2(String TAG, String msg, Exception e) {
        if (Constants.LOG) {
            Log.d(TAG, msg, e);
        }
    }

    public static void i(String TAG, String msg) {
        if (Constants.LOG) {
            Log.i(TAG, msg);
        }
    }
}
