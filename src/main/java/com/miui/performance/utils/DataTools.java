/*
 * Builds performance events from the newest graphics-stats dump and hands them to one static
 * uploader that every call of send shares. send calls getEvents, which asks GraphicUtil for the
 * latest file and its records. For each app whose total frame count reaches the threshold,
 * getEvents fills one Event and fingerprints it with an MD5 of its timestamp plus detail text. If
 * there is no file, the records are null, or no app qualifies, the list is empty, nothing is
 * uploaded and a debug line is logged instead.
 */
package com.miui.performance.utils;

import android.content.Context;
import android.util.Log;

import com.miui.performance.network.DataUploader;
import com.miui.performance.network.Event;
import com.miui.performance.server.GraphicRecord;
import com.miui.performance.server.GraphicUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class DataTools {
    private static DataUploader mUploader = new DataUploader();

    public static void send(Context context) {
        List<Event> events = getEvents(context);
        // The uploader is only called with a non-empty list.
        if (events.size() > 0) {
            mUploader.request(context, events);
        } else {
            Log.d("MiuiPerf", "Dump GraphicsStats is empty!");
        }
    }

    private static List<Event> getEvents(Context context) {
        List<Event> events = new ArrayList<Event>();

        File file = GraphicUtil.getLatestFile(context);
        if (file != null) {
            List<GraphicRecord> records = GraphicUtil.readFromFile(file);
            if (records != null) {
                for (GraphicRecord app : records) {
                    // Apps with fewer than 5000 frames, for example 4999, are skipped.
                    if (app.totalFrames >= 5000) {
                        Event event = new Event();
                        event.setPkn(app.packageName);
                        event.setPid(1000);
                        // The timestamp is epoch milliseconds written as a decimal string.
                        event.setTs("" + System.currentTimeMillis());
                        event.setPrn(app.packageName);
                        event.setLog("performance/graphicstats");
                        // For example, 120 janky frames out of 6000 gives
                        // "[drop_frames:120][total_frames:6000]".
                        event.setDet("[drop_frames:" + app.jankyFrames + "][total_frames:" + app.totalFrames + "]");
                        event.setSum("Performance target");
                        event.setTy("perf_dp");
                        event.setKw("Performance");
                        // The digest covers only the timestamp and detail text, so two apps with
                        // equal counts in the same millisecond get equal digests.
                        event.setDgt(getMd5Digest(event.getTs() + event.getDet()));
                        events.add(event);
                    }
                }
            }
        }

        return events;
    }

    private static String getMd5Digest(String data) {
        String hex = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(getBytes(data));
            byte[] digest = md.digest();

            // Signum 1 makes the digest bytes read as a non-negative number.
            BigInteger bi = new BigInteger(1, digest);
            // BigInteger drops leading zero bytes, so the format pads the result back to 32
            // uppercase hex digits.
            hex = String.format("%1$032X", bi);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return hex;
    }

    private static byte[] getBytes(String data) {
        byte[] b;
        try {
            b = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset.
            b = data.getBytes();
        }
        return b;
    }
}
