/*
 * Runs DataUploadService against an UploadServer started per test on a free port, with
 * persist.perf.upload_url pointed at it. Each test writes gzipped stats files into the app's
 * graphics_stats folder and runs the job. It then checks the files the server kept and which stats
 * files survive. Together the tests pin the rules: 5000 total frames qualifies and 4999 does not,
 * only today's records are sent, and older days are deleted only after a successful upload.
 */
package com.miui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miui.performance.server.GraphicRecord;
import com.miui.performance.server.GraphicUtil;
import com.miui.performance.utils.DeviceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class DataUploadServiceTest {
    /**
     * A fresh empty folder per test, so listFiles counts only the uploads of this test.
     */
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File statsDir = app.getExternalFilesDir("graphics_stats");
    /**
     * Named with GraphicUtil.formatDate, the same naming the code under test uses for today's
     * file.
     */
    private final File todayFile = new File(statsDir, GraphicUtil.formatDate(new Date()) + ".graphics");
    private HttpServer server;

    @Before
    public void startUploadServer() throws Exception {
        // Port 0 lets the system pick a free port. That port is known only after start, so the
        // property override must come second. DataUploader reads it per request, so the override
        // takes effect on this test's upload.
        server = UploadServer.start(uploads.getRoot(), 0);
        ShadowSystemProperties.override("persist.perf.upload_url",
                "http://localhost:" + server.getAddress().getPort() + "/upload");
    }

    @After
    public void stopUploadServer() {
        server.stop(0);
    }

    @Test
    public void uploadsAppsOfAtLeast5000FramesWithTheDeviceDetails() throws Exception {
        // The older day's file holds a 9000-frame app. Because the test expects a single event,
        // com.busy.app, nothing from this file may be sent.
        File older = TestSupport.writeStatsFile(new File(statsDir, "20200101.graphics"), records(record("com.old.app", 9000)));
        // The two counts sit on either side of the threshold: exactly 5000 is sent, 4999 is not.
        TestSupport.writeStatsFile(todayFile, records(record("com.busy.app", 5000), record("com.quiet.app", 4999)));

        TestSupport.runJob(Robolectric.buildService(DataUploadService.class).create().get());

        File[] received = uploads.getRoot().listFiles();
        // Exactly one POST, so all qualifying apps travel in one body.
        assertEquals(1, received.length);
        JsonObject upload = JsonParser.parseString(new String(Files.readAllBytes(received[0].toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String key : Arrays.asList("device", "model", "androidVersion", "androidSdk", "miuiVersion",
                "miuiVersionType", "carrier", "region", "imei", "androidId")) {
            assertTrue(key, upload.has(key));
        }
        assertEquals(DeviceUtil.MODEL, upload.get("model").getAsString());
        // "stable" is the miui.os.Build default, since this class sets no ro.build.version.type.
        assertEquals("stable", upload.get("miuiVersionType").getAsString());
        JsonArray events = upload.getAsJsonArray("events");
        assertEquals(1, events.size());
        JsonObject event = events.get(0).getAsJsonObject();
        assertEquals("com.busy.app", event.get("pkn").getAsString());
        // record() sets jankyFrames to totalFrames / 100, so 5000 frames gives the 50 drop frames
        // shown here.
        assertEquals("[drop_frames:50][total_frames:5000]", event.get("det").getAsString());
        // Only the length of dgt is pinned, not its value.
        assertEquals(32, event.get("dgt").getAsString().length());

        // After a 200 the older day's file is gone while today's stays.
        assertFalse(older.exists());
        assertTrue(todayFile.exists());
    }

    @Test
    public void sendsNothingWithoutAQualifyingApp() throws Exception {
        TestSupport.writeStatsFile(todayFile, records(record("com.quiet.app", 4999)));

        TestSupport.runJob(Robolectric.buildService(DataUploadService.class).create().get());

        // Without a qualifying app no request is made at all, not even one with an empty events
        // list.
        assertEquals(0, uploads.getRoot().listFiles().length);
    }

    @Test
    public void keepsTheFilesWhenTheUploadFails() throws Exception {
        File older = TestSupport.writeStatsFile(new File(statsDir, "20200101.graphics"), records(record("com.old.app", 9000)));
        TestSupport.writeStatsFile(todayFile, records(record("com.busy.app", 5000)));
        // With the server stopped the connection fails; DataUploader catches the IOException and
        // removes nothing.
        server.stop(0);

        TestSupport.runJob(Robolectric.buildService(DataUploadService.class).create().get());

        assertTrue(older.exists());
    }

    /**
     * Builds a record whose janky count is one hundredth of its frames, matching the ratio that
     * dumpBlock prints.
     */
    private static GraphicRecord record(String packageName, int totalFrames) {
        GraphicRecord record = new GraphicRecord(packageName);
        record.totalFrames = totalFrames;
        record.jankyFrames = totalFrames / 100;
        return record;
    }

    private static ArrayList<GraphicRecord> records(GraphicRecord... records) {
        // The list is copied into a java.util.ArrayList rather than stored as the fixed-size list
        // that Arrays.asList returns. readFromFile gives null for a file holding another class, as
        // GraphicUtilTest checks.
        return new ArrayList<>(Arrays.asList(records));
    }
}
