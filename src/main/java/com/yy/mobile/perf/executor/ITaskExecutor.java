package com.yy.mobile.perf.executor;

/**
 * The interface for a task execution.
 */
public interface ITaskExecutor {

    /**
     * Puts the task into the thread queue, and executes it delayed.
     *
     * @param task   The task to be executed.
     * @param delay  Delay execution.
     */
    void execute(Runnable task, long delay);

    /**
     * Puts the task into the thread queue, and executes it delayed.
     *
     * @param task   The task to be executed.
     * @param delay  Delay execution.
     * @param thePriority The thread priority of the task.
     */
    void execute(Runnable task, long delay, int thePriority);

    /**
     * Puts the task and its callback into the thread queue, and execute them delayed.
     *
     * @param task             The task to be executed.
     * @param callbackInMainThread The task's callback which will be executed in the main thread.
     * @param delay            Delay execution.
     */
    void execute(Runnable task, Runnable callbackInMainThread, long delay);

    /**
     * Puts the task and its callback into the thread queue, and execute them delayed.
     *
     * @param task             The task to be executed.
     * @param callbackInMainThread The task's callback which will be executed in the main thread.
     * @param delay            Delay execution.
     * @param thePriority The thread priority of the task.
     */
    void execute(Runnable task, Runnable callbackInMainThread, long delay, int thePriority);

    /**
     * Removes the task from the thread queue.
     *
     * @param task The task to be removed.
     */
    void removeTask(Runnable task);
}
