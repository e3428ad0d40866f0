/* Stand-in for the Play store in-app billing helper's sku details: the price. */
package com.rendavex.quoteunquote2.util;

public class SkuDetails {
    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() { return price; }
}
