package com.miui.performance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobService;

import org.robolectric.shadows.ShadowJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.zip.GZIPOutputStream;

/** What several tests share: running a job as the system does, and writing a stats file. */
public class TestSupport {

    /** Starts the job and waits until its worker thread calls jobFinished. */
    public static void runJob(JobService service) throws InterruptedException {
        service.onStartJob(null);
        ShadowJobService shadow = shadowOf(service);
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadow.getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue("job finished", shadow.getIsJobFinished());
    }

    /** Writes an object the way GraphicUtil stores a day's records: gzip over Java serialization. */
    public static File writeStatsFile(File file, Serializable content) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeObject(content);
        }
        return file;
    }
}
