package co.mellevel.lib.stat.executor;

/**
 * A second executor, apart from TaskExecutor, for network work.
 */
public class NetworkTaskExecutor extends TaskExecutor {
    private static NetworkTaskExecutor instance;

    private NetworkTaskExecutor() {
        super(3);
    }

    public static synchronized NetworkTaskExecutor getInstance() {
        if (instance == null) {
            instance = new NetworkTaskExecutor();
        }
        return instance;
    }
}
