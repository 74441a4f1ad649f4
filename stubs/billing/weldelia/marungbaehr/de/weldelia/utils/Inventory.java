package weldelia.marungbaehr.de.weldelia.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in, part of the billing stand-in in stubs/billing (see IabHelper): the purchases the
 * user owns, by SKU. The stand-in's inventory is always empty: nothing is ever paid.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
