/*
 * Tests PerfSDK's timing reports and its logging through a custom ILog. The logger is a dynamic
 * proxy that records each call's method name and arguments in LOGGED, and the tests read reports
 * through Reports. Where a test checks that something was not reported, it first ends a marker
 * with a known cost and waits for that marker's report.
 */
package com.yy.mobile.perf;

import android.os.Looper;

import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.ILog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfSDKTest {

    /** What the custom logger received: each call's level and arguments. */
    private static final List<Object[]> LOGGED = new CopyOnWriteArrayList<>();
    /**
     * Every ILog method returns void, so returning null from the handler is enough.
     */
    private static final ILog LOGGER = (ILog) Proxy.newProxyInstance(ILog.class.getClassLoader(),
            new Class<?>[]{ILog.class}, (proxy, method, args) -> {
                LOGGED.add(new Object[]{method.getName(), args});
                return null;
            });

    @Before
    public void setUp() {
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "1.0", LOGGER);
    }

    @Test
    public void timesATaskByName() throws Exception {
        PerfSDK.instance().start(100, "taskA");
        // Makes the reported cost at least 100 ms.
        Thread.sleep(100);
        PerfSDK.instance().end(100, "taskA", "ok");

        String report = Reports.await("uri=taskA");
        assertTrue(report, report.startsWith("reportReturnCode scode=100 uri=taskA timeConsumption="));
        assertTrue(report, report.endsWith(" code=ok"));
        // Pulls out the digits that follow timeConsumption=.
        long cost = Long.parseLong(report.replaceAll(".*timeConsumption=(\\d+).*", "$1"));
        assertTrue(report, cost >= 100 && cost < 5000);
    }

    @Test
    public void timesATaskById() throws Exception {
        // start returns an id that end can take instead of the name.
        int id = PerfSDK.instance().start(101, "taskB");
        PerfSDK.instance().end(101, id, "7");
        // ended by id, the task is gone: a later end by name reports nothing
        PerfSDK.instance().end(101, "taskB", "8");
        PerfSDK.instance().end(102, "markerB", 1L);

        Reports.await("uri=markerB");
        assertEquals(1, Reports.find("uri=taskB").size());
        assertTrue(Reports.find("uri=taskB").get(0).endsWith(" code=7"));
    }

    @Test
    public void dropsATaskThatTimesOut() throws Exception {
        // 200 is a timeout. The report thread takes the start, and the main looper's clock then
        // moves 300 ms. The task is expected to be dropped with a warning that starts with "task
        // slow (id:".
        PerfSDK.instance().start(104, "slow", 200);
        Reports.idleReportThread();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Reports.idleReportThread();
        PerfSDK.instance().end(104, "slow");
        PerfSDK.instance().end(105, "marker", 1L);

        Reports.await("uri=marker");
        assertTrue(Reports.find("uri=slow").isEmpty());
        assertTrue(logged("w", "task slow (id:"));
    }

    @Test
    public void customLoggerGetsMessagesAndThrowables() throws Exception {
        final RuntimeException error = new IllegalStateException("boom");
        // A throwing runnable on the SDK executor is expected to reach the custom logger as an e
        // call whose second argument is that same throwable.
        PerfTaskExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                throw error;
            }
        }, 0);
        PerfSDK.instance().end(106, "neverStarted");

        // Polls up to 100 times at 50 ms each, 5 s in all, for both log calls.
        for (int i = 0; i < 100 && !(loggedThrowable(error) && logged("w", "task neverStarted never started.")); i++) {
            Thread.sleep(50);
        }
        assertTrue(loggedThrowable(error));
        assertTrue(logged("w", "task neverStarted never started."));
    }

    private static boolean logged(String level, String message) {
        for (Object[] call : LOGGED) {
            Object[] args = (Object[]) call[1];
            // The proxy gets the varargs as one array, so the message is second to last: v(tag,
            // msg, objs) gives [tag, msg, objs], and v(tag, tr, msg, objs) gives [tag, tr, msg,
            // objs].
            if (call[0].equals(level) && String.valueOf(args[args.length - 2]).startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    private static boolean loggedThrowable(Throwable tr) {
        for (Object[] call : LOGGED) {
            // Index 1 holds the throwable only in the variants that take one; in the others it
            // holds the message string, which cannot be the same object.
            if (call[0].equals("e") && ((Object[]) call[1])[1] == tr) {
                return true;
            }
        }
        return false;
    }
}
