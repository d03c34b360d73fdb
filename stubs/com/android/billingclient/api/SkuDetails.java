// Stand-in for Google Play Billing Library 4.x: a product offered in the shop.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku, title, description, price, priceCurrencyCode;

    /**
     * The real class is built from a JSON string, not from these fields.
     */
    public SkuDetails(String sku, String title, String description, String price, String priceCurrencyCode) {
        this.sku = sku;
        this.title = title;
        this.description = description;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku() { return sku; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
}
