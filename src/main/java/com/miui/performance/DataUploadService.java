/*
 * Runs an upload about once a day as a chain of one-shot jobs: schedule registers a job, and
 * onStartJob hands DataTools.send to a worker thread that then finishes the job and schedules the
 * next one. The chain lasts until a run fails to reach schedule or the jobs are cancelled.
 */
package com.miui.performance;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.miui.performance.utils.DataTools;

public class DataUploadService extends JobService {

    private static ComponentName sDataUploadService = new ComponentName("com.miui.performance", DataUploadService.class.getName());
    
    public static void schedule(Context context) {

        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // The delay is only a minimum: 24*60*60*1000 = 86,400,000 ms (one day), and the job then
        // also waits for charging and an unmetered network.
        JobInfo job =
                new JobInfo.Builder(10086, sDataUploadService)
                        .setRequiresCharging(true)
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                        .setMinimumLatency(24 * 60 * 60 * 1000)
                        .build();

        js.schedule(job);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i("MiuiPerf", "DataUploadService onIdleStart");
        new Thread("DataUploadService_dump"){
            @Override
            public void run() {
                DataTools.send(DataUploadService.this);
                jobFinished(params, false);
                schedule(DataUploadService.this);
            }
        }.start();
        // True keeps the job open until the thread's jobFinished call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("MiuiPerf", "DataUploadService onIdleStop");
        return false;
    }

}
