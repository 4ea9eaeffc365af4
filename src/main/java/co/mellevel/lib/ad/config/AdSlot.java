package co.mellevel.lib.ad.config;

import java.util.List;

/**
 * A placement of a load group: key names the placement, stages list the ad ids loaded together,
 * stage after stage.
 */
public class AdSlot {
    public String key;
    public List<List<String>> stages;
}
