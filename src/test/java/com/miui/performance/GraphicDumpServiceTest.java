/*
 * Drives GraphicDumpService with text set up through TestSupport.supplyDump, which the next
 * dumpsys graphicsstats prints. Each run's result is then read back from today's file. The first
 * test checks how one dump is parsed. The second checks the merge across runs: a package whose
 * statsSince changed adds its new counts to what came before the reset, while one with the same
 * statsSince has its window replaced.
 */
package com.miui.performance;

import static com.miui.performance.TestSupport.dumpBlock;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.miui.performance.server.GraphicRecord;
import com.miui.performance.server.GraphicUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphicDumpServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storesTheDumpInTodaysFile() throws Exception {
        // A blank line before the first block and one more after it commit no record.
        TestSupport.supplyDump("\n", dumpBlock("com.a", 100, 1000, 16, 20, 30), "\n", dumpBlock("com.b", 200, 3000, 8, 10, 12));

        runDumpJob();

        List<GraphicRecord> stored = readToday();
        // Two blocks give exactly two records; the blank lines around them add no empty record.
        assertEquals(2, stored.size());
        GraphicRecord a = stored.get(0);
        assertEquals("com.a", a.packageName);
        assertEquals(100, a.statsSince);
        assertEquals(1000, a.totalFrames);
        // 1000 / 100 from dumpBlock.
        assertEquals(10, a.jankyFrames);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5),
                Arrays.asList(a.missedVsync, a.highInputLatency, a.slowUIThread, a.slowBitmapUploads, a.slowDraw));
        // The buckets keep the 90th, 95th and 99th percentile in that order, in milliseconds.
        assertEquals(Arrays.asList(16, 20, 30), a.getPercentileBuckets());
        GraphicRecord b = stored.get(1);
        assertEquals("com.b", b.packageName);
        assertEquals(3000, b.totalFrames);
        assertEquals(Arrays.asList(8, 10, 12), b.getPercentileBuckets());
    }

    @Test
    public void mergesTheNextDumpIntoTodaysFile() throws Exception {
        TestSupport.supplyDump(dumpBlock("com.a", 100, 1000, 16, 20, 30), dumpBlock("com.b", 200, 3000, 8, 10, 12),
                dumpBlock("com.c", 300, 500, 8, 9, 10));
        runDumpJob();
        // com.a counts from a new start, com.b goes on over the same window, com.c is gone.
        TestSupport.supplyDump(dumpBlock("com.a", 150, 400, 16, 20, 30), dumpBlock("com.b", 200, 3500, 8, 10, 12));
        runDumpJob();

        List<GraphicRecord> stored = readToday();
        // com.c, missing from the second dump, is not kept, so today's file lists only the
        // packages of the latest dump.
        assertEquals(2, stored.size());
        GraphicRecord a = stored.get(0);
        assertEquals("com.a", a.packageName);
        assertEquals(150, a.statsSince);
        // New window: 1000 from before the reset plus 400 now. Janky frames follow the same sum,
        // 10 + 4.
        assertEquals(1400, a.totalFrames);
        assertEquals(14, a.jankyFrames);
        // The counters add the same way: 5 + 5.
        assertEquals(10, a.slowDraw);
        GraphicRecord b = stored.get(1);
        assertEquals("com.b", b.packageName);
        // Same statsSince, so dumpsys counts are cumulative: 3500 replaces 3000 instead of adding
        // to 6500.
        assertEquals(3500, b.totalFrames);
        assertEquals(35, b.jankyFrames);
        assertEquals(5, b.slowDraw);

        // The same new window again: what came before the reset stays.
        TestSupport.supplyDump(dumpBlock("com.a", 150, 900, 16, 20, 30));
        runDumpJob();

        a = readToday().get(0);
        // 1000 from before the reset plus the latest 900 of the current window. The 400 of the
        // second run is replaced, not added, which would have given 2300.
        assertEquals(1900, a.totalFrames);
        assertEquals(19, a.jankyFrames);
        // Merging identical percentiles leaves them unchanged.
        assertEquals(Arrays.asList(16, 20, 30), a.getPercentileBuckets());
    }

    private void runDumpJob() throws InterruptedException {
        // A fresh service each run, so anything carried from one run to the next goes through
        // today's file.
        TestSupport.runJob(Robolectric.buildService(GraphicDumpService.class).create().get());
    }

    private List<GraphicRecord> readToday() {
        // The same folder and file name the service writes to today.
        return GraphicUtil.readFromFile(new File(app.getExternalFilesDir("graphics_stats"),
                GraphicUtil.formatDate(new Date()) + ".graphics"));
    }
}
