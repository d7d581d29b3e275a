/*
 * Logs the scode, URI, time cost and result code of an IM request at debug level, then forwards
 * the same values to HiidoSDK.reportReturnCode.
 */
package com.yy.mobile.perf.qos;

import com.yy.hiidostatis.api.HiidoSDK;
import com.yy.mobile.perf.log.Log;

public class ImQosStatis {

    private static final String TAG = "ImQosStatis";

    void reportImMetrics(int scode, String uri, long timecost,  String rc) {

        Log.d(TAG, "reportImMetrics: scode=%d, uri=%s, timecost=%d, respCode=%s", scode, uri, timecost, rc);

        HiidoSDK.instance().reportReturnCode(scode, uri, timecost, rc);
    }
}
