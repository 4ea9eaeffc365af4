package co.mellevel.lib.stat.bean;

import java.io.Serializable;

/**
 * Base of the beans parsed from server responses.
 */
public class BaseBean implements Serializable {
}
