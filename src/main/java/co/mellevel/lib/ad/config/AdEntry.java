package co.mellevel.lib.ad.config;

import co.mellevel.lib.ad.base.AdBase;

/**
 * One ad of a placement with its mode.
 */
public class AdEntry {
    public AdBase ad;
    public AdMode mode;

    public AdEntry(AdBase ad, AdMode mode) {
        this.ad = ad;
        this.mode = mode;
    }
}
