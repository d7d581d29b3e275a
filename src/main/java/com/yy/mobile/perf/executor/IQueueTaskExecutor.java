package com.yy.mobile.perf.executor;

/**
 * The executor with a queue.
 */
public interface IQueueTaskExecutor extends ITaskExecutor {
}
