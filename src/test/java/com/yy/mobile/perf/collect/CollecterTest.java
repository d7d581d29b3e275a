/*
 * Tests Collecter's three paths (monitor, watch and overflow) over the memory, threads, cpu and
 * flow controllers. Memory and traffic figures come from the two shadows: setUp sets them to 100
 * MB of PSS, 1000 bytes received and 500 sent, and tests change them between samples. Cpu and
 * threads depend on this JVM, so their checks are only bounds. The shadows' call counters tell a
 * test that the start samples are taken, and moving the main looper's clock lets timed work run.
 */
package com.yy.mobile.perf.collect;

import android.net.TrafficStats;
import android.os.Debug;
import android.os.Looper;

import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.Reports;
import com.yy.mobile.perf.collect.controllers.AbstractPerfController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric fills no Debug.MemoryInfo and counts no traffic: the shadows below give the
 * device's figures. /proc/<pid>/ is this JVM's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CollecterTest.ShadowMemory.class, CollecterTest.ShadowTraffic.class})
public class CollecterTest {

    private Collecter collecter;

    @Before
    public void setUp() {
        // Uses the real pid, so that reads under /proc/<pid>/, such as CpuController's stat, find
        // files.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "1.0");
        collecter = PerfSDK.instance().getCollecter();
        ShadowMemory.totalPssMb = 100;
        // The counters are reset so that each test waits for its own samples.
        ShadowMemory.calls.set(0);
        ShadowTraffic.rxBytes = 1000;
        ShadowTraffic.txBytes = 500;
        ShadowTraffic.calls.set(0);
    }

    @Test
    public void monitorReportsEachMetricWhenItEnds() throws Exception {
        collecter.startMonitor(500, "biz-monitor", configs("memory", "threads", "cpu", "flow"), new HashMap<String, String>());
        awaitStartSamples();
        // Between the two samples, PSS goes from 100 to 103 MB, received from 1000 to 5000, and
        // sent from 500 to 1500.
        ShadowMemory.totalPssMb = 103;
        ShadowTraffic.rxBytes = 5000;
        ShadowTraffic.txBytes = 1500;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        collecter.endMonitor("biz-monitor");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals("reportSrcData scode=500 uri=biz-monitor countName=memory count=101 extra=null",
                Reports.await("uri=biz-monitor countName=memory"));
        assertTrue(count(Reports.await("uri=biz-monitor countName=threads")) > 1);
        // CPU use here depends on the machine, so only a non-negative value is required.
        assertTrue(count(Reports.await("uri=biz-monitor countName=cpu")) >= 0);
        // (5000 - 1000) + (1500 - 500) = 5000, the total that FlowMonitorTask's end reports.
        assertEquals(5000, count(Reports.await("uri=biz-monitor countName=flow")));
    }

    @Test
    public void cancleMonitorReportsNothing() throws Exception {
        collecter.startMonitor(501, "biz-cancel", configs("memory", "threads", "cpu", "flow"), new HashMap<String, String>());
        awaitStartSamples();

        collecter.cancleMonitor("biz-cancel");
        collecter.endMonitor("biz-cancel");
        // The clock moves well past any delayed step, and real time passes for the queue threads,
        // before the test expects that neither the cancel nor the later end produced a report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        Thread.sleep(300);

        assertTrue(Reports.find("uri=biz-cancel").isEmpty());
    }

    @Test
    public void aSecondStartMonitorOfTheSameBusinessReplacesTheFirst() throws Exception {
        collecter.startMonitor(502, "biz-twice", configs("threads"), new HashMap<String, String>());
        // The same business is started again with a flow-only config. The later call is expected
        // to win with its scode 503, and the threads task is expected to report nothing.
        collecter.startMonitor(503, "biz-twice", configs("flow"), new HashMap<String, String>());
        awaitStartSamples();

        collecter.endMonitor("biz-twice");

        assertTrue(Reports.await("uri=biz-twice countName=flow").startsWith("reportSrcData scode=503 "));
        Thread.sleep(300);
        assertTrue(Reports.find("uri=biz-twice countName=threads").isEmpty());
    }

    @Test
    public void watchReportsOneSnapshotPerMetric() throws Exception {
        collecter.watch(504, "biz-watch", configs("memory", "threads", "cpu", "flow"), new HashMap<String, String>());
        awaitStartSamples();
        // 500 ms of CPU time in the one second that cpu is watched
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Thread CPU time is in nanoseconds, so 500_000_000 is 500 ms. The loop body is empty, and
        // the square roots in its update keep the thread busy.
        long until = bean.getCurrentThreadCpuTime() + 500_000_000L;
        for (double x = 2; bean.getCurrentThreadCpuTime() < until; x = Math.sqrt(x) + 1) {
        }
        // One second is the length of the cpu watch window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Watch reports snapshots, not differences, so this is the 100 MB PSS from setUp.
        assertEquals(100, count(Reports.await("uri=biz-watch countName=memory")));
        assertTrue(count(Reports.await("uri=biz-watch countName=threads")) > 1);
        long usp = count(Reports.await("uri=biz-watch countName=cpu"));
        // By CpuController.getUsage, 500 ms of CPU in 1000 ms on n cores gives 50 / n percent. The
        // bound is 49 / n in integer division, so 4 cores give 12.
        assertTrue(String.valueOf(usp), usp >= 49 / Runtime.getRuntime().availableProcessors());
        assertEquals(1500, count(Reports.await("uri=biz-watch countName=flow")));
    }

    @Test
    public void catchOverFlowReportsMemoryAndThreadsPastTheirLimits() throws Exception {
        Listener listener = new Listener();
        // This JVM's threads pass the threads overflownum of 1 at once, while the memory limit of
        // 200 is above the 100 MB from setUp.
        collecter.catchOverFlow(listener, configs("memory", "threads"));

        HashMap<String, String> threads = listener.await("threads");
        assertTrue(Integer.parseInt(threads.get("num")) > 1);
        // otdi is expected to be one or more lines, each of the form text:number.
        assertTrue(threads.get("otdi"), threads.get("otdi").matches("(?s)(.+:\\d+\\n)+"));
        awaitCalls(ShadowMemory.calls, 1);
        Thread.sleep(200);
        // Only threads overflowed, because PSS stays under 200.
        assertEquals(1, listener.caught.size());

        ShadowMemory.totalPssMb = 300;
        // 300 MB now passes the 200 limit, and 30 s of clock is expected to let a later memory
        // check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        HashMap<String, String> memory = listener.await("memory");
        assertEquals("300", memory.get("num"));
        // dnum and nnum are the shadow's fixed 20 MB dalvik and 30 MB native.
        assertEquals("20", memory.get("dnum"));
        assertEquals("30", memory.get("nnum"));
    }

    @Test
    public void cancleCatchOverFlowStopsTheChecks() throws Exception {
        Listener listener = new Listener();
        collecter.catchOverFlow(listener, configs("memory"));
        awaitCalls(ShadowMemory.calls, 1);
        Thread.sleep(200);

        collecter.cancleCatchOverFlow();
        ShadowMemory.totalPssMb = 300;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Thread.sleep(300);

        // Only the first check ran: after the cancel, 31 s of clock and 300 MB bring no further
        // call.
        assertEquals(1, ShadowMemory.calls.get());
        assertTrue(listener.caught.isEmpty());
    }

    @Test
    public void onlyEndedMonitorsWithANumericValueAreReported() throws Exception {
        // Collecter's private mNormalCollecter is used as an ICollectListener so that the test can
        // feed results in by hand.
        Field field = Collecter.class.getDeclaredField("mNormalCollecter");
        field.setAccessible(true);
        AbstractPerfController.ICollectListener results = (AbstractPerfController.ICollectListener) field.get(collecter);
        // Factory returns null for none, so no task collects, and every result below comes from
        // the test.
        collecter.startMonitor(505, "biz-rules", configs("none"), new HashMap<String, String>());

        // Of these five results, only the threads one is expected as a report. This first one
        // arrives before endMonitor, and the later ones carry 12.5, which is not an integer, or
        // null results.
        results.onMonitorEnded("flow", "biz-rules", null, result("tlbytes", "7"));
        collecter.endMonitor("biz-rules");
        results.onMonitorEnded("memory", "biz-rules", null, result("num", "12.5"));
        results.onMonitorEnded("cpu", "biz-rules", null, result("num", "9"));
        results.onMonitorEnded("flow", "biz-rules", null, null);
        results.onMonitorEnded("threads", "biz-rules", null, result("num", "42"));

        assertEquals(1, Reports.find("uri=biz-rules").size());
        assertEquals(1, Reports.find("scode=505 uri=biz-rules countName=threads count=42 ").size());
    }

    private static HashMap<String, HashMap<String, String>> configs(String... keys) {
        HashMap<String, HashMap<String, String>> configs = new HashMap<>();
        for (String key : keys) {
            configs.put(key, new HashMap<String, String>());
        }
        // Overflow limits are 200 for memory and 1 for threads.
        if (configs.containsKey("memory")) {
            configs.get("memory").put("overflownum", "200");
        }
        if (configs.containsKey("threads")) {
            configs.get("threads").put("overflownum", "1");
        }
        return configs;
    }

    private static HashMap<String, String> result(String key, String value) {
        HashMap<String, String> result = new HashMap<>();
        result.put(key, value);
        return result;
    }

    private static long count(String report) {
        // Takes the number between count= and the next space; a minus sign is allowed.
        return Long.parseLong(report.replaceAll(".* count=(-?\\d+) .*", "$1"));
    }

    /** Waits until the memory and traffic samples at start are taken. */
    private static void awaitStartSamples() throws InterruptedException {
        // getFlowInfo reads received before sent, so one getUidTxBytes call means that a whole
        // traffic sample was taken.
        awaitCalls(ShadowMemory.calls, 1);
        awaitCalls(ShadowTraffic.calls, 1);
        Thread.sleep(200);
    }

    private static void awaitCalls(AtomicInteger calls, int count) throws InterruptedException {
        // Polls up to 5 s and then returns without failing; the later assertions catch a sample
        // that never came.
        for (int i = 0; i < 100 && calls.get() < count; i++) {
            Thread.sleep(50);
        }
    }

    private static class Listener implements Collecter.IOverFlowListener {
        final List<Object[]> caught = new CopyOnWriteArrayList<>();

        @Override
        public void onOverFlowCatched(String type, HashMap<String, String> statConfigs, HashMap<String, String> overFlowResults) {
            caught.add(new Object[]{type, overFlowResults});
        }

        @SuppressWarnings("unchecked")
        HashMap<String, String> await(String type) throws InterruptedException {
            for (int i = 0; i < 100; i++) {
                for (Object[] item : caught) {
                    if (item[0].equals(type)) {
                        return (HashMap<String, String>) item[1];
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no overflow of " + type);
        }
    }

    /** Total PSS of totalPssMb MB: 20 MB dalvik, 30 MB native, the rest other. */
    @Implements(Debug.class)
    public static class ShadowMemory extends ShadowDebug {
        static volatile int totalPssMb;
        static final AtomicInteger calls = new AtomicInteger();

        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo) {
            // The fields are in KB: 20 * 1024 KB is 20 MB, and otherPss takes the rest. So a
            // totalPssMb of 100 gives 50 MB other and a total of 100 MB.
            memoryInfo.dalvikPss = 20 * 1024;
            memoryInfo.nativePss = 30 * 1024;
            memoryInfo.otherPss = (totalPssMb - 50) * 1024;
            calls.incrementAndGet();
        }
    }

    /** This uid's traffic so far. */
    @Implements(TrafficStats.class)
    public static class ShadowTraffic extends ShadowTrafficStats {
        static volatile long rxBytes;
        static volatile long txBytes;
        static final AtomicInteger calls = new AtomicInteger();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rxBytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // Only sent bytes are counted, because received bytes are read just before them in
            // getFlowInfo.
            calls.incrementAndGet();
            return txBytes;
        }
    }
}
