/*
 * Describes one VPN endpoint with its host, country flag, measured delay, load and candidate
 * ports, and ranks endpoints against each other. compareTo puts VIP servers first and then orders
 * by calcScore, which combines delay and load. getSignal maps the same delay to a 0 to 4 level.
 * Ports arrive sorted through setPorts or unsorted through addPort and addPorts, and
 * removeInvalidPorts drops the unmeasured ones.
 */
package co.mellevel.lib.model;

import android.text.TextUtils;

import co.mellevel.lib.storage.VpnAppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class VpnServer implements Comparable<VpnServer>, Serializable {
    private final static long serialVersionUID = -5022069150630789289L;
    public static final int DELAY_PENDING_TO_REMOVE = 10000;

    public static final int SCORE_AVERAGE_RECORD = 4;

    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;

    public String host = "";
    public int port = 0;
    public String country = "";
    public int load = 0;
    public String flag = "us";
    public String area = "";
    public boolean isVipServer;
    public int type = TYPE_SERVER;
    /**
     * -1 marks a delay that has not been measured, which makes calcScore return 0 and getSignal
     * return 0.
     */
    public int delay = -1;
    public int scoreRecord = 6;
    public ServerType serverType = ServerType.FREE;
    public String protocol = "ov";
    private List<Port> totalPorts = new ArrayList<>();
    public RecommendType recommendType = RecommendType.LEVEL_0;

    public VpnServer() {
    }

    public VpnServer(String countryCode) {
        this();
        setCountry(countryCode);
    }

    // Score from delay weighted by load; 0 when the delay is unknown, higher sorts first
    private int calcScore() {
        if (delay <= 0) return 0;

        int beta = 2;
        float p = 500;
        // Worked example: delay 200 and load 100 give balancedLoad 0.8, a weighted delay of
        // (int)(200 × 2.28) = 456 and a result of 2544. A load of 500 or more makes balancedLoad 0
        // and leaves the delay unweighted, while a load of 0 triples it.
        float balancedLoad = (p - Math.min(p, load)) / p;
        int score = (int) (delay * (1 + beta * balancedLoad * balancedLoad));
        // Weighted delays of 3000 or more still return 1, so any measured server ranks above an
        // unmeasured one at 0.
        return score < 3000 ? 3000 - score : 1;
    }

    public void addPort(Port port) {
        this.totalPorts.add(port);
    }

    public void addPorts(List<Port> ports) {
        this.totalPorts.addAll(ports);
    }

    public int getSignal() {
        // A measured server on the "ipsec" protocol or with a single plugin port reports 3,
        // whatever its delay value.
        if (delay > 0 && (TextUtils.equals(protocol, "ipsec") || hasPlugin())) {
            return 3;
        }

        // Bands: a delay of 400 gives 3, 800 gives 2 and 1500 gives 1. A delay of exactly 0 falls
        // into the top band and returns 4.
        if (delay < 0) {
            return 0;
        } else if (delay <= 300) {
            return 4;
        } else if (delay <= 500) {
            return 3;
        } else if (delay <= 1000) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Returns the live list, so changes made by a caller alter this server's ports.
     */
    public List<Port> getTotalPorts() {
        return totalPorts;
    }

    public boolean hasPlugin() {
        // True only when there is exactly one port and its plugin is non-empty. Two plugin ports
        // give false.
        return totalPorts != null && totalPorts.size() == 1 && !TextUtils.isEmpty(totalPorts.get(0).plugin);
    }

    public boolean isNetflixServer() {
        return !TextUtils.isEmpty(area) && area.toLowerCase(Locale.US).contains("netflix");
    }

    public boolean isSameArea(VpnServer server) {
        // For Netflix areas, any two Netflix servers with the same VIP flag, server type and flag
        // match, even if their area strings differ.
        if (isNetflixServer()) {
            return null != server
                    && server.isVipServer == isVipServer
                    && server.serverType == serverType
                    && TextUtils.equals(flag, server.flag)
                    && server.isNetflixServer();
        } else {
            return null != server
                    && server.isVipServer == isVipServer
                    && server.serverType == serverType
                    && TextUtils.equals(flag, server.flag)
                    && (TextUtils.isEmpty(area) && TextUtils.isEmpty(server.area)
                    || TextUtils.equals(area, server.area));
        }
    }

    public void removeInvalidPorts() {
        if (totalPorts == null || totalPorts.size() == 0) {
            return;
        }

        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove inside a for-each loop would raise.
        Iterator<Port> iterator = totalPorts.iterator();
        while (iterator.hasNext()) {
            Port port = iterator.next();
            // Ports without a positive delay are treated as unmeasured and discarded.
            if (port.delay <= 0) {
                iterator.remove();
            }
        }
    }

    public void setCountry(String flag) {
        this.flag = flag;
        // country is derived from the code through VpnAppUtils, so setting flag through this
        // method keeps the two fields in step.
        country = VpnAppUtils.getCountryName(flag);
    }

    public void setPorts(List<Port> ports) {
        if (ports == null || ports.isEmpty()) {
            totalPorts = new ArrayList<>();
        } else {
            // The copy means later changes to the caller's list have no effect on this server.
            totalPorts = new ArrayList<>(ports);
            // Sorts by Port's own compareTo. addPort and addPorts append without keeping this
            // order.
            Collections.sort(totalPorts);
        }
    }

    @Override
    public String toString() {
        return host + "(" + flag + ")"
                + ", load:" + load
                + ", delay:" + delay
                + ", score:" + calcScore()
                + ", area: " + area
                + ", scoreRecord: " + scoreRecord;
    }

    @Override
    public int compareTo(VpnServer another) {
        if (isVipServer == another.isVipServer) {
            int score = calcScore();
            int anotherScore = another.calcScore();
            // Higher score sorts first. Equal scores, including two unmeasured servers, compare as
            // 0.
            return score > anotherScore ? -1 : (score == anotherScore ? 0 : 1);
        } else {
            // VIP servers come before non-VIP ones whatever their scores.
            return isVipServer ? -1 : 1;
        }
    }

}
