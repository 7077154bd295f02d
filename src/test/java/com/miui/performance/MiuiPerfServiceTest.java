/*
 * Checks how MiuiPerfService wires itself up. On create it schedules job 250 for
 * GraphicDumpService and job 10086 for DataUploadService and registers a receiver for the atrace
 * action; destroy undoes both. Its binder answers the interface descriptor query. An atrace
 * broadcast from a sender holding DUMP starts AtraceDumpService, which leaves one trace file in
 * the app's atrace folder.
 */
package com.miui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.miui.performance.server.AtraceDumpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MiuiPerfServiceTest {
    /**
     * The action the service's receiver listens for; a different action string finds no receiver.
     */
    private static final Intent ATRACE = new Intent("com.miui.performance.atrace");

    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);

    @Test
    public void createSchedulesBothJobsAndDestroyCancelsThem() {
        ServiceController<MiuiPerfService> controller = Robolectric.buildService(MiuiPerfService.class).create();

        // getPendingJob returns null for an unknown id, so a changed id fails with a null
        // dereference on the next line.
        JobInfo dump = jobScheduler.getPendingJob(250);
        assertEquals(GraphicDumpService.class.getName(), dump.getService().getClassName());
        // Two hours: 7,200,000 ms.
        assertEquals(2 * 60 * 60 * 1000, dump.getMinLatencyMillis());
        JobInfo upload = jobScheduler.getPendingJob(10086);
        assertEquals(DataUploadService.class.getName(), upload.getService().getClassName());
        // The upload waits for charging and an unmetered network.
        assertTrue(upload.isRequireCharging());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, upload.getNetworkType());
        // One day: 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000, upload.getMinLatencyMillis());
        assertEquals(1, shadowOf(app).getReceiversForIntent(ATRACE).size());

        controller.destroy();

        // The scheduler must be empty, so destroy may leave no job of any id behind.
        assertTrue(jobScheduler.getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(ATRACE).isEmpty());
    }

    @Test
    public void bindAnswersTheDescriptorQuery() throws RemoteException {
        IBinder binder = Robolectric.buildService(MiuiPerfService.class).create().get().onBind(new Intent());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // A Binder answers INTERFACE_TRANSACTION by writing its descriptor, and transact returns
        // true when the call was handled.
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        // Writing left the position at the end, so it is rewound before reading.
        reply.setDataPosition(0);
        assertEquals("com.miui.performance.server.IMiuiPerfService", reply.readString());
    }

    @Test
    public void atraceBroadcastRecordsATraceOfAtMost20Seconds() throws Exception {
        Robolectric.buildService(MiuiPerfService.class).create();
        app.sendBroadcast(new Intent("com.miui.performance.atrace"));
        // The broadcast is delivered on the main looper; idle runs the receiver before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Only a sender that may dump the system, as the shell may, starts a trace.
        assertNull(shadowOf(app).getNextStartedService());

        // The broadcast is sent by the app itself, so granting DUMP to the app is what makes the
        // sender qualify.
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        app.sendBroadcast(new Intent("com.miui.performance.atrace").putExtra("duration", 30));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AtraceDumpService.class.getName(), started.getComponent().getClassName());
        assertEquals(30, started.getIntExtra("duration", 20));

        // handleIntent runs the work on the test thread, so the trace file exists when it returns.
        Robolectric.buildIntentService(AtraceDumpService.class, started).create().handleIntent();

        File[] traces = app.getExternalFilesDir("atrace").listFiles();
        assertEquals(1, traces.length);
        // The name is atrace-, four digits, a dash and six digits.
        assertTrue(traces[0].getName().matches("atrace-\\d{4}-\\d{6}"));
        String trace = new String(Files.readAllBytes(traces[0].toPath()), StandardCharsets.UTF_8);
        // The intent carried 30, yet the trace runs 20 seconds: the cap is applied after the
        // receiver, and the receiver passes the requested value through unchanged.
        assertTrue(trace, trace.contains("duration: 20 seconds"));
        assertTrue(trace, trace.contains("gfx input view wm am res dalvik sched freq idle load app"));
    }
}
