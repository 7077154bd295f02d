/*
 * Long-lived service that, on creation, clears and reschedules the graphics-dump and upload jobs
 * and registers a receiver that starts AtraceDumpService. Jobs are scheduled only when both
 * DeviceUtil checks pass, and onDestroy cancels them and unregisters the receiver, so creation and
 * destruction stay paired; the returned binder is an empty stub.
 */
package com.miui.performance;

import android.app.Service;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.miui.performance.server.AtraceDumpService;
import com.miui.performance.utils.DeviceUtil;
import com.miui.server.IMiuiPerfService;

public class MiuiPerfService extends Service {

    private IMiuiPerfService.Stub mBinder = new IMiuiPerfService.Stub(){


    };


    private BroadcastReceiver mAtraceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MiuiPerf", "begin dump atrace");
            // A missing extra defaults to 20 seconds; larger values are passed along and clamped
            // to 20 by AtraceDumpService.
            int duration = intent.getIntExtra("duration", 20);
            Intent serviceIntent = new Intent(context, AtraceDumpService.class);
            serviceIntent.putExtra("duration", duration);
            context.startService(serviceIntent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        startJobScheduler();
        registerAtraceReceiver();
    }

    private void registerAtraceReceiver() {
        IntentFilter filter = new IntentFilter("com.miui.performance.atrace");
        // Only senders holding the DUMP permission can trigger a trace; the null handler runs
        // onReceive on the main thread.
        registerReceiver(mAtraceReceiver, filter, android.Manifest.permission.DUMP, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void startJobScheduler() {

        // drop any previously scheduled jobs before scheduling anew
        cancelAll();

        if (DeviceUtil.turnOnMiuiPerf() && DeviceUtil.normalReleaseVersion()) {
            GraphicDumpService.schedule(getApplicationContext());
            DataUploadService.schedule(getApplicationContext());
        }

    }

    private void cancelAll() {
        JobScheduler js =
                (JobScheduler) getApplicationContext()
                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (js != null) {
            // JobScheduler.cancelAll drops every job of this app, not only the two scheduled here.
            js.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        // stop all scheduled jobs
        cancelAll();

        unregisterReceiver(mAtraceReceiver);
        super.onDestroy();
    }
}
