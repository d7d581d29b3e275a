package com.yy.mobile.perf.qos;

import com.yy.mobile.perf.PerfSDK;

/**
 * This class is used for HTTP QOS.
 */
public class HttpQosStatis {

    /**
     * The returned id must be passed back to httpEnd to close this measurement.
     */
    int httpStart(int scode, String uri) {
        return PerfSDK.instance().start(scode, uri);
    }

    void httpEnd(int scode, int id, String rc) {
        PerfSDK.instance().end(scode, id, rc);
    }

    /**
     * Strips the query part from the given url.
     */
    private static String getStripedUri(String url) {
        // "a/b?x=1" gives "a/b". A url that has no "?", or that starts with one, is returned
        // unchanged.
        int index = url.indexOf("?");
        if (index > 0) {
            return url.substring(0, index);
        }
        return url;
    }

}
