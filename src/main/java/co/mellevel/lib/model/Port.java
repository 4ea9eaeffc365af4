package co.mellevel.lib.model;

import java.io.Serializable;

/**
 * One port of a VPN server: number, transport ("tcp"/"udp"), optional plugin name, and the delay
 * measured to it (0 or less while unknown).
 */
public class Port implements Serializable, Comparable<Port> {
    private final static long serialVersionUID = 3186127302553380418L;

    public int port;
    public String proto = "tcp";
    public String plugin;
    public int delay = -1;

    public Port() {
    }

    public Port(int port, String proto) {
        this.port = port;
        this.proto = proto;
    }

    // Measured ports first, the fastest first; unmeasured ones keep their order at the end
    @Override
    public int compareTo(Port another) {
        if (delay > 0 && another.delay > 0) {
            return Integer.compare(delay, another.delay);
        }
        return delay > 0 ? -1 : (another.delay > 0 ? 1 : 0);
    }

    @Override
    public String toString() {
        return proto + ":" + port;
    }
}
