// Stand-in for the store's in-app billing client: no store is reached from here.
package com.billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {
    final Set<String> owned;

    Inventory(Set<String> owned) {
        this.owned = new HashSet<String>(owned);
    }

    /**
     * The id of the owned product, or null when it isn't owned.
     */
    public String getPurchase(String sku) {
        return owned.contains(sku) ? sku : null;
    }
}
