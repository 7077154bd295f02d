/*
 * Stand-in for the phone framework's miui.os.Build, which no registry serves: only the members
 * that DeviceUtil calls. The values come from system properties (ro.build.version.type: stable,
 * dev or alpha; ro.build.region), with defaults that describe a stable release build.
 */
package miui.os;

import android.os.SystemProperties;

public class Build {
    private static final String VERSION_TYPE = SystemProperties.get("ro.build.version.type", "stable");

    public static final boolean IS_STABLE_VERSION = "stable".equals(VERSION_TYPE);
    public static final boolean IS_DEVELOPMENT_VERSION = "dev".equals(VERSION_TYPE);
    public static final boolean IS_ALPHA_BUILD = "alpha".equals(VERSION_TYPE);

    public static String getRegion() {
        return SystemProperties.get("ro.build.region", "CN");
    }
}
