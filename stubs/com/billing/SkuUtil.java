// Stand-in for the store's in-app billing client: no store is reached from here.
package com.billing;

public final class SkuUtil {
    static String sku = "";

    /**
     * The product id of the purchase flow that finished last.
     */
    public static String getSku() {
        return sku;
    }
}
