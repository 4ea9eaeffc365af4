package co.mellevel.lib.ad.config;

import java.util.List;

/**
 * How a placement a screen asks for is shown: the placement state it reads, how long a listener
 * waits for a late ad, the delay before a house ad reports ready, and the groups loaded when it
 * is asked for (preload) or has nothing or fails (fallback).
 */
public class PlacementConfig {
    public String placementId;
    public int delaySeconds;
    public int adDelay;
    public List<String> preloadPlacements;
    public List<String> fallbackPlacements;
}
