/*
 * Overrides ParsePushBroadcastReceiver.onReceive without calling super, so every push only starts
 * PushIntentService and none of the push intent's extras are passed on.
 */
package com.brirator.aircabdriver.helpers;

import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

public class PushReceiver extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent pushIntent = new Intent(context,PushIntentService.class);
        context.startService(pushIntent);
    }
}
