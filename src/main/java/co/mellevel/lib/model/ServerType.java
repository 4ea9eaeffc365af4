package co.mellevel.lib.model;

/**
 * The server groups of the list. type is the text used in server area keys
 * ("flag:area:type", see VpnAppUtils.serverKey) and in the server list the API sends.
 */
public enum ServerType {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String type;

    ServerType(String type) {
        this.type = type;
    }

    /**
     * FREE for an unknown or missing type text.
     */
    public static ServerType fromType(String type) {
        for (ServerType value : values()) {
            if (value.type.equalsIgnoreCase(type)) {
                return value;
            }
        }
        return FREE;
    }
}
