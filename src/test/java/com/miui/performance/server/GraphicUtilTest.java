/*
 * Tests GraphicUtil directly. It checks how two blocks of one package in a single dump merge, that
 * readFromFile rejects a file holding another class, and that getLatestFile chooses by the day in
 * the file name.
 */
package com.miui.performance.server;

import static com.miui.performance.TestSupport.dumpBlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.miui.performance.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GraphicUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File statsDir = app.getExternalFilesDir("graphics_stats");

    @Test
    public void packageTwiceInOneDumpIsStoredOnceWithMergedCountsAndPercentiles() throws Exception {
        // Same package, two windows: statsSince 100 and 200, with 1000 frames each.
        TestSupport.supplyDump(dumpBlock("com.a", 100, 1000, 16, 20, 30), dumpBlock("com.a", 200, 1000, 10, 12, 40));

        // The command string is run as given; the dumpsys under stubs/bin prints what supplyDump
        // wrote.
        GraphicUtil.dumpAndMerge("dumpsys graphicsstats", app);

        List<GraphicRecord> stored = GraphicUtil.readFromFile(GraphicUtil.getLatestFile(app));
        assertEquals(1, stored.size());
        GraphicRecord a = stored.get(0);
        // The later window's statsSince is kept while frames add up, 1000 + 1000, and janky frames
        // likewise, 10 + 10.
        assertEquals(200, a.statsSince);
        assertEquals(2000, a.totalFrames);
        assertEquals(20, a.jankyFrames);
        // Re-estimated from both frame counts; averaging would give 13, 16 and 35.
        assertEquals(Arrays.asList(12, 16, 30), a.getPercentileBuckets());
    }

    @Test
    public void readFromFileReturnsNullForAnotherClass() throws Exception {
        // A HashMap instead of the record list must give null rather than an exception.
        File file = TestSupport.writeStatsFile(new File(statsDir, "20240101.graphics"), new HashMap<String, Integer>());

        assertNull(GraphicUtil.readFromFile(file));
    }

    @Test
    public void getLatestFilePicksTheNewestDay() throws Exception {
        for (String day : new String[]{"20231231", "20240315", "20240101"}) {
            // The files are empty and created out of order, the last one not being the newest. The
            // expected 20240315 therefore has to come from the names alone, not from creation
            // order or content.
            new File(statsDir, day + ".graphics").createNewFile();
        }

        assertEquals("20240315.graphics", GraphicUtil.getLatestFile(app).getName());
    }
}
