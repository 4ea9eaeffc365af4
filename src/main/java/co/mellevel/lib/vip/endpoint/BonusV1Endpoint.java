/*
 * Serves "abc/bonus/" as primary and the v1 purchase path as backup, the same backup as
 * V1Endpoint.
 */
package co.mellevel.lib.vip.endpoint;

public class BonusV1Endpoint extends ServiceEndpoint {

    @Override
    public String primaryUrl() {
        return "abc/bonus/";
    }

    @Override
    public String backupUrl() {
        return "abc/v1/purchase/";
    }

}
