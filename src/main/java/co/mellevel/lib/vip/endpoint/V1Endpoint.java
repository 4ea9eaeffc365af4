/*
 * Overrides both paths with the version-one bonus and purchase paths.
 */
package co.mellevel.lib.vip.endpoint;

public class V1Endpoint extends ServiceEndpoint {

    @Override
    public String primaryUrl() {
        return "abc/v1/bonus/";
    }

    @Override
    public String backupUrl() {
        return "abc/v1/purchase/";
    }

}
