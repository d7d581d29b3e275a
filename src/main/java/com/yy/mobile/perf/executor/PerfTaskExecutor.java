/*
 * Runs Runnables on a static pool of 8 worker threads, either at once or after a delay timed on
 * the main-thread Handler, and can post an optional callback to the main thread once the task
 * returns. instance() lazily creates one shared executor, and setTaskExecutor can replace it. Two
 * maps keyed by the caller's Runnable track where each pending task waits, so removeTask can
 * cancel it. Pool wrappers are recycled through a static free list of at most 100. The executor
 * also builds serial queues that feed one task at a time back through instance(), and runs
 * main-thread work when the main queue goes idle.
 */
package com.yy.mobile.perf.executor;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;

import com.yy.mobile.perf.collect.Utils;
import com.yy.mobile.perf.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A default task executor backed by a shared thread pool.
 */
public class PerfTaskExecutor implements IYYTaskExecutor {

    /**
     * These are thread nice levels passed to Process.setThreadPriority, where a lower number is
     * more urgent; execute keeps requests between 0 and 14.
     */
    public static final int THREAD_PRIORITY_LOW = 14;
    public static final int THREAD_PRIORITY_BACKGROUND = 10;
    public static final int THREAD_WORK_PRIORITY = 5;
    public static final int THREAD_PRIORITY_NORMAL = 5;
    public static final int THREAD_PRIORITY_HIGH = 0;

    /**
     * volatile so that a thread passing the unlocked check in instance() sees a fully built
     * executor.
     */
    private static volatile IYYTaskExecutor sInst;

    private PerfTaskExecutor() {
        Log.d("", "");
    }

    /**
     * Get the instance.
     *
     * @return instance The instance for a PerfTaskExecutor
     */
    public static IYYTaskExecutor instance() {
        // The unlocked check skips the lock once the executor is set; the check inside the lock
        // stops two racing threads from each creating one.
        if (sInst == null) {
            synchronized (PerfTaskExecutor.class) {
                if (sInst == null) {
                    sInst = new PerfTaskExecutor();
                }
            }
        }
        return sInst;
    }

    /**
     * The pool is static, so destroying the replaced executor shuts down the pool that every
     * PerfTaskExecutor uses.
     */
    public static void setTaskExecutor(IYYTaskExecutor taskExecutor) {
        if (sInst != null) {
            synchronized (PerfTaskExecutor.class) {
                if (sInst instanceof PerfTaskExecutor) {
                    ((PerfTaskExecutor) sInst).destroy();
                }
            }
        }
        sInst = taskExecutor;
    }

    private static final int sThreadPoolSize = 8;

    /**
     * Shared by all instances; queued wrappers are ordered through ExecutorRunnable.compareTo, so
     * a smaller priority number is taken first.
     */
    private static FifoPriorityThreadPoolExecutor sThreadPool = new FifoPriorityThreadPoolExecutor(sThreadPoolSize, FifoPriorityThreadPoolExecutor.UncaughtThrowableStrategy.LOG);

    /**
     * Maps the caller's task to its delay wrapper while that wrapper is posted on the main
     * Handler, so removeTask can cancel it before it fires.
     */
    private final HashMap<Runnable, Runnable> mDelayExecutorRunnableCache = new HashMap<Runnable, Runnable>();
    /**
     * Maps the caller's task to its pool wrapper from submission until a worker starts it, so
     * removeTask can pull it from the pool's queue.
     */
    private final HashMap<Runnable, Runnable> mExecutorRunnableCache = new HashMap<Runnable, Runnable>();

    public void execute(Runnable task) {
        execute(task, 0);
    }

    @Override
    public void execute(Runnable task, long delay) {
        execute(task, null, delay, THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public void execute(Runnable task, long delay, int thePriority) {
        execute(task, null, delay, thePriority);
    }

    @Override
    public void execute(Runnable task, Runnable callbackInMainThread, long delay) {
        execute(task, callbackInMainThread, delay, THREAD_PRIORITY_BACKGROUND);
    }

    @Override
    public void execute(Runnable task, Runnable callbackInMainThread, long delay, int thePriority) {
        // A null task is ignored, and a negative delay is treated as zero, which runs the task at
        // once.
        if (task == null) {
            return;
        }
        if (delay < 0) {
            delay = 0;
        }

        //also tolerant for non thread priority
        if (thePriority < 0) {
            // For example, 3 stays 3, -1 becomes 10 and 20 becomes 14.
            thePriority = THREAD_PRIORITY_BACKGROUND;
        } else if (thePriority > THREAD_PRIORITY_LOW) {
            thePriority = THREAD_PRIORITY_LOW;
        }

        // Reuses a pooled runnable when one is free. Pooled instances are earlier copies of the
        // class below, and their run reads the inherited fields, which shadow the task parameter,
        // so setting the fields below is enough.
        ExecutorRunnable theExecutorRunnable = ExecutorRunnable.obtain();
        // The free list was empty, so a new wrapper is built; its run body serves every later
        // reuse of this object.
        if (theExecutorRunnable == null) {
            theExecutorRunnable = new ExecutorRunnable() {
                @Override
                public void run() {
                    try {
                        // Pool threads are reused, so the priority is set only for this task and
                        // put back to background in finally.
                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            // setThreadPriority changes the calling thread, which here is the pool
                            // worker running this task.
                            Process.setThreadPriority(priority);
                        }
                        synchronized (mExecutorRunnableCache) {
                            // Dropped before the task runs, so a later removeTask no longer
                            // reaches the pool for this run.
                            mExecutorRunnableCache.remove(task);
                        }
                        task.run();
                        if (null != callBack) {
                            // The callback is posted only when the task returns normally; a
                            // throwing task skips it.
                            getMainThreadHandler().post(callBack);
                        }
                    } catch (final Throwable t) {
                        synchronized (mExecutorRunnableCache) {
                            mExecutorRunnableCache.remove(task);
                        }
                        Log.e("PerfTaskExecutor execute error one:", t, "");
                        // In debuggable builds the failure is rethrown on the main thread so that
                        // it crashes there; otherwise it is only logged.
                        if (Utils.isApkDebugable()) {
                            getMainThreadHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    throw new RuntimeException(getStackTraceString(t), t);
                                }
                            });
                        }
                    } finally {

                        if (priority != THREAD_PRIORITY_BACKGROUND) {
                            // Reset the thread's priority to background
                            try {
                                Process.setThreadPriority(THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable e) {
                            }
                        }
                        // Runs after success or failure alike, clearing the fields and returning
                        // this wrapper to the free list.
                        recycle();
                    }
                }
            };
        }
        final ExecutorRunnable executorRunnable = theExecutorRunnable;
        executorRunnable.task = task;
        executorRunnable.callBack = callbackInMainThread;
        executorRunnable.priority = thePriority;
        // On the delayed path the main Handler holds a small runnable until the delay ends, and
        // only then is the wrapper submitted to the pool, from the main thread.
        if (delay > 0) {
            Runnable delayExecutorRunnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (mDelayExecutorRunnableCache) {
                        // Removed before submission, so from here on removeTask finds the task
                        // through mExecutorRunnableCache instead.
                        mDelayExecutorRunnableCache.remove(task);
                    }
                    execute(executorRunnable);
                }
            };
            synchronized (mDelayExecutorRunnableCache) {
                mDelayExecutorRunnableCache.put(task, delayExecutorRunnable);
            }
            postToMainThread(delayExecutorRunnable, delay);
        } else {
            execute(executorRunnable);
        }
    }

    /**
     * If the pool is shut down, the task is dropped without being registered or run.
     */
    private void execute(final ExecutorRunnable task) {
        if (task == null || task.task == null) {
            return;
        }
        try {
            if (!sThreadPool.isShutdown()) {
                synchronized (mExecutorRunnableCache) {
                    // Registered before submission; in the reverse order a fast worker could
                    // remove the entry before it was put, leaving a stale one behind.
                    mExecutorRunnableCache.put(task.task, task);
                }
                sThreadPool.execute(task);
            }
        } catch (final Throwable t) {
            if (Utils.isApkDebugable()) {
                getMainThreadHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(getStackTraceString(t), t);
                    }
                });
            }
            Log.e("PerfTaskExecutor execute error two:", t, "");
        }
    }

    @Override
    public void removeTask(Runnable task) {
        if (task == null) {
            return;
        }
        Runnable delayExecutorRunnable;
        synchronized (mDelayExecutorRunnableCache) {
            delayExecutorRunnable = mDelayExecutorRunnableCache.remove(task);
        }
        if (delayExecutorRunnable != null) {
            getMainThreadHandler().removeCallbacks(delayExecutorRunnable);
        }
        Runnable executorRunnable = null;
        synchronized (mExecutorRunnableCache) {
            executorRunnable = mExecutorRunnableCache.remove(task);
        }
        removeRunnableFromMainThread(task);
        try {
            if (executorRunnable != null && sThreadPool != null) {
                // A wrapper that a worker has already taken is not in the queue, and any error
                // raised here is ignored.
                sThreadPool.remove(executorRunnable);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A Runnable that carries one argument through setArg and getArg.
     */
    public static abstract class RunnableEx implements Runnable {

        private Object mArg;

        public void setArg(Object arg) {
            mArg = arg;
        }

        public Object getArg() {
            return mArg;
        }
    }

    /**
     * The object the pool receives: it holds the caller's task, main-thread callback and priority,
     * and exposes the priority for ordering.
     */
    private static abstract class ExecutorRunnable implements Runnable, Prioritized, Comparable<Prioritized> {

        Runnable task;
        Runnable callBack;
        int priority;

        @Override
        public int getPriority() {
            return priority;
        }

        @Override
        public int hashCode() {
            return priority;
        }

        @Override
        public int compareTo(Prioritized other) {
            // Returns this minus other: this at 10 against another at 0 gives 10, so the more
            // urgent, smaller number leaves the pool's queue first.
            return priority - other.getPriority();
        }

        /**
         * Link to the next wrapper in the static free list.
         */
        private ExecutorRunnable mNext;

        /**
         * Clearing the references keeps a pooled wrapper from holding the caller's task and
         * callback reachable.
         */
        private void reset() {
            task = null;
            callBack = null;
            priority = THREAD_PRIORITY_BACKGROUND;
        }

        /**
         * The free list is a stack linked through mNext and guarded by sPoolSync; once it holds
         * 100 wrappers, recycled ones are not kept.
         */
        private static int sPoolSize = 0;
        private static final int MAX_POOL_SIZE = 100;
        private static final Object sPoolSync = new Object();
        private static ExecutorRunnable sPool;

        /**
         * Pops the head of the list, or returns null when it is empty so that the caller builds a
         * new wrapper.
         */
        public static ExecutorRunnable obtain() {
            synchronized (sPoolSync) {
                if (sPool != null) {
                    ExecutorRunnable m = sPool;
                    sPool = m.mNext;
                    m.mNext = null;
                    sPoolSize--;
                    return m;
                }
            }
            return null;
        }

        void recycle() {
            reset();
            synchronized (sPoolSync) {
                if (sPoolSize < MAX_POOL_SIZE) {
                    mNext = sPool;
                    sPool = this;
                    sPoolSize++;
                }
            }
        }
    }

    /**
     * Keeps the delay so the queue can apply it when this task reaches the head.
     */
    private static abstract class QueueExecutorRunnable extends ExecutorRunnable {
        long delayMills;
    }

    /**
     * Runs its tasks one at a time in the order added, each through instance() with its own delay
     * and priority. A delay counts from when the task reaches the head, not from when it was
     * added.
     */
    private static class QueueRunnableExcuter implements IQueueTaskExecutor {

        /**
         * Holds the order; mQueueExecutorRunnables gives the current wrapper for each task.
         */
        private ArrayList<Runnable> mTasks = new ArrayList<Runnable>();

        private HashMap<Runnable, QueueExecutorRunnable> mQueueExecutorRunnables = new HashMap<Runnable, QueueExecutorRunnable>();

        /**
         * True from when the head is handed on until it finishes or is cancelled while waiting, so
         * no second task starts.
         */
        private boolean mRunning = false;

        /**
         * The head's wrapper from when executeNext hands it on until it starts running.
         */
        private QueueExecutorRunnable mWaiting;

        /**
         * Returns while a task is active; otherwise marks the head as waiting and hands its
         * wrapper to the shared executor.
         */
        private void executeNext() {
            QueueExecutorRunnable runnableToRun = null;
            synchronized (this) {
                if (mRunning) {
                    return;
                }
                // Start the head of the queue if there is one
                if (!mRunning && mTasks.size() > 0) {
                    runnableToRun = mQueueExecutorRunnables.get(mTasks.get(0));
                    mWaiting = runnableToRun;
                    mRunning = true;
                }
            }
            if (runnableToRun != null) {
                // Called outside the lock so the queue is not held while the shared executor posts
                // or submits the wrapper, which it wraps again in its own ExecutorRunnable.
                instance().execute(runnableToRun, null, runnableToRun.delayMills, runnableToRun.priority);
            }
        }

        @Override
        public void execute(Runnable task, long delayMills) {
            execute(task, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, long delayMills, int thePriority) {
            execute(task, null, delayMills, thePriority);
        }

        @Override
        public void execute(Runnable task, Runnable callBack, long delayMills) {
            execute(task, callBack, delayMills, THREAD_PRIORITY_BACKGROUND);
        }

        @Override
        public void execute(Runnable task, Runnable callBack, final long delayMills, final int priority) {
            if (task == null) {
                return;
            }
            // A new wrapper on every call, not one from the free list, because the queue keeps it
            // in its map until the task finishes.
            QueueExecutorRunnable executorRunnable = new QueueExecutorRunnable() {
                @Override
                public void run() {
                    synchronized (QueueRunnableExcuter.this) {
                        // removeTask took this entry out while it waited, and moved the queue on.
                        if (mWaiting != this) {
                            return;
                        }
                        mWaiting = null;
                    }
                    // The entry is removed only after the task returns or throws, unless the task
                    // executed itself again on this queue, whose new entry stays; either way the
                    // queue goes on to its next task.
                    try {
                        this.task.run();
                        if (this.callBack != null) {
                            getMainThreadHandler().post(this.callBack);
                        }
                    } finally {
                        synchronized (QueueRunnableExcuter.this) {
                            if (mQueueExecutorRunnables.get(this.task) == this) {
                                mTasks.remove(this.task);
                                mQueueExecutorRunnables.remove(this.task);
                            }
                        }
                        mRunning = false;
                        // This chains the queue: with A and B added, A runs, and its finally
                        // starts B.
                        executeNext();
                    }
                }
            };
            executorRunnable.task = task;
            executorRunnable.callBack = callBack;
            executorRunnable.delayMills = delayMills;
            executorRunnable.priority = priority;
            synchronized (this) {
                // Remove, then add: adding A again to a queue of A and B gives B and A, and A's
                // wrapper is replaced.
                mTasks.remove(task);
                mTasks.add(task);
                mQueueExecutorRunnables.put(task, executorRunnable);
            }
            // Starts the new task at once when the queue is idle.
            executeNext();
        }

        @Override
        public void removeTask(Runnable task) {
            if (task == null) {
                return;
            }
            ExecutorRunnable executorRunnable = null;
            synchronized (this) {
                mTasks.remove(task);
                executorRunnable = mQueueExecutorRunnables.remove(task);
                // If the removed task was the head waiting for its delay, its slot is freed here.
                if (executorRunnable != null && executorRunnable == mWaiting) {
                    // The head was waiting its delay: once cancelled, the queue goes on without it.
                    mWaiting = null;
                    mRunning = false;
                }
            }
            if (executorRunnable != null) {
                // The shared executor got this wrapper as its task, so the wrapper is the key that
                // cancels it there.
                PerfTaskExecutor.instance().removeTask(executorRunnable);
            }
            executeNext();
        }
    }

    @Override
    public IQueueTaskExecutor createAQueueExcuter() {
        return new QueueRunnableExcuter();
    }

    /**
     * Maps each runnable to its idle handler so removeRunnableFromMainThread can stop it.
     */
    private static final HashMap<Runnable, CustomIdleHandler> sMainThreadIdleRunnableCache = new HashMap<Runnable, CustomIdleHandler>();

    private static volatile HandlEx sMainThreadHandler;

    /**
     * Bound to the main looper, so every post runs on the main thread whichever thread calls.
     */
    private static HandlEx getMainThreadHandler() {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new HandlEx("MainThreadHandler + 8", Looper.getMainLooper());
        }
        return sMainThreadHandler;
    }

    public void postToMainThread(Runnable task, long delay) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().postDelayed(task, delay);
    }

    /**
     * Runs the runnable once, when the main queue next goes idle or after 10 seconds, whichever
     * comes first.
     */
    public void postIdleRunnableToMainThread(Runnable runnable) {
        CustomIdleHandler idleHandler = new CustomIdleHandler(runnable);
        synchronized (sMainThreadIdleRunnableCache) {
            sMainThreadIdleRunnableCache.put(runnable, idleHandler);
        }
        idleHandler.post();
    }

    public void removeRunnableFromMainThread(Runnable task) {
        if (task == null) {
            return;
        }
        getMainThreadHandler().removeCallbacks(task);
        CustomIdleHandler idleHandler = null;
        synchronized (sMainThreadIdleRunnableCache) {
            idleHandler = sMainThreadIdleRunnableCache.remove(task);
        }
        if (idleHandler != null) {
            idleHandler.stop();
        }
    }

    private static Thread sMainThread = null;

    /**
     * Caches the main looper's thread on first use and compares the current thread by identity.
     */
    public boolean isMainThread() {
        Thread current = Thread.currentThread();
        if (sMainThread == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                sMainThread = looper.getThread();
            }
        }
        return sMainThread == current;
    }

    private static int sPid = -1;

    public static int getPid() {
        // -1 marks the pid as not yet read.
        if (sPid == -1) {
            sPid = Process.myPid();
        }
        return sPid;
    }

    /**
     * Shuts down the static pool and clears it, which affects every PerfTaskExecutor.
     */
    public synchronized void destroy() {
        if (sThreadPool != null) {
            try {
                sThreadPool.shutdown();
            } catch (Throwable t) {
                Log.e("PerfTaskExecutor", t, "Empty Catch on destroy");
            }
            sThreadPool = null;
        }
    }

    private static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * One-shot runner with two routes, the main queue's idle callback and a 10-second delayed
     * fallback; the route that runs first cancels the other.
     */
    private static class CustomIdleHandler implements MessageQueue.IdleHandler {

        /**
         * The main looper's queue, read from its mQueue field; if this is null, post throws an
         * Error.
         */
        private static final MessageQueue sMainThreadQueue = (MessageQueue) ReflectionHelper.getFieldValue(Looper.getMainLooper(), "mQueue");
        private static final Handler sHandler = new HandlEx("IdleHandler", Looper.getMainLooper());
        private static final long sRunnableDelayTime = 10000;
        private Runnable mRunnable;

        public CustomIdleHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        private final Runnable mPostRunnable = new Runnable() {

            @Override
            public void run() {
                if (sMainThreadQueue != null) {
                    sMainThreadQueue.removeIdleHandler(CustomIdleHandler.this);
                }
                mRunnable.run();
                synchronized (sMainThreadIdleRunnableCache) {
                    sMainThreadIdleRunnableCache.remove(mRunnable);
                }
            }

        };

        public boolean queueIdle() {
            sHandler.removeCallbacks(mPostRunnable);
            mRunnable.run();
            synchronized (sMainThreadIdleRunnableCache) {
                sMainThreadIdleRunnableCache.remove(mRunnable);
            }
            // Returning false unregisters this handler after one call.
            return false;
        }

        public void post() {
            if (sMainThreadQueue != null) {
                // The fallback makes the runnable run even if the main queue does not go idle
                // within 10 seconds.
                sHandler.postDelayed(mPostRunnable, sRunnableDelayTime);
                sMainThreadQueue.addIdleHandler(this);
            } else {
                throw new Error("CustomIdleHandler main thread queue is null!");
            }
        }

        /**
         * Cancels both routes, so a runnable that has not yet run will not run.
         */
        public void stop() {
            if (sMainThreadQueue != null) {
                sMainThreadQueue.removeIdleHandler(this);
                sHandler.removeCallbacks(mPostRunnable);
            }
        }
    }
}
