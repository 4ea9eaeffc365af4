package co.mellevel.lib.stat.config;

import java.io.Serializable;

/**
 * Base of the beans parsed from JSON configs.
 */
public class ConfigBean implements Serializable {
}
