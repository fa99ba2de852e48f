// Stand-in for the Bugfender remote logging SDK (com.bugfender.sdk): the calls this app makes, logged locally with android.util.Log.
package com.bugfender.sdk;

import android.util.Log;

public class Bugfender {

    public static void d(String tag, String text) {
        Log.d(tag, text);
    }

    public static void setDeviceString(String key, String value) {
        Log.d("Bugfender", "device " + key + " = " + value);
    }
}
