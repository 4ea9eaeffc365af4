package co.mellevel.lib.net;

/**
 * Ban state of the user for a service, as stored in VpnPrefs.
 */
public enum ApiStatus {
    NORMAL,
    WARNING,
    BANNED
}
