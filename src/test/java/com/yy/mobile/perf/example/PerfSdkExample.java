/*
 * Runs the SDK through one app session and prints what happens, without asserting anything. It
 * starts an HTTPS MockWebServer that the JVM reaches through a proxy tunnel, initializes PerfSDK,
 * and then reports a timed span, an HTTP call, a span with a given duration, a thread watch and an
 * error log. Only the error log is sent over the network. The method waits for its CONNECT and its
 * POST, then prints the gunzipped body; the other reports appear as HiidoSDK log lines on standard
 * output.
 */
package com.yy.mobile.perf.example;

import android.os.Looper;

import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;
import com.yy.mobile.perf.qos.QosReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.GzipSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * What an app does with the SDK in Application.onCreate and after it. Android's log goes to
 * standard output, so the HiidoSDK stand-in's report lines show. An example: it asserts nothing.
 * Run it with: mvn -B test -Dtest=PerfSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class PerfSdkExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // /proc/<pid>/ is this JVM's, so threads are counted for real
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // MockWebServer stands in for the log server: the JVM's proxy settings point the SDK's URLs at it,
        // and its certificate for the log server's name is the one this JVM trusts
        MockWebServer logServer = new MockWebServer();
        // The certificate must name the log server's host, or the TLS handshake inside the tunnel
        // fails its hostname check.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("log.perf.example").build();
        // The true flag makes the server expect a proxy CONNECT first, before any TLS starts.
        logServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        // The first response answers the CONNECT and then switches the socket to TLS; the second
        // answers the POST sent inside the tunnel. Their order must match the order of the
        // requests.
        logServer.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        logServer.enqueue(new MockResponse());
        logServer.start();
        // Nothing here clears these properties, so later HTTPS connections in this JVM also go to
        // this port.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(logServer.getPort()));

        // Application.onCreate
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "example-app", "1.0.0");

        // The same scode and name on start and end pair them; the 120 ms sleep gives the span a
        // measurable length.
        PerfSDK.instance().start(1001, "loadHomePage");
        Thread.sleep(120);
        PerfSDK.instance().end(1001, "loadHomePage", "0");

        // httpEnd finds its start by the returned id, not by the URI.
        int httpId = QosReporter.instance().httpStart(1002, "http://api.example/user/info");
        Thread.sleep(40);
        QosReporter.instance().httpEnd(1002, httpId, "200");

        // This end overload takes the duration, 85 ms, directly and has no matching start.
        PerfSDK.instance().end(1003, "decodeSplash", "0", 85L);

        HashMap<String, HashMap<String, String>> threads = new HashMap<>();
        threads.put("threads", new HashMap<String, String>());
        PerfSDK.instance().getCollecter().watch(1004, "homePage", threads, new HashMap<String, String>());

        LogData logData = new LogData();
        logData.plat = "android";
        logData.app = "example-app";
        InfoItem item = new InfoItem();
        item.scode = 1002;
        item.uri = "http://api.example/user/info";
        item.rc = "500";
        item.respMsg = "Internal Server Error";
        logData.addInfoItem(item);
        PerfSDK.instance().reportLog(logData);

        // Each take waits up to 10 s. The second is skipped when no CONNECT came, so a silent
        // server costs one wait, not two.
        RecordedRequest connect = logServer.takeRequest(10, TimeUnit.SECONDS);
        RecordedRequest request = connect == null ? null : logServer.takeRequest(10, TimeUnit.SECONDS);
        // Gives background work time to finish, then runs whatever is queued on the main looper,
        // which this test drives by hand.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        if (request != null) {
            Buffer body = new Buffer();
            // GzipSource throws if the body is not gzip data.
            body.writeAll(new GzipSource(request.getBody()));
            System.out.println("log server received: " + connect.getRequestLine());
            System.out.println("  then " + request.getMethod() + " " + request.getRequestUrl());
            System.out.println("  Content-Encoding: " + request.getHeader("Content-Encoding"));
            System.out.println("  " + body.readUtf8());
        } else {
            System.out.println("log server received nothing");
        }
        logServer.shutdown();
    }
}
