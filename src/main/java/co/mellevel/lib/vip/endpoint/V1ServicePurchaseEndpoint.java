/*
 * Keeps the service bonus primary path and replaces only the backup with the v1 service purchase
 * path.
 */
package co.mellevel.lib.vip.endpoint;

public class V1ServicePurchaseEndpoint extends ServiceEndpoint {

    @Override
    public String backupUrl() {
        return "abc/v1/service/purchase/";
    }

}
