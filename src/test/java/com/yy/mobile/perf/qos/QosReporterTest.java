/*
 * Drives QosReporter's HTTP, IM, signal and yyp reports and checks the reportReturnCode line the
 * HiidoSDK class logs for each. setUp initializes PerfSDK before every test.
 */
package com.yy.mobile.perf.qos;

import android.os.Looper;

import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.Reports;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QosReporterTest {

    @Before
    public void setUp() {
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "1.0");
    }

    @Test
    public void reportsAnHttpCall() throws Exception {
        int id = QosReporter.instance().httpStart(200, "http://host/api");
        QosReporter.instance().httpEnd(200, id, "404");

        // The elapsed time between httpStart and httpEnd is measured, so only the text around
        // timeConsumption is checked.
        String report = Reports.await("uri=http://host/api");
        assertTrue(report, report.startsWith("reportReturnCode scode=200 uri=http://host/api timeConsumption="));
        assertTrue(report, report.endsWith(" code=404"));
    }

    @Test
    public void reportsImAndSignalQos() {
        QosReporter.instance().reportImQos(201, "im/send", 35, "0");
        QosReporter.instance().reportSignalQos(202, "signal/join", 48, "1");

        // find is used rather than await because these lines are expected to be logged by the time
        // the calls return, with the given time passed through unchanged.
        assertEquals(1, Reports.find("reportReturnCode scode=201 uri=im/send timeConsumption=35 code=0").size());
        assertEquals(1, Reports.find("reportReturnCode scode=202 uri=signal/join timeConsumption=48 code=1").size());
    }

    @Test
    public void reportsAYypCall() throws Exception {
        QosReporter.instance().yypStart(203, "yyp/login", "ctx-1");
        QosReporter.instance().yypEnd(203, "ctx-1", "0");

        assertTrue(Reports.await("uri=yyp/login").startsWith("reportReturnCode scode=203 uri=yyp/login"));
    }

    @Test
    public void yypEndOfAnUnknownOrExpiredContextReportsNothing() throws Exception {
        QosReporter.instance().yypStart(204, "yyp/old", "ctx-old");
        // 61 s of main-looper time lets the started context expire, and the real sleep gives
        // background work time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Thread.sleep(200);

        QosReporter.instance().yypEnd(204, "ctx-old", "0");
        QosReporter.instance().yypEnd(204, "ctx-never", "0");
        // A later report used as a marker: once its line appears, the earlier yypEnd calls have
        // had their chance to log, so finding nothing for scode 204 means they reported nothing.
        PerfSDK.instance().end(205, "marker", 1L);

        Reports.await("uri=marker");
        assertTrue(Reports.find("scode=204").isEmpty());
    }
}
