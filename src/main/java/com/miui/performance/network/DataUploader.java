/*
 * The body is built as a map: the device fields first and the events last. Gson turns it into
 * UTF-8 bytes, which go out in one POST of a known length. Only an HTTP 200 reply calls
 * GraphicUtil.removeUploadedFile. Any other status, or any IOException, is only logged, and
 * request never throws it to the caller. Nothing is kept between calls: the URL and the device
 * fields are read fresh each time.
 */
package com.miui.performance.network;

import android.content.Context;
import android.os.SystemProperties;
import android.util.Log;

import com.google.gson.Gson;
import com.miui.performance.server.GraphicUtil;
import com.miui.performance.utils.DeviceUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts the events, with the device details that DeviceUtil gathers, as JSON to the upload server
 * named by the system property persist.perf.upload_url. After a successful upload the stats files
 * older than today are removed; after a failure nothing is removed.
 */
public class DataUploader {
    /**
     * SystemProperties.get returns this value when persist.perf.upload_url is unset or empty.
     */
    private static final String DEFAULT_UPLOAD_URL = "http://localhost:8080/upload";

    public void request(Context context, List<Event> events) {
        // A LinkedHashMap keeps insertion order, and Gson writes map entries in iteration order.
        // So the JSON always lists the device keys in this order, with "events" last.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("device", DeviceUtil.DEVICE);
        body.put("model", DeviceUtil.MODEL);
        body.put("androidVersion", DeviceUtil.ANDROID_VERSION);
        body.put("androidSdk", DeviceUtil.ANDROID_SDK);
        body.put("miuiVersion", DeviceUtil.MIUI_VERSION);
        body.put("miuiVersionType", DeviceUtil.MIUI_VERSION_TYPE);
        body.put("carrier", DeviceUtil.CARRIER);
        body.put("region", DeviceUtil.REGION);
        body.put("imei", DeviceUtil.IMEI);
        body.put("androidId", DeviceUtil.ANDROID_ID);
        body.put("events", events);
        // The body is serialized before the connection opens so its exact byte count is known for
        // the fixed-length mode below. UTF-8 here must agree with the charset named in the
        // Content-Type header.
        byte[] json = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);

        // The property is read on every call, so a changed value takes effect on the next upload;
        // the tests point it at a local server this way.
        String url = SystemProperties.get("persist.perf.upload_url", DEFAULT_UPLOAD_URL);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // This sends a Content-Length and no chunking. The output stream must then receive
            // exactly json.length bytes, which the single write below does.
            connection.setFixedLengthStreamingMode(json.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json);
            }
            // getResponseCode completes the exchange. Only 200 counts as success: a 201 or 204,
            // for example, takes the logging branch and removes no files.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                GraphicUtil.removeUploadedFile(context);
            } else {
                Log.e("MiuiPerf", "upload to " + url + " failed with HTTP " + code);
            }
        } catch (IOException e) {
            // A MalformedURLException from a bad property value is also an IOException, so it
            // lands here and is logged like a refused connection.
            Log.e("MiuiPerf", "upload to " + url + " failed", e);
        } finally {
            // connection stays null only when new URL or openConnection threw before the
            // assignment.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
