/*
 * Verbose logging that is off unless the static flag is set, tagged with the application context's
 * class name and the calling thread's name.
 */
package com.alex.app.models;

import android.util.Log;

import com.alex.app.MyApplication;

public class Logger {

    //This is for debugging the app
    public static boolean debug_enabled = false;

    Logger() {

    }

    public static void debug(String message) {
        if (debug_enabled) {
            Log.v("" + MyApplication.getAppContext().getClass().getName() + ":" + Thread.currentThread().getName(), message);
        }
    }

}
