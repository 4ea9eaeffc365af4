/*
 * Contract for an ad-loading strategy: a type name, a per-key block check, a reset and a
 * prioritised load attempt.
 */
package co.mellevel.lib.ad.callback;

import co.mellevel.lib.ad.base.AdBase;

public interface AdStrategy {
    String getType();

    boolean isBlockedFor(String key);

    void reset();

    boolean attemptLoad(AdBase ad, int priority);
}
