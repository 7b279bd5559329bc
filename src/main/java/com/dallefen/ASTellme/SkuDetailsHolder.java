package com.dallefen.ASTellme;

import com.android.billingclient.api.SkuDetails;

/**
 * Pairs a product's SkuDetails with its price text for lookup.
 */
public class SkuDetailsHolder {
    private final String price;
    private final SkuDetails skuDetails;

    public SkuDetailsHolder(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        // The price text is what the donate list shows and sorts.
        price = skuDetails.getPrice();
    }

    public String getPrice() {
        return price;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
