/* Stand-in for the Play store in-app billing helper's sku details: a sku and its price. */
package com.rendavex.quoteunquote2.util;

public class SkuDetails {
    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getPrice() { return price; }
}
