/*
 * Supplies an integer priority; ExecutorRunnable compares by it, smaller first.
 */
package com.yy.mobile.perf.executor;

public interface Prioritized {
    int getPriority();
}
