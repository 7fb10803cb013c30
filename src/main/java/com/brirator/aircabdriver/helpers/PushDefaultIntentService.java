/*
 * Builds and posts one status-bar notification about a pending service request each time the
 * service is started; PushDefaultReceiver starts it from a broadcast. Tapping the notification
 * opens MainActivity when a Parse user is logged in, otherwise LoginActivity.
 */
package com.brirator.aircabdriver.helpers;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.brirator.aircabdriver.LoginActivity;
import com.brirator.aircabdriver.MainActivity;
import com.brirator.aircabdriver.R;
import com.parse.ParseUser;

public class PushDefaultIntentService extends IntentService {
	/**
	 * The ID is fixed, so each new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 2;
	public static int numMessages;

	public PushDefaultIntentService() {
		super("PushDefaultIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The incoming intent and its extras are not read; every start posts the same
		// notification.
		handleNotification();
	}

	private void handleNotification() {
		Log.v("aircab", "PushDefaultIntentService handleNotification");
		// Login is the default target and is swapped for the main screen only when
		// ParseUser.getCurrentUser() returns a user.
		Intent acIntent = new Intent(this, LoginActivity.class);

		if (ParseUser.getCurrentUser() != null) {
			acIntent = new Intent(this, MainActivity.class);
		}
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, acIntent, 0);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Posted on the "AircabDriver" channel. The vibrate pattern waits 1000 ms and then
		// vibrates for 1000 ms. The badge count is always 1.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "AircabDriver")
				.setSmallIcon(R.drawable.ic_directions_car_white_24dp)
				.setContentTitle("Solicitud de servicio")
				.setContentText("Tiene una solicitud pendiente")
				.setVibrate(new long[]{1000, 1000})
				.setNumber(1);

		mBuilder.setContentIntent(pIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}


}
