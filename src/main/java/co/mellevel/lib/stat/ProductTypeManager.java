/*
 * Reads the integer manifest meta-data product_type into a static field when init runs;
 * getProductType returns it, 0 before init, when meta-data is absent, or when the lookup throws.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The product type id (101-107) from the manifest meta-data "product_type"; 0 when none is set.
 */
public class ProductTypeManager {
    private static int productType;

    public static void init(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                // getInt falls back to 0 both when the key is missing and when its value is not an
                // int.
                productType = info.metaData.getInt("product_type", 0);
            }
        } catch (Exception ignore) {
        }
    }

    public static int getProductType() {
        return productType;
    }
}
