/*
 * Thread pool whose queue is a PriorityBlockingQueue of wrapped tasks: execute tags each Runnable
 * with its priority and a rising sequence number, and queued tasks are taken by priority, then
 * first-in first-out. The shared instance has 2 threads; subclasses pick their own count.
 */
package co.mellevel.lib.stat.executor;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Background executor: queued tasks run highest priority first, then in the order given. A plain
 * Runnable counts as Priority.NORMAL.
 */
public class TaskExecutor {
    private static TaskExecutor instance;
    private final AtomicLong sequence = new AtomicLong();
    private final ThreadPoolExecutor executor;

    protected TaskExecutor(int threads) {
        // Core and max sizes match and the queue is unbounded, so extra work waits in the queue
        // instead of adding threads; idle threads, core ones included, exit after 30 seconds.
        executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor(2);
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(new QueuedTask(task, sequence.getAndIncrement()));
    }

    static final class QueuedTask implements Runnable, Comparable<QueuedTask> {
        final Runnable task;
        final int priority;
        final long order;

        QueuedTask(Runnable task, long order) {
            this.task = task;
            this.priority = task instanceof PrioritizedTask ? ((PrioritizedTask) task).getPriority() : Priority.NORMAL.ordinal();
            this.order = order;
        }

        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(QueuedTask other) {
            if (priority != other.priority) {
                // Negative means this runs first, e.g. HIGH (2) sorts ahead of NORMAL (1); ties
                // fall to the sequence number.
                return priority > other.priority ? -1 : 1;
            }
            return Long.compare(order, other.order);
        }
    }
}
