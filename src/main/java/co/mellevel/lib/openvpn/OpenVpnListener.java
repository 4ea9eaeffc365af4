package co.mellevel.lib.openvpn;

/**
 * Session state of a VPN client. protocol is "ov" or "ipsec"; status 0 disconnected, 4
 * connecting, 5/6 auth, 7 get config, 8 connected, 9 reconnecting, 10 wait.
 */
public interface OpenVpnListener {

    void onStatusChanged(String protocol, int status);

    void onErrorReceived(String protocol, int status, String errMsg);
}
