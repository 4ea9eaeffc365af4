/*
 * Keeps the service bonus primary path and replaces only the backup with the v3 purchase path.
 */
package co.mellevel.lib.vip.endpoint;

public class V3PurchaseEndpoint extends ServiceEndpoint {

    @Override
    public String backupUrl() {
        return "abc/v3/purchase/";
    }

}
