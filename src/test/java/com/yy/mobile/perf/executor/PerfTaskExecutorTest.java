/*
 * Checks PerfTaskExecutor with Robolectric's main looper serving as the clock for delays. A
 * delayed task runs off the main thread once its delay is reached, and its callback runs on the
 * main thread; a removed task never runs. A queue executor runs its tasks one at a time in
 * submission order. When the pool is full, a waiting high-priority task is taken first. Idle
 * runnables run on the main thread. Background threads are real, so the tests poll with short
 * sleeps, bounded to about five seconds, instead of waiting on one event.
 */
package com.yy.mobile.perf.executor;

import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfTaskExecutorTest {

    private final PerfTaskExecutor executor = (PerfTaskExecutor) PerfTaskExecutor.instance();

    @Test
    public void executeRunsTheTaskAfterItsDelayAndItsCallbackOnTheMainThread() throws Exception {
        final List<String> ran = new CopyOnWriteArrayList<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ran.add("task on main: " + executor.isMainThread());
            }
        }, new Runnable() {
            @Override
            public void run() {
                ran.add("callback on main: " + executor.isMainThread());
            }
        }, 1000);

        // 999 ms of looper time is one short of the delay. The real 200 ms sleep gives a
        // background thread time to run the task early if it would, so an empty list shows the
        // delay is counted on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        Thread.sleep(200);
        assertTrue(ran.isEmpty());
        // The last millisecond reaches the delay. The loop then idles the looper between sleeps so
        // the callback, which is posted to it, can run after the task finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        for (int i = 0; i < 100 && ran.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("task on main: false", "callback on main: true"), ran);
    }

    @Test
    public void removeTaskBeforeItsDelayEndsKeepsItFromRunning() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        };
        executor.execute(task, 1000);
        executor.removeTask(task);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time go well past the 1000 ms delay, and 300 ms of real waiting
        // covers a background thread that might still run it.
        assertFalse(ran.await(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aQueueRunsItsTasksOneAtATimeInOrderPastOneThatThrows() throws Exception {
        IQueueTaskExecutor queue = executor.createAQueueExcuter();
        final List<Integer> order = new CopyOnWriteArrayList<>();
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger mostAtOnce = new AtomicInteger();
        // Only task 0 is delayed, by 100 ms, while tasks 1 to 4 are ready at once. A result of
        // 0,1,2,3,4 therefore shows the queue keeps submission order rather than readiness order.
        for (int i = 0; i < 5; i++) {
            final int index = i;
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    // Keeps the highest count of tasks seen running together; if tasks never
                    // overlap, this stays at 1.
                    mostAtOnce.set(Math.max(mostAtOnce.get(), running.incrementAndGet()));
                    sleep(20);
                    order.add(index);
                    running.decrementAndGet();
                    // Task 2 throws after recording itself, so seeing 3 and 4 afterwards shows the
                    // queue goes on past a failure.
                    if (index == 2) {
                        throw new IllegalStateException("task 2 fails");
                    }
                }
            }, i == 0 ? 100 : 0);
        }

        // Moves the looper past task 0's 100 ms delay so the queue can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        awaitSize(order, 5);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), order);
        assertEquals(1, mostAtOnce.get());
    }

    @Test
    public void aTaskRunsAtItsThreadPriorityAndTheMoreUrgentOfTwoWaitingGoesFirst() throws Exception {
        // the pool's 8 threads busy: one freed first, then the other 7
        final CountDownLatch started = new CountDownLatch(8);
        final CountDownLatch freeOne = new CountDownLatch(1);
        final CountDownLatch freeAll = new CountDownLatch(1);
        for (int i = 0; i < 8; i++) {
            // Task 0 blocks on freeOne and tasks 1 to 7 on freeAll, so threads can be released in
            // two steps.
            final CountDownLatch free = i == 0 ? freeOne : freeAll;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    started.countDown();
                    try {
                        free.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }, 0);
        }
        // All eight must be running before the two priority tasks are submitted, so both of those
        // have to wait.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        final List<Integer> priorities = new CopyOnWriteArrayList<>();
        for (int priority : new int[]{PerfTaskExecutor.THREAD_PRIORITY_LOW, PerfTaskExecutor.THREAD_PRIORITY_HIGH}) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    priorities.add(Process.getThreadPriority(Process.myTid()));
                }
            }, 0, priority);
        }

        // Exactly one thread becomes free. It should take HIGH, although LOW was submitted first,
        // and each task records the priority of the thread running it.
        freeOne.countDown();
        awaitSize(priorities, 1);
        freeAll.countDown();
        awaitSize(priorities, 2);
        assertEquals(Arrays.asList(PerfTaskExecutor.THREAD_PRIORITY_HIGH, PerfTaskExecutor.THREAD_PRIORITY_LOW), priorities);
    }

    @Test
    public void aQueueKeepsATaskThatExecutesItselfAgainAndGoesOnWhenItsWaitingHeadIsRemoved() throws Exception {
        final IQueueTaskExecutor queue = executor.createAQueueExcuter();
        final List<String> ran = new CopyOnWriteArrayList<>();
        queue.execute(new Runnable() {
            @Override
            public void run() {
                ran.add("again");
                // The task re-submits itself while the list holds fewer than 3 entries: it
                // re-submits at sizes 1 and 2 and stops at size 3, giving three "again" entries.
                if (ran.size() < 3) {
                    queue.execute(this, 0);
                }
            }
        }, 0);
        awaitSize(ran, 3);

        Runnable waiting = new Runnable() {
            @Override
            public void run() {
                ran.add("removed");
            }
        };
        // waiting heads the queue with a 1000 ms delay, and "next", ready at once, sits behind it.
        queue.execute(waiting, 1000);
        queue.execute(new Runnable() {
            @Override
            public void run() {
                ran.add("next");
            }
        }, 0);
        // Removing the delayed head lets "next" run with no looper time passing.
        queue.removeTask(waiting);
        awaitSize(ran, 4);
        // Two seconds of looper time plus a real sleep would let "removed" run if it had stayed
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);

        assertEquals(Arrays.asList("again", "again", "again", "next"), ran);
    }

    @Test
    public void anIdleRunnableRunsOnTheMainThreadUnlessRemoved() {
        // A plain ArrayList is enough, because under Robolectric the main looper runs on the test
        // thread.
        final List<String> ran = new ArrayList<>();
        Runnable removed = new Runnable() {
            @Override
            public void run() {
                ran.add("removed");
            }
        };
        executor.postIdleRunnableToMainThread(new Runnable() {
            @Override
            public void run() {
                ran.add("idle on main: " + executor.isMainThread());
            }
        });
        executor.postIdleRunnableToMainThread(removed);
        // removed is taken off before the looper is idled, so it must never run.
        executor.removeRunnableFromMainThread(removed);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Arrays.asList("idle on main: true"), ran);
    }

    private static void awaitSize(List<?> list, int size) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart, for about 5 s. It returns quietly on timeout and
        // leaves the failure to the next assertion.
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Wraps InterruptedException so that Runnable.run, which can't throw checked exceptions, can
     * sleep.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
