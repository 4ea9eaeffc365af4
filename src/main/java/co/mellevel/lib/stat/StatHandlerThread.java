/*
 * Worker thread with a message queue whose single Handler is built on first use by post,
 * postDelayed or removeCallbacks, on this thread's own looper. Call these only after start():
 * getLooper then waits for the looper, but returns null if the thread isn't alive. quit also
 * clears queued work, while quitSafely is inherited unchanged.
 */
package co.mellevel.lib.stat;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Helper class for starting a new message-queue working thread, with a handler already
 * wired up for you.
 */
public class StatHandlerThread extends HandlerThread {
    private volatile Handler handler;

    StatHandlerThread(String name) {
        super(name);
    }

    void post(Runnable r) {
        this.ensureHandler();
        this.handler.post(r);
    }

    void removeCallbacks(Runnable r) {
        this.ensureHandler();
        this.handler.removeCallbacks(r);
    }

    @Override
    public boolean quit() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        return super.quit();
    }

    void postDelayed(Runnable r, long delayMillis) {
        this.ensureHandler();
        this.handler.postDelayed(r, delayMillis);
    }

    private void ensureHandler() {
        if (handler == null) {
            synchronized (this) {
                if (handler == null) {
                    // Double-checked: the volatile field and the lock stop two callers from
                    // building two handlers.
                    handler = new Handler(this.getLooper());
                }
            }
        }
    }
}
