/*
 * AsyncTask that keeps a worker thread busy by counting to one billion, logging the sleepTime
 * value at the start and again on the last iteration, and returns nothing to the UI thread.
 */
package com.alex.app.backgroundservices;

import android.os.AsyncTask;

import com.alex.app.models.Logger;

public class DoInBackground extends AsyncTask<Void, Void, Void> {

    private long sleep;

    public DoInBackground(int sleepTime) {

        this.sleep = sleepTime;

    }

    @Override
    protected Void doInBackground(Void... params) {

        Logger.debug("THREAD, Counting start " + this.sleep + " in Thread A");

        // Busy loop that logs once on its last iteration
        long i = 0;
        long limit = 1000000000;

        while(i < limit) {
            if(i == (limit - 1)) {
                Logger.debug("THREAD, Counting " + this.sleep + " in Thread A");
            }
            i++;
        }



        return null;

    }

}
