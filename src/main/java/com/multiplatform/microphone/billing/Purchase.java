/*
 * Carries the item type, SKU and token set through the package-private constructor; the getters
 * only read them back.
 */
package com.multiplatform.microphone.billing;

/**
 * A purchase as the stand-in BillingHelper reports it. Only BillingHelper creates one.
 */
public class Purchase {
    String itemType;
    String sku;
    String token;

    Purchase(String itemType, String sku, String token) {
        this.itemType = itemType;
        this.sku = sku;
        this.token = token;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
