package com.yy.mobile.perf.executor;

/**
 * The task executor of the SDK, which can also create queue executors.
 */
public interface IYYTaskExecutor extends ITaskExecutor {

    /**
     * Creates an executor that runs its tasks one at a time, in submission order.
     */
    IQueueTaskExecutor createAQueueExcuter();
}
