/*
 * Single entry point that routes QoS events to one helper per category (HTTP, IM, signal and YYP);
 * each helper is created on first use and then reused. HTTP and YYP work in start/end pairs:
 * httpStart returns an id that the caller hands back to httpEnd, while YYP pairs its calls by a
 * request context string. IM and signal report one finished measurement per call.
 */
package com.yy.mobile.perf.qos;

/**
 * This class is used for report QOS metrics to server.
 */
public class QosReporter {

    /**
     * volatile so that the double-checked locking in instance() publishes a fully constructed
     * object to other threads.
     */
    private volatile static QosReporter instance;

    private HttpQosStatis httpQosStatis;
    private ImQosStatis imQosStatis;
    private SignalQosStatis signalQosStatis;
    private YypQosStatis yypQosStatis;

    public static QosReporter instance() {
        if (instance == null) {
            synchronized (QosReporter.class) {
                if (instance == null) {
                    instance = new QosReporter();
                }
            }
        }
        return instance;
    }

    /**
     * The returned id must be passed to httpEnd, with the same scode, to close the measurement.
     */
    public int httpStart(int scode, String uri) {
        if (httpQosStatis == null) {
            httpQosStatis = new HttpQosStatis();
        }
        return httpQosStatis.httpStart(scode, uri);
    }

    public void httpEnd(int scode, int id, String rc) {
        if (httpQosStatis == null) {
            httpQosStatis = new HttpQosStatis();
        }
        httpQosStatis.httpEnd(scode, id, rc);
    }

    public void reportImQos(int scode, String uri, long timecost,  String rc) {
        if (imQosStatis == null) {
            imQosStatis = new ImQosStatis();
        }
        imQosStatis.reportImMetrics(scode, uri, timecost, rc);
    }

    public void reportSignalQos(int scode, String uri, long timecost,  String rc) {
        if (signalQosStatis == null) {
            signalQosStatis = new SignalQosStatis();
        }
        signalQosStatis.reportSignalMetrics(scode, uri, timecost, rc);
    }

    /**
     * Reusing one YypQosStatis matters because it holds the map from reqContext to start id;
     * yypEnd only finds a start that was made through the same instance.
     */
    public void yypStart(int scode, String uri, String reqContext) {
        if (yypQosStatis == null) {
            yypQosStatis = new YypQosStatis();
        }
        yypQosStatis.yypStart(scode, uri, reqContext);
    }

    public void yypEnd(int scode, String reqContext, String rc) {
        if (yypQosStatis == null) {
            yypQosStatis = new YypQosStatis();
        }
        yypQosStatis.yypEnd(scode, reqContext, rc);
    }
}
