/*
 * Checks that a one-thread TaskExecutor runs queued work by priority and keeps submission order
 * among equal priorities. The first task blocks on a latch, so the next five queue up behind it.
 * The expected order puts IMMEDIATE first, then both HIGH tasks in the order given, then the plain
 * Runnable with no priority, then LOW.
 */
package co.mellevel.lib.stat.executor;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskExecutorTest {

    private static Runnable task(List<String> order, String name, Priority priority, CountDownLatch done) {
        return new PrioritizedTaskRunnable(() -> {
            order.add(name);
            done.countDown();
        }, priority);
    }

    /**
     * Pairs a Runnable with a Priority so the executor can read the rank through PrioritizedTask;
     * getPriority reports the enum's ordinal.
     */
    private static class PrioritizedTaskRunnable implements Runnable, PrioritizedTask {
        private final Runnable body;
        private final Priority priority;

        PrioritizedTaskRunnable(Runnable body, Priority priority) {
            this.body = body;
            this.priority = priority;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            body.run();
        }
    }

    @Test
    public void queuedTasksRunHighestPriorityFirstThenInOrder() throws Exception {
        TaskExecutor executor = new TaskExecutor(1);
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(5);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        executor.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignore) {
            }
        });
        executor.execute(task(order, "low", Priority.LOW, done));
        executor.execute(task(order, "high1", Priority.HIGH, done));
        executor.execute(() -> {
            order.add("plain");
            done.countDown();
        });
        executor.execute(task(order, "high2", Priority.HIGH, done));
        executor.execute(task(order, "now", Priority.IMMEDIATE, done));
        gate.countDown();
        // The wait has a timeout and its result is not checked, so tasks that never ran show up as
        // a shorter list in the assertion below.
        done.await(10, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("now", "high1", "high2", "plain", "low"), order);
    }
}
