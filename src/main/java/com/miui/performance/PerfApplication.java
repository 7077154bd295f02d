/*
 * Loads device details into DeviceUtil when the process starts, before any service's onCreate
 * reads its checks.
 */
package com.miui.performance;

import android.app.Application;

import com.miui.performance.utils.DeviceUtil;

public class PerfApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    private void init() {
        DeviceUtil.initDeviceDetails(getApplicationContext());
    }
}
