package co.mellevel.lib.net;

/**
 * Progress of a NetworkState run, sent as the "step" extra of the activate broadcast.
 */
public enum STEP {
    STEP_GET_SERVER_FROM_API,
    STEP_GET_SERVER_FAILED,
    STEP_FILTER_SERVER_SUCCESS,
    STEP_PING_SERVER_SUCCESS,
    STEP_PING_SERVER_SUCCESS_IPSEC,
    STEP_PING_SERVER_ERROR,
    STEP_REFRESH_USER_INFO
}
