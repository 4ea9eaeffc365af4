package co.mellevel.lib.ad.base;

/**
 * An AdEventListener that does nothing by itself; callers override the events they need.
 */
public class SimpleAdListener implements AdEventListener {
}
