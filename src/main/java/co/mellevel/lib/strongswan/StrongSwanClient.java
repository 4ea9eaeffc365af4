package co.mellevel.lib.strongswan;

/**
 * The IKEv2 ("ipsec") client ACVpnService drives: a host starts a session with that server,
 * null ends the current one.
 */
public interface StrongSwanClient {

    void setNextServer(String server);
}
