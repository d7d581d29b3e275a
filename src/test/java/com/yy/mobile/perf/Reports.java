package com.yy.mobile.perf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reads what the HiidoSDK stand-in reported, and waits for the SDK's threads.
 */
public final class Reports {

    private Reports() {
    }

    /** The HiidoSDK stand-in's report lines that contain part. */
    public static List<String> find(String part) {
        List<String> found = new ArrayList<>();
        // Lines are read from Robolectric's log under the HiidoSDK tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HiidoSDK")) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** Waits up to 5 s for a report line that contains part. */
    public static String await(String part) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<String> found = find(part);
            if (!found.isEmpty()) {
                // Returns only the first match; callers that count lines use find.
                return found.get(0);
            }
            Thread.sleep(50);
        }
        // fail throws, so the null is never returned.
        fail("no report with " + part + " in " + ShadowLog.getLogsForTag("HiidoSDK"));
        return null;
    }

    /** Runs what PerfSDK's report thread has queued and is due. */
    public static void idleReportThread() {
        // Runs only messages due at the looper's current time; delayed ones wait for its clock to
        // move.
        reportThread().idle();
    }

    /** PerfSDK's report thread. */
    public static ShadowLooper reportThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Found by name, so this must match the name PerfSDK gives its report thread.
            if (looper.getThread().getName().equals("YYPerfSDK-report-thread")) {
                return shadowOf(looper);
            }
        }
        throw new AssertionError("no report thread");
    }
}
