/*
 * Keeps billing data in two maps keyed by SKU: product details and recorded purchases, each looked
 * up by SKU or null when absent. Adding a second entry for the same SKU replaces the first.
 */
package com.multiplatform.microphone.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public void addPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails d) {
        skuDetailsMap.put(d.getProductId(), d);
    }

    /**
     * Keeps SKUs whose purchase item type equals the argument exactly, in hash-map order rather
     * than the order added.
     */
    List<String> getAllOwnedSkus(String itemType) {
        List<String> finishedList = new ArrayList<>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                finishedList.add(purchase.getSku());
            }
        }
        return finishedList;
    }

    /**
     * Returns the purchase recorded for the given SKU, or null.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }
}
