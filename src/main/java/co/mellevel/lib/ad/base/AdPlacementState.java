package co.mellevel.lib.ad.base;

import co.mellevel.lib.ad.config.AdEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One placement of the ad config: whether it is on, and its ads in the order they are tried. The
 * entry list is the live one (AdShow reorders carousel entries in place).
 */
public class AdPlacementState {
    private final boolean enabled;
    private final List<AdEntry> entries = new ArrayList<>();

    public AdPlacementState(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AdEntry> getEntries() {
        return entries;
    }
}
