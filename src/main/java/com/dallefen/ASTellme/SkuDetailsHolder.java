package com.dallefen.ASTellme;

import com.android.billingclient.api.SkuDetails;

/**
 * Pairs a product's SkuDetails with its sku string for lookup.
 */
public class SkuDetailsHolder {
    private final String sku;
    private final SkuDetails skuDetails;

    public SkuDetailsHolder(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
        skuDetails.c();
        skuDetails.d();
        // The sku is read once here; the other calls keep no results.
        sku = skuDetails.b();
        skuDetails.a();
        skuDetails.e();
    }

    public String getSku() {
        return sku;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
