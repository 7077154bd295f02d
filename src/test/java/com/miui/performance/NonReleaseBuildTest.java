/*
 * With ro.build.version.type set to dev, creating MiuiPerfService must schedule no job.
 */
package com.miui.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;

import com.miui.performance.utils.DeviceUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/** A development build whose incremental version ("unknown" here) is not a release number. */
@RunWith(RobolectricTestRunner.class)
public class NonReleaseBuildTest {

    @BeforeClass
    public static void developmentBuild() {
        // Before the application starts, since DeviceUtil reads the build once.
        ShadowSystemProperties.override("ro.build.version.type", "dev");
    }

    @Test
    public void serviceSchedulesNoJob() {
        Robolectric.buildService(MiuiPerfService.class).create();

        // This confirms the override reached DeviceUtil, so the empty job list comes from the
        // build type and not from a setup that failed.
        assertEquals("dev", DeviceUtil.MIUI_VERSION_TYPE);
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }
}
