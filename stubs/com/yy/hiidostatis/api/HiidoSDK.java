/*
 * Stand-in for the analytics SDK (HiidoSDK), which can't be had here. It sends nothing: each report
 * is written as one line to android.util.Log under the tag "HiidoSDK", where tests and the example
 * read it. It is compiled in for the build only and left out of the library jar.
 */
package com.yy.hiidostatis.api;

import android.util.Log;

import java.util.Map;

public class HiidoSDK {

    private static final String TAG = "HiidoSDK";
    private static final HiidoSDK sInstance = new HiidoSDK();

    public static HiidoSDK instance() {
        return sInstance;
    }

    public void reportReturnCode(int scode, String uri, long timeConsumption, String code) {
        Log.i(TAG, "reportReturnCode scode=" + scode + " uri=" + uri + " timeConsumption=" + timeConsumption
                + " code=" + code);
    }

    public void reportSrcData(int scode, String uri, String countName, long count, Map<String, Long> extra) {
        Log.i(TAG, "reportSrcData scode=" + scode + " uri=" + uri + " countName=" + countName + " count=" + count
                + " extra=" + extra);
    }
}
