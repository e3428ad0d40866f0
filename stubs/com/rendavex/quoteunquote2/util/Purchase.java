/* Stand-in for the Play store in-app billing helper's purchase record: just the sku. */
package com.rendavex.quoteunquote2.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) { this.sku = sku; }

    public String getSku() { return sku; }
}
