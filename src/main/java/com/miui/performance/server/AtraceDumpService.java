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
        File outFile = getExternalFilesDir("atrace");
        boolean ret = false;
        if (outFile != null && tmpFile.exists()) {
            ret = true;
            Shell.move(tmpFile.getAbsolutePath(), outFile.getAbsolutePath() + File.separator + filename);
        }
        return ret;
    }

    private String getDumpAtraceCmd(int durationInSeconds, File atraceFile) {

        int dur = durationInSeconds;
        final int MAX_DURATION = 20;
        if (durationInSeconds > MAX_DURATION) {
            dur = MAX_DURATION;
        }

        String app = " ";
        if (Build.VERSION.SDK_INT > 19) {
            app += "app";
        }

        String cmd = "atrace -t " + dur + " -z -b 10240 " + "gfx input view wm am res dalvik sched freq idle load" + app + " > " + atraceFile;
        return cmd;

    }

    private String getLogFileName(String preffix) {
        String ret = preffix;
        SimpleDateFormat dataFormat = new SimpleDateFormat("MMdd-HHmmss");
        return ret + "-" + dataFormat.format(Calendar.getInstance().getTime());
    }


}
