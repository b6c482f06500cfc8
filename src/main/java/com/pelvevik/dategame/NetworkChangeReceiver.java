/*
 * Logs the connectivity status string from NetworkUtil each time the broadcast arrives. Every
 * status value, slow and fast included, reaches the same logging call.
 */
package com.pelvevik.dategame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver
{
	// Globals
	Context context;

	// Public methods

	/**
	 * Logs the current connectivity status.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;

		String status = NetworkUtil.getConnectivityStatusString(context);

		Log.e("Receiver ", "" + status);

		switch (status) {
			case "slow":
			case "fast":
			default:
				Log.e("RECEIVER", status);
		}
	}
}
