/*
 * Checks that PerfApplication.onCreate copies the device id from TelephonyManager and ANDROID_ID
 * from Settings.Secure into DeviceUtil.
 */
package com.miui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.miui.performance.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PerfApplicationTest {

    @Test
    public void startFillsTheDeviceDetailsFromThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric instantiates the application class the manifest names.
        assertTrue(app instanceof PerfApplication);
        assertEquals("com.miui.performance", app.getPackageName());

        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Robolectric already ran onCreate once at startup, before these values existed, so it is
        // called again to read them.
        app.onCreate();

        assertEquals("860000000000001", DeviceUtil.IMEI);
        assertEquals("a1b2c3d4e5f60718", DeviceUtil.ANDROID_ID);
        // With no ro.build.version.type set, the miui.os.Build default gives stable.
        assertEquals("stable", DeviceUtil.MIUI_VERSION_TYPE);
    }
}
