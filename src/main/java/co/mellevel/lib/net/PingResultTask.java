/*
 * Sends a ping-result JSON payload, tagged with the current user's ID, to the server at LOW
 * priority and logs the response at debug level.
 */
package co.mellevel.lib.net;

import android.content.Context;

import co.mellevel.lib.storage.VpnAppUtils;
import co.mellevel.lib.storage.VpnCache;
import co.mellevel.lib.net.api.ServerApi;
import co.mellevel.lib.stat.executor.PrioritizedTask;
import co.mellevel.lib.stat.executor.Priority;
import co.mellevel.lib.stat.util.StatLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PingResultTask implements Runnable, PrioritizedTask {
    private Context context;
    private JSONObject payload;
    private Priority priority = Priority.LOW;

    /**
     * The payload is kept by reference, and run() adds "user_id" to that same object.
     */
    PingResultTask(Context context, JSONObject payload) {
        this.context = context.getApplicationContext();
        this.payload = payload;
    }

    @Override
    public int getPriority() {
        return priority.ordinal();
    }

    @Override
    public void run() {
        try {
            // A missing current user throws here and, like any other failure, is caught below and
            // only logged, so the ping result is dropped.
            payload.put("user_id", VpnCache.currentUser.userId);
            StatLogger.debug("SendPingResultTask", "Send ping result:" + payload);
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", VpnAppUtils.getUserAgent(context));
            String response = ServerApi.sendPingResult(context, headers, payload.toString());
            StatLogger.debug("SendPingResultTask", "Send ping result resp:" + response);
        } catch (Throwable e) {
            StatLogger.debug("SendPingResultTask", "sendPingResult Exception:" + e.getMessage());
        }
    }
}
