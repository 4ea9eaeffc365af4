package co.mellevel.lib.openvpn;

/**
 * The OpenVPN config text of the next connect, written to OpenVpnFiles.getConfigPath by
 * OpenVpnClient.start.
 */
public class OpenVpnConfig {
    public static volatile String config;
}
