/*
 * Tests NetworkState under Robolectric: how the active network is classified, and what a
 * connectivity broadcast does to queued report work and to a pending timeout. NetworkState caches
 * its answer in the private static currNetworkType. The helpers read and clear that field through
 * reflection so that a newly shadowed network is classified instead of an earlier cached value.
 */
package com.yy.mobile.perf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkChangeIsClassifiedAndDropsPendingTimeouts() throws Exception {
        PerfSDK.instance().init(app, "appid", "1.0");
        // This is a 200 ms timeout. The test expects the network change to drop it, so netTask is
        // still reported after 300 ms. PerfSDKTest's dropsATaskThatTimesOut runs the same steps
        // without a change, and there the task is dropped.
        PerfSDK.instance().start(300, "netTask", 200);
        Reports.idleReportThread();
        // Wifi is active before the broadcast, so the receiver should cache wifi.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // the receiver's AsyncTask runs at once, and its result is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a start and an end still queued on the report thread when the network changes
        ShadowLooper reportThread = Reports.reportThread();
        // While paused, the report thread holds the start and end of 301 across the broadcast;
        // both are expected to be reported once it runs again.
        reportThread.pause();
        PerfSDK.instance().start(301, "queuedTask");
        PerfSDK.instance().end(301, "queuedTask");

        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Idling the main looper is what delivers the broadcast, so the cache is set only after
        // this call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkState.TYPE_WIFI, cachedNetworkType());
        reportThread.unPause();
        assertTrue(Reports.await("uri=queuedTask").startsWith("reportReturnCode scode=301 uri=queuedTask"));

        // 300 ms is past netTask's 200 ms timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Reports.idleReportThread();
        PerfSDK.instance().end(300, "netTask");
        assertTrue(Reports.await("uri=netTask").startsWith("reportReturnCode scode=300 uri=netTask"));
    }

    @Test
    public void classifiesTheActiveNetwork() throws Exception {
        assertEquals("wifi", classify(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("wifi", classify(ConnectivityManager.TYPE_WIMAX, 0));
        assertEquals("4g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("3g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPAP));
        assertEquals("2g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        // NR is expected to be reported as 4g.
        assertEquals("4g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR));
        assertEquals("3g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA));
        assertEquals("2g", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GSM));

        // an unlisted subtype is unknown, and is asked again next time
        assertEquals("unknown", classify(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IWLAN));
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals("wifi", NetworkState.getCurrNetworkType(app));

        // With no active network at all, the answer is unknown.
        setCachedNetworkType(null);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("unknown", NetworkState.getCurrNetworkType(app));
    }

    private String classify(int type, int subType) throws Exception {
        // Cleared first so that each call classifies anew.
        setCachedNetworkType(null);
        setActiveNetwork(type, subType);
        return NetworkState.getCurrNetworkType(app);
    }

    private void setActiveNetwork(int type, int subType) {
        // The network is connected and available, so it counts as the active one.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType,
                true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private static Field cacheField() throws Exception {
        Field field = NetworkState.class.getDeclaredField("currNetworkType");
        field.setAccessible(true);
        return field;
    }

    private static String cachedNetworkType() throws Exception {
        return (String) cacheField().get(null);
    }

    private static void setCachedNetworkType(String type) throws Exception {
        cacheField().set(null, type);
    }
}
