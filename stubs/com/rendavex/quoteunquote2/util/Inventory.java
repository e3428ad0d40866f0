/* Stand-in for the Play store in-app billing helper's inventory: owned purchases and sku details held locally. */
package com.rendavex.quoteunquote2.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new LinkedHashMap<>();
    final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();

    public List<String> getAllOwnedSkus() { return new ArrayList<>(purchases.keySet()); }

    public Purchase getPurchase(String sku) { return purchases.get(sku); }

    public SkuDetails getSkuDetails(String sku) { return skuDetails.get(sku); }
}
