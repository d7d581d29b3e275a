/*
 * Serializes log models to JSON with Gson and posts them to one of two fixed endpoints on a
 * background task from PerfTaskExecutor. send handles LogData with a plain Gson, while
 * sendCommonLog registers CommonLogData.InfoMapTypeAdapter so that the info map becomes a single
 * string. Both methods build the JSON on the calling thread, then hand a runnable to the executor
 * that calls postByUrlConn and logs the returned status message. postByUrlConn gzips the body,
 * reports the outcome to an optional Callback, and closes the connection and its streams in every
 * path.
 */
package com.yy.mobile.perf.loggable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.yy.mobile.perf.executor.PerfTaskExecutor;
import com.yy.mobile.perf.log.Log;
import com.yy.mobile.perf.loggable.model.CommonLogData;
import com.yy.mobile.perf.loggable.model.LogData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

/**
 * This class is used for report logs to server.
 */
public class LogReporter {

    private static final String TAG = "LogReporter";

    /**
     * Target of send; sendCommonLog posts to the path below on the same host.
     */
    public static final String QOS_ERR_LOG_SERVER_URL = "https://log.perf.example";
    public static final String COMMON_LOG_SERVER_URL = "https://log.perf.example/normal/index.php";

    /**
     * Called by postByUrlConn: onSuccess only on HTTP 200, and onError for any other status or any
     * exception.
     */
    public interface Callback {
        void onSuccess();
        void onError(Exception e);
    }

    public LogReporter() {
    }

    /**
     * The JSON is built immediately, so changes made to logData after this call are not posted. No
     * callback is passed, so the outcome is only logged.
     */
    public void send(final LogData logData) {
        final Gson gson = new Gson();
        final String logJson = gson.toJson(logData);

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = postByUrlConn(QOS_ERR_LOG_SERVER_URL, "data=" + logJson, null);
                    Log.i(TAG, "Log post result:%s", result);
                } catch (IOException e) {
                    Log.e(TAG, e, "Log post error:%s", e.getMessage());
                }
            }
        };

        // A delay of 0 asks the executor to run the post without waiting, off the calling thread.
        PerfTaskExecutor.instance().execute(runnable, 0);
    }

    public void sendCommonLog(final CommonLogData commonLogData, final Callback callback) {
        // The adapter is keyed on the exact InfoMap<String, String> type, which matches the
        // declared type of the infoMap field, so that field is written as "k:v;k:v" rather than as
        // a JSON object.
        final Gson gson = new GsonBuilder().
                        registerTypeAdapter(new TypeToken<CommonLogData.InfoMap<String, String>>() {
                        }.getType(), new CommonLogData.InfoMapTypeAdapter()).
                        create();
        final String logJson = gson.toJson(commonLogData);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    String result = postByUrlConn(COMMON_LOG_SERVER_URL, "data=" + logJson, callback);
                    Log.i(TAG, "CommonLog post result:%s", result);
                } catch (IOException e) {
                    Log.e(TAG, e, "CommonLog post error:%s", e.getMessage());
                }
            }
        };

        PerfTaskExecutor.instance().execute(runnable, 0);
    }


    /**
     * Returns the HTTP reason phrase, such as "OK", rather than the response body. It returns null
     * when the request fails before a response is read. Exceptions raised inside are caught,
     * passed to callback and logged rather than rethrown.
     */
    public static String postByUrlConn(String url, String content, Callback callback) throws IOException {
        HttpURLConnection urlConn = null;
        GZIPOutputStream dos = null;
        InputStream is = null;
        String respMsg = null;
        URL localURL = null;

        try {
            localURL = new URL(url);
            urlConn = (HttpURLConnection)localURL.openConnection();
            // The connect timeout is 30 * 1000 = 30000 ms and the read timeout is 60 * 1000 =
            // 60000 ms.
            urlConn.setConnectTimeout(30 * 1000);
            urlConn.setReadTimeout(60 * 1000);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
            urlConn.setRequestMethod("POST");
            urlConn.setInstanceFollowRedirects(true);
            urlConn.setRequestProperty("Accept-Charset", "text/html;charset=UTF-8");
            urlConn.setRequestProperty("Content-Type", "text/plain");
            // This header tells the server that the body is gzip-compressed, matching the
            // GZIPOutputStream used below.
            urlConn.setRequestProperty("Content-Encoding", "gzip");
            urlConn.connect();
            // POST
            dos = new GZIPOutputStream(new DataOutputStream(urlConn.getOutputStream()));
            // The whole content, including the "data=" prefix added by callers, is encoded as
            // UTF-8 before compression.
            dos.write(content.getBytes("UTF-8"));
            dos.flush();
            // Closing writes the gzip trailer, which must happen before the response is requested
            // or the server receives a truncated stream.
            dos.close();
            // Response
            respMsg = urlConn.getResponseMessage();
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "post url=[%s] is ok", localURL);
                is = urlConn.getInputStream();
                // The body is read to the end into a buffer and then dropped; only the status
                // message is returned.
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                byte[] b = new byte[1024];
                int len = 0;
                while ((len = is.read(b)) != -1) {
                    bao.write(b, 0, len);
                }
                bao.close();

                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    // The error carries the numeric status code as its message, for example "500".
                    callback.onError(new Exception(String.valueOf(urlConn.getResponseCode())));
                }

                Log.w(TAG, "http post [%s] error! status:%d", localURL, urlConn.getResponseCode());
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e);
            }
            Log.e(TAG, "http post [%s] error: %s", localURL, e.getMessage());
        } finally {
            // Cleanup errors are swallowed so that they cannot replace the result or an earlier
            // error.
            try {
                if (urlConn != null) {
                    urlConn.disconnect();
                }
                if (dos != null) {
                    dos.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // nothing
            }
        }

        return respMsg;
    }
}
