package com.evvemex.vehicleinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The ads SDK initializes once a process, so this test runs in a JVM of its own (surefire's
 * reuseForks is off): a completion posted while another test ran would be lost with its looper.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityAdsTest {
    @Test
    public void adsLoadAfterInitialization() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // The SDK finishes initializing on its own threads (about ten seconds here, with no Play
        // services), then calls back on the main looper.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && ShadowLog.getLogsForTag("VehicleInfo").isEmpty(); ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("MobileAds.Initialized :: ", ShadowLog.getLogsForTag("VehicleInfo").get(0).msg);
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.contains("from a test device")));
    }
}
