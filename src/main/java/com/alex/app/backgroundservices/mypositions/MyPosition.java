/*
 * Controls the background position service. startService launches MyPositionService unless the
 * activity manager already lists it as running, and before launching it resets the service's
 * shared static accurateLocation to a fresh MyPositionData; stopService stops the service by
 * intent. isJobServiceOn separately checks JobScheduler's pending jobs for a given id, and JOB_ID
 * is the id this class defines.
 */
package com.alex.app.backgroundservices.mypositions;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.alex.app.models.Logger;

public class MyPosition {

    public static final int JOB_ID = 1;
    Context context;

    public MyPosition(Context context) {
        this.context = context;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startService() {
        // Skipping the start when the service already runs leaves the existing accurateLocation
        // untouched, because the reset happens only on a fresh start.
        if (this.isMyServiceRunning(MyPositionService.class)) {
            Logger.debug("service: Ignore start, already running");
        } else {
            Logger.debug("service: Starting service now");
            MyPositionService.accurateLocation = new MyPositionData();
            Intent serviceIntent = new Intent(context, MyPositionService.class);
            // On API 26 and above startForegroundService is used, and Android then expects the
            // service to call startForeground shortly after starting or the system ends it with an
            // error.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }

    public void stopService() {
        Intent positionService = new Intent(context, MyPositionService.class);
        this.context.stopService(positionService);
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean serviceRunning = false;

        // Integer.MAX_VALUE means no limit on the list. The loop compares fully qualified class
        // names and keeps scanning after a match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {

            if (serviceClass.getName().equals(service.service.getClassName())) {
                serviceRunning = true;
                Logger.debug("service");
            }
        }
        return serviceRunning;
    }

    //==============================================================================================
    //JOB SERVICE
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startJobService(int jobId) {
        Log.d("service", "Starting job now " + jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, MyPositionService.class));

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);

        Log.d("service", "Scheduling job");
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(builder.build());
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static boolean isJobServiceOn(Context context, int jobId) {
        boolean hasBeenScheduled = false;

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Only pending jobs are listed, so a job that has finished or been cancelled reports
        // false.
        for (JobInfo jobInfo : scheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                hasBeenScheduled = true;
                break;
            }
        }
        return hasBeenScheduled;
    }

}
