/*
 * Checks that PerfSDK.destroy unregisters the connectivity receiver and ends the report thread. It
 * also checks that setTaskExecutor makes PerfTaskExecutor.instance return the given executor,
 * through which reportLog then runs.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.content.Intent;

import com.yy.mobile.perf.executor.IYYTaskExecutor;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both tests stop what the whole JVM shares, so this class has a JVM of its own; only the destroy
 * test inits PerfSDK, which inits once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class ShutdownTest {

    @Test
    public void destroyUnregistersTheReceiverAndEndsTheReportThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PerfSDK.instance().init(app, "appid", "1.0");
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
        // init registers exactly one receiver for the connectivity change.
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        Thread reportThread = null;
        // The thread has to be found while it is still alive, because getAllStackTraces lists only
        // live threads and the thread is joined after destroy.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("YYPerfSDK-report-thread")) {
                reportThread = thread;
            }
        }

        PerfSDK.instance().destroy();

        assertTrue(shadowOf(app).getReceiversForIntent(change).isEmpty());
        // Waits up to 5 s for the thread to end.
        reportThread.join(5000);
        assertFalse(reportThread.isAlive());
    }

    @Test
    public void setTaskExecutorReplacesTheExecutorThatTheSdkUses() {
        final List<String> calls = new CopyOnWriteArrayList<>();
        // The proxy records each method name and returns null, so execute runs nothing.
        IYYTaskExecutor executor = (IYYTaskExecutor) Proxy.newProxyInstance(IYYTaskExecutor.class.getClassLoader(),
                new Class<?>[]{IYYTaskExecutor.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });

        PerfTaskExecutor.setTaskExecutor(executor);
        PerfSDK.instance().reportLog(new LogData());

        assertSame(executor, PerfTaskExecutor.instance());
        // reportLog is expected to hand its work to the executor in exactly one execute call.
        assertEquals(1, calls.size());
        assertEquals("execute", calls.get(0));
    }
}
