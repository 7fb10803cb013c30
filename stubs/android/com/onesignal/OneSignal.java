/*
 * Stand-in for the OneSignal SDK, which only talks to OneSignal's servers (not reachable here):
 * the device's tags are kept in this app's SharedPreferences "OneSignal".
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import com.parse.Parse;

public class OneSignal {

    private static SharedPreferences tags() {
        return Parse.getApplicationContext().getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }

    public static void sendTag(String key, String value) {
        tags().edit().putString(key, value).apply();
    }

    public static void deleteTag(String key) {
        tags().edit().remove(key).apply();
    }
}
