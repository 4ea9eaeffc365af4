/*
 * Supplies a primary and a backup URL for callers to choose between.
 */
package co.mellevel.lib.vip.api;

public interface UrlSource {

    String primaryUrl();

    String backupUrl();

}
