package co.mellevel.lib.ad.config;

import java.util.List;

/**
 * A load group (app_launch, vpn_connected ...): its slots, the seconds between two stages, and
 * whether its loads replace ads that are already loaded.
 */
public class AdGroup {
    public List<AdSlot> slots;
    public long intervalSeconds;
    public boolean replace;
}
