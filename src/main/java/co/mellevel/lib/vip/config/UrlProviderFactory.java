/*
 * Picks the UrlSource for the current product type from ProductTypeManager. Each listed id maps to
 * an endpoint that may override the primary and backup paths. Any unlisted id falls back to
 * ServiceEndpoint.
 */
package co.mellevel.lib.vip.config;

import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.vip.api.UrlSource;
import co.mellevel.lib.vip.endpoint.BonusV1Endpoint;
import co.mellevel.lib.vip.endpoint.DefaultEndpoint;
import co.mellevel.lib.vip.endpoint.ServiceEndpoint;
import co.mellevel.lib.vip.endpoint.V1Endpoint;
import co.mellevel.lib.vip.endpoint.V1ServicePurchaseEndpoint;
import co.mellevel.lib.vip.endpoint.V3PurchaseEndpoint;

public class UrlProviderFactory {

    /**
     * Reads the product type on every call and returns a new endpoint object each time.
     */
    public static UrlSource create() {
        int productTypeId = ProductTypeManager.getProductType();
        return createForProductType(productTypeId);
    }

    // Maps the product type id to the server paths used for it.
    private static UrlSource createForProductType(int productTypeId) {
        switch (productTypeId) {
            case 101:
                return new DefaultEndpoint();
            case 102:
                return new V3PurchaseEndpoint();
            case 103:
                return new V1ServicePurchaseEndpoint();
            case 105:
                return new V1Endpoint();
            case 107:
                return new BonusV1Endpoint();
            // Id 101's DefaultEndpoint overrides nothing, so it yields the same paths as this
            // default.
            default:
                return new ServiceEndpoint();
        }
    }

}
