/*
 * Base UrlSource giving the service bonus path as primary and the v3 service buy path as backup.
 * The other endpoints extend it and override one or both paths.
 */
package co.mellevel.lib.vip.endpoint;

import co.mellevel.lib.vip.api.UrlSource;

public class ServiceEndpoint implements UrlSource {

    @Override
    public String primaryUrl() {
        return "abc/service/bonus/";
    }

    @Override
    public String backupUrl() {
        return "abc/v3/service/buy/";
    }

}
