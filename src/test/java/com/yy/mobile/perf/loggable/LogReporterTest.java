/*
 * Sends error logs and common logs through PerfSDK to an HTTPS MockWebServer reached through a
 * proxy tunnel. It checks the POST's URL, its gzip encoding and its body, plus the Callback
 * outcome for a success, an HTTP 500 and a refused connection. setUp initializes the SDK and
 * routes HTTPS through the server. Each test queues the CONNECT reply and the real response with
 * enqueue, and takePost reads both requests back in that order.
 */
package com.yy.mobile.perf.loggable;

import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.InfoItem;
import com.yy.mobile.perf.loggable.model.LogData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * MockWebServer stands in for the log server; the JVM's proxy settings point the fixed URLs at it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        PerfSDK.instance().init(RuntimeEnvironment.getApplication(), "appid", "1.0");
        // the log server's certificate, which this JVM's HTTPS connections trust
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("log.perf.example").build();
        // The true flag makes the server expect a proxy CONNECT before TLS begins.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Clearing the proxy keeps later tests in this JVM from being sent to the closed port.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void postsAnErrorLog() throws Exception {
        enqueue(new MockResponse());
        LogData logData = new LogData();
        logData.plat = "android";
        logData.addInfoItem(infoItem("http://a/1", "500"));
        logData.addInfoItem(infoItem("http://a/2", "404"));

        PerfSDK.instance().reportLog(logData);

        RecordedRequest request = takePost();
        // The recorded URL always has a path, so a "/" follows the constant.
        assertEquals(LogReporter.QOS_ERR_LOG_SERVER_URL + "/", request.getRequestUrl().toString());
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        String body = gunzip(request);
        // The body is a form field named data holding JSON, and a field never set, such as uid, is
        // sent as 0.
        assertTrue(body, body.startsWith("data={\"datatype\":0,\"plat\":\"android\",\"uid\":0,"));
        // Items keep the order they were added. Fields infoItem leaves unset come out as sid 0,
        // req "-" and respTime 0.
        assertTrue(body, body.contains("\"info\":[{\"sid\":0,\"targetIp\":\"10.0.0.1\",\"req\":\"-\",\"scode\":7,"
                + "\"uri\":\"http://a/1\",\"rc\":\"500\",\"respTime\":0},{"));
        assertTrue(body, body.contains("\"uri\":\"http://a/2\",\"rc\":\"404\""));
    }

    @Test
    public void postsACommonLogAndCallsOnSuccess() throws Exception {
        enqueue(new MockResponse());
        CommonLogData logData = new CommonLogData();
        logData.addInfoItem("a", "1");
        logData.addInfoItem("b", "2");
        Result result = new Result();

        PerfSDK.instance().reportCommonLog(logData, result);

        // reportCommonLog returns before the POST is done, so the test waits on the callback
        // before reading the request.
        assertTrue(result.done.await(5, TimeUnit.SECONDS));
        assertTrue(result.success);
        RecordedRequest request = takePost();
        assertEquals(LogReporter.COMMON_LOG_SERVER_URL, request.getRequestUrl().toString());
        String body = gunzip(request);
        assertTrue(body, body.startsWith("data={\"scode\":0,\"datatype\":0,"));
        // Pairs are written as key:value, joined by ';', in the order they were added.
        assertTrue(body, body.endsWith(",\"info\":\"a:1;b:2\"}"));
    }

    @Test
    public void commonLogCallsOnErrorOnAServerErrorAndARefusedConnection() throws Exception {
        enqueue(new MockResponse().setResponseCode(500));
        Result serverError = new Result();
        PerfSDK.instance().reportCommonLog(new CommonLogData(), serverError);
        assertTrue(serverError.done.await(5, TimeUnit.SECONDS));
        // On a non-success status, onError's exception message is the status code as text.
        assertEquals("500", serverError.error.getMessage());

        // Binding port 0 picks a free port, and closing it leaves nothing listening there, so the
        // proxy connection fails with ConnectException. No response is queued because the server
        // is never reached.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        Result refused = new Result();
        PerfSDK.instance().reportCommonLog(new CommonLogData(), refused);
        assertTrue(refused.done.await(10, TimeUnit.SECONDS));
        assertTrue(String.valueOf(refused.error), refused.error instanceof java.net.ConnectException);
    }

    /** The server's answer to the proxy's CONNECT, then response. */
    private void enqueue(MockResponse response) {
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(response);
    }

    /** The POST that came through the tunnel to the log server's HTTPS port. */
    private RecordedRequest takePost() throws Exception {
        RecordedRequest connect = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(connect);
        // The CONNECT shows the SDK's log URL targets log.perf.example on the default HTTPS port.
        assertEquals("CONNECT log.perf.example:443 HTTP/1.1", connect.getRequestLine());
        // This second request is the one sent inside the tunnel, as the server reads it after TLS.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        return request;
    }

    private static InfoItem infoItem(String uri, String rc) {
        InfoItem item = new InfoItem();
        item.targetIp = "10.0.0.1";
        item.scode = 7;
        item.uri = uri;
        item.rc = rc;
        return item;
    }

    private static String gunzip(RecordedRequest request) throws Exception {
        InputStream in = new GZIPInputStream(request.getBody().inputStream());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads 1024-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * done counts down once, in whichever callback fires. success and error are written on the
     * reporting thread and read after await returns.
     */
    private static class Result implements LogReporter.Callback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;
        volatile Exception error;

        @Override
        public void onSuccess() {
            success = true;
            done.countDown();
        }

        @Override
        public void onError(Exception e) {
            error = e;
            done.countDown();
        }
    }
}
