package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the given looper; the name tells the handlers apart when reading code.
 */
public class HandlEx extends Handler {

    /**
     * name is neither stored nor passed on; only the looper is used.
     */
    public HandlEx(String name, Looper looper) {
        super(looper);
    }
}
