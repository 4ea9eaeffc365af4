package co.mellevel.lib.stat.executor;

/**
 * Task priorities; a higher ordinal runs first.
 */
public enum Priority {
    LOW, NORMAL, HIGH, IMMEDIATE
}
