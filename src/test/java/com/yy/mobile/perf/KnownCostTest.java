package com.yy.mobile.perf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;

/**
 * In a JVM of its own, so that taskA is the first task of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class KnownCostTest {

    @Test
    public void reportsAKnownCostRightAfterTheFirstTaskEnds() throws Exception {
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "1.0");
        PerfSDK.instance().start(100, "taskA");
        PerfSDK.instance().end(100, "taskA", "ok");
        // A cost of 250 ms given directly, with no start. It is reported as given, with code 0.
        PerfSDK.instance().end(101, "known", "0", 250L);

        // The first task's report must be out before the known cost's report is checked.
        Reports.await("uri=taskA");
        assertTrue(Reports.await("uri=known").contains("scode=101 uri=known timeConsumption=250 code=0"));
    }
}
