package com.brirator.aircabdriver.helpers;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class PushIntentService extends IntentService {

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        intent.getExtras();

        Log.i("broadcast","onhandle");
        sendNotification("test","testmsg",new Bundle());
    }

    private void sendNotification(String title, String msg,
                                  Bundle customExtras) {

        // Send the notification data as an ordered broadcast
        Intent notificationIntent = new Intent();
        // customExtras goes into the intent and also seeds the initial result extras, which
        // ordered receivers can read with getResultExtras.
        customExtras.putString("notification_title", title);
        customExtras.putString("notification_msg", msg);
        notificationIntent.putExtras(customExtras);
        notificationIntent.setAction("com.brirator.aircabdriver.BROADCAST_NOTIFICATION");
        // An ordered broadcast lets receivers run one at a time and pass result extras down the
        // chain. The initial result code is RESULT_OK.
        sendOrderedBroadcast(notificationIntent, null, null, new Handler(callback),
                Activity.RESULT_OK, null, customExtras);

        Log.i("broadcast","send");
    }

    /**
     * Returning false leaves every message to the Handler's own handleMessage.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    };


}
