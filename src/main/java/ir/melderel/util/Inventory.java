/*
 * Holds what one inventory query gathered, in two maps keyed by sku. IabHelper's query thread
 * fills them through the package-private add methods, and the game reads them through the public
 * getters after the listener receives the inventory. A later entry with the same sku replaces the
 * earlier one.
 */
package ir.melderel.util;

import java.util.HashMap;
import java.util.Map;

/** The products' details and the owned purchases that a query brought, each by sku. */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
