package co.mellevel.lib.stat.executor;

/**
 * A second executor, apart from TaskExecutor, for network work.
 */
public class TaskExecutor2 extends TaskExecutor {
    private static TaskExecutor2 instance;

    private TaskExecutor2() {
        super(3);
    }

    public static synchronized TaskExecutor2 getInstance() {
        if (instance == null) {
            instance = new TaskExecutor2();
        }
        return instance;
    }
}
