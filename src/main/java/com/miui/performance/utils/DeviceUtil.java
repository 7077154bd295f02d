/*
 * Gathers device and build facts into static fields. The final fields are read from Build and
 * system properties when the class loads. IMEI, MIUI_VERSION_TYPE and ANDROID_ID stay null until
 * initDeviceDetails is called with a Context, so code reading them must run after that call.
 */
package com.miui.performance.utils;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceUtil {
    public static final String DEVICE = Build.DEVICE;
    public static final String ANDROID_VERSION = Build.VERSION.RELEASE;
    /**
     * Spaces are removed, so a model of "Mi 9" becomes "Mi9".
     */
    public static final String MODEL = Build.MODEL.replace(" ", "");
    public static final String MIUI_VERSION = Build.VERSION.INCREMENTAL;
    public static final int ANDROID_SDK = Build.VERSION.SDK_INT;
    /**
     * Becomes "unknown" when the property is unset.
     */
    public static final String CARRIER = SystemProperties.get("ro.carrier", "unknown");
    public static final String REGION = miui.os.Build.getRegion();
    public static String IMEI;
    public static String MIUI_VERSION_TYPE;
    public static String ANDROID_ID;

    public static void initDeviceDetails(Context context) {
        IMEI = getDeviceId(context);
        MIUI_VERSION_TYPE = getMiuiVersionType();
        ANDROID_ID = getId(context);
    }

    public static boolean turnOnMiuiPerf() {
        // True only on API level 22 or newer.
        return ANDROID_SDK >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean normalReleaseVersion() {
        // Without the stable flag, "8.1.25" passes, while an incremental containing any letter, or
        // exactly "1.1.1", fails.
        return miui.os.Build.IS_STABLE_VERSION
                || (!MIUI_VERSION.matches(".*[a-zA-Z]+.*") && !"1.1.1".equals(MIUI_VERSION));
    }

    private static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imeiCode = tm.getDeviceId();
        // A null device id becomes "", so this method never returns null.
        if (imeiCode == null) {
            imeiCode = "";
        }
        return imeiCode;
    }

    private static String getMiuiVersionType() {
        String version;
        // Alpha is checked before development, so a build flagged as both reports "alpha", and
        // anything else reports "stable".
        if (miui.os.Build.IS_ALPHA_BUILD) {
            version = "alpha";
        } else if (miui.os.Build.IS_DEVELOPMENT_VERSION) {
            version = "dev";
        } else {
            version = "stable";
        }
        return version;
    }

    private static String getId(Context context) {
        String id = "";
        try {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Any failure is printed and leaves the id as "".
            e.printStackTrace();
        }

        // A null or empty result is normalized to "".
        if (TextUtils.isEmpty(id)) {
            id = "";
        }

        return id;
    }
}
