package co.mellevel.lib.model;

/**
 * Recommendation level of a server; LEVEL_0 is a plain, not recommended server.
 */
public enum RecommendType {
    LEVEL_0
}
