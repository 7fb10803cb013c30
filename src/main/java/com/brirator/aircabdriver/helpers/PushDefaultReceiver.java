/*
 * Relays a broadcast to PushDefaultIntentService so the notification is built on the service's
 * worker thread.
 */
package com.brirator.aircabdriver.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushDefaultReceiver extends BroadcastReceiver {

	public PushDefaultReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("broadcast","default");
		Intent aIntent = new Intent(context, PushDefaultIntentService.class);
		// Passing true makes getResultExtras create an empty Bundle when the broadcast has no
		// result extras.
		aIntent.putExtras(getResultExtras(true));
		context.startService(aIntent);
	}
}
