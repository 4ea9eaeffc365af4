package co.mellevel.lib.stat.executor;

/**
 * A task that tells the executor its priority (a Priority ordinal; higher runs first).
 */
public interface PrioritizedTask {
    int getPriority();
}
