/*
 * Records a system trace for each intent on IntentService's single worker thread: it runs atrace
 * through Shell into a timestamped file under /data/local/tmp, then moves the file into the app's
 * external atrace directory.
 */
package com.miui.performance.server;

import android.app.IntentService;
import android.content.Intent;
import android.miui.Shell;
import android.os.Build;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AtraceDumpService extends IntentService {

    public AtraceDumpService() {
        super("atrace");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        dumpAtrace(getLogFileName("atrace"), intent.getIntExtra("duration", 20));

    }

    private boolean dumpAtrace(String filename, int durationInSec) {
        File tmpFile = new File("/data/local/tmp/" + filename);
        Shell.runShell(getDumpAtraceCmd(durationInSec, tmpFile));
        File outDir = getExternalFilesDir("atrace");
        boolean ret = false;
        // Success needs both an external directory and a file left by the command; otherwise the
        // temporary file stays put and false is returned, which onHandleIntent ignores.
        if (outDir != null && tmpFile.exists()) {
            ret = true;
            Shell.move(tmpFile.getAbsolutePath(), outDir.getAbsolutePath() + File.separator + filename);
        }
        return ret;
    }

    private String getDumpAtraceCmd(int durationInSeconds, File atraceFile) {

        int dur = durationInSeconds;
        final int MAX_DURATION = 20;
        // Clamps to 20 seconds: a request of 60 gives -t 20, while 0 or negative values pass
        // unchanged.
        if (durationInSeconds > MAX_DURATION) {
            dur = MAX_DURATION;
        }

        String app = " ";
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            app += "app";
        }

        return "atrace -t " + dur + " -z -b 10240 " + "gfx input view wm am res dalvik sched freq idle load" + app + " > " + atraceFile;

    }

    private String getLogFileName(String prefix) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd-HHmmss");
        return prefix + "-" + dateFormat.format(Calendar.getInstance().getTime());
    }


}
