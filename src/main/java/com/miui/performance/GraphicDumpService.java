/*
 * Dumps graphics stats every two hours or more through self-rescheduling one-shot jobs: schedule
 * registers a job with no constraints, and onStartJob runs GraphicUtil.dumpAndMerge on a worker
 * thread, then ends the job and schedules the next one.
 */
package com.miui.performance;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.miui.performance.server.GraphicUtil;

public class GraphicDumpService extends JobService {

    private static ComponentName sGraphicDumpService = new ComponentName("com.miui.performance", GraphicDumpService.class.getName());

    public static void schedule(Context context) {
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);


        // 2*60*60*1000 = 7,200,000 ms, two hours; as a minimum latency, the run may start later.
        JobInfo job =
                new JobInfo.Builder(250, sGraphicDumpService)
                        .setMinimumLatency(2 * 60 * 60 * 1000)
                        .build();

        js.schedule(job);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.i("MiuiPerf", "GraphicDumpService onStartJob");
        new Thread("GraphicDumpService_dump"){
            @Override
            public void run() {
                GraphicUtil.dumpAndMerge("dumpsys graphicsstats", GraphicDumpService.this);
                jobFinished(params, false);
                schedule(GraphicDumpService.this);
            }
        }.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i("MiuiPerf", "GraphicDumpService onStopJob");
        // False means a stopped run is not retried, and nothing here stops the worker thread,
        // which still goes on to schedule.
        return false;
    }

}
