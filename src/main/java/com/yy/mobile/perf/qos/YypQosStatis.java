/*
 * Pairs the start and end of a YYP request by a context string, keeping the PerfSDK start id in
 * reqMap until yypEnd or a cleanup task removes it.
 */
package com.yy.mobile.perf.qos;

import com.yy.mobile.perf.PerfSDK;
import com.yy.mobile.perf.executor.PerfTaskExecutor;

import java.util.HashMap;
import java.util.Map;

public class YypQosStatis {

    /**
     * 1 * 60 * 1000 = 60000 ms, passed to the executor as the delay before the entry is dropped.
     */
    private static final int DEFAULT_CLEAN = 1 * 60 * 1000; // 1 min

    private Map<String, Integer> reqMap = new HashMap<String, Integer>();

    void yypStart(int scode, String uri, String reqContext) {
        int id = PerfSDK.instance().start(scode, uri);

        // Reusing a reqContext replaces the earlier id, and the earlier cleanup task can then
        // remove the newer entry.
        reqMap.put(reqContext, id);

        PerfTaskExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                reqMap.remove(reqContext);
            }
        }, DEFAULT_CLEAN);
    }

    void yypEnd(int scode, String reqContext, String rc) {

        // Nothing is reported when the context is unknown or already removed, for example when an
        // end arrives after 60000 ms.
        Integer id = reqMap.remove(reqContext);
        if (id != null) {
            PerfSDK.instance().end(scode, id, rc);
        }
    }
}
