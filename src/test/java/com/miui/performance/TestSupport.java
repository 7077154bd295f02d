/*
 * runJob drives a JobService to completion, so the tests can assert right after it. writeStatsFile
 * produces a day file in GraphicUtil's format. dumpBlock and supplyDump prepare the text that the
 * dumpsys under stubs/bin prints. Call supplyDump before running the job that reads the dump.
 */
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/** What several tests share: running a job, and writing a stats file or a dump for stubs/bin/dumpsys. */
public class TestSupport {

    /** Starts the job and waits until its worker thread calls jobFinished. */
    public static void runJob(JobService service) throws InterruptedException {
        // Passing null works only while the job under test does not read its JobParameters.
        service.onStartJob(null);
        ShadowJobService shadow = shadowOf(service);
        // A 20 second ceiling, so a hung worker fails the test instead of blocking it forever.
        long deadline = System.currentTimeMillis() + 20000;
        while (!shadow.getIsJobFinished() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The loop also ends at the deadline, so this tells a finished job from a timeout.
        assertTrue("job finished", shadow.getIsJobFinished());
    }

    /** Writes an object the way GraphicUtil stores a day's records: gzip over Java serialization. */
    public static File writeStatsFile(File file, Serializable content) throws IOException {
        // Closing the ObjectOutputStream closes the GZIPOutputStream too, which writes the gzip
        // trailer. Without it the file would be truncated and could not be read.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeObject(content);
        }
        return file;
    }

    /** One package's block as dumpsys graphicsstats prints it, the blank line that ends it included. */
    public static String dumpBlock(String packageName, long statsSince, int totalFrames, int p90, int p95, int p99) {
        // Janky frames use integer division, so 4999 frames prints 49, while the percentage text
        // always reads 1.00%. The five counters are fixed at 1 to 5, and the final empty line ends
        // the block.
        return "Package: " + packageName + "\n"
                + "Stats since: " + statsSince + "ns\n"
                + "Total frames rendered: " + totalFrames + "\n"
                + "Janky frames: " + totalFrames / 100 + " (1.00%)\n"
                + "90th percentile: " + p90 + "ms\n"
                + "95th percentile: " + p95 + "ms\n"
                + "99th percentile: " + p99 + "ms\n"
                + "Number Missed Vsync: 1\n"
                + "Number High input latency: 2\n"
                + "Number Slow UI thread: 3\n"
                + "Number Slow bitmap uploads: 4\n"
                + "Number Slow draw: 5\n"
                + "\n";
    }

    /** Makes the next "dumpsys graphicsstats" print these blocks. */
    public static void supplyDump(String... blocks) throws IOException {
        // GRAPHICSSTATS_DUMP must be set in the environment, or Paths.get gets null and throws.
        // Files.write truncates, so each call replaces the previous dump rather than appending.
        Files.write(Paths.get(System.getenv("GRAPHICSSTATS_DUMP")), String.join("", blocks).getBytes(StandardCharsets.UTF_8));
    }
}
