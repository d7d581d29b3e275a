package com.yy.mobile.perf.executor;

import com.yy.mobile.perf.log.Log;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed pool of threads over a priority queue of the submitted runnables, which must be
 * Comparable; a runnable still waiting in the queue can be taken out with remove.
 */
public class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {

    private final UncaughtThrowableStrategy mUncaughtThrowableStrategy;

    public FifoPriorityThreadPoolExecutor(int poolSize, UncaughtThrowableStrategy uncaughtThrowableStrategy) {
        // Core size equals max size over an unbounded queue, so the pool stays at poolSize threads
        // and the keep-alive of 0 never applies.
        super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
        mUncaughtThrowableStrategy = uncaughtThrowableStrategy;
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // t is set only for a throwable that escaped run. With submit, the exception stays in the
        // Future and t is null.
        if (t != null) {
            mUncaughtThrowableStrategy.handle(t);
        }
    }

    /**
     * What to do with a throwable that escapes a task.
     */
    public enum UncaughtThrowableStrategy {
        LOG;

        void handle(Throwable t) {
            Log.e("FifoPriorityThreadPoolExecutor", t, "Request threw uncaught throwable");
        }
    }
}
