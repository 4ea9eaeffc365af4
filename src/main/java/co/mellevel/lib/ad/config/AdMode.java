package co.mellevel.lib.ad.config;

/**
 * How an entry takes part in its placement: NORMAL keeps its place in the order, CAROUSEL entries
 * take turns (AdShow swaps a shown one with the next carousel entry).
 */
public enum AdMode {
    NORMAL,
    CAROUSEL
}
