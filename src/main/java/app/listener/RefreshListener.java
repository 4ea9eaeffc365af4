/*
 * Callback interface with a single no-argument, no-result method, onRefresh.
 */
package app.listener;

public interface RefreshListener {
    void onRefresh();
}
