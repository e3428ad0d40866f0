/* Stand-in for the Play store in-app billing helper: no billing service is contacted. It answers unpaid; only the test hooks below set owned items, prices or a purchase outcome. */
package com.rendavex.quoteunquote2.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    private static final Set<String> owned = new LinkedHashSet<>();
    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static boolean purchaseSucceeds = false;

    final Context context;
    final String key;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx;
        key = base64PublicKey;
    }

    /** Binding to the billing service finishes later, so the result is posted to the main looper. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(true, "Setup successful (billing service stand-in)"));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful"), inventory());
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        if (prices.isEmpty()) {
            listener.onQueryInventoryFinished(new IabResult(false, "Prices not available: billing service stand-in"), null);
        } else {
            listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh successful"), inventory());
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        if (purchaseSucceeds) {
            owned.add(sku);
            listener.onIabPurchaseFinished(new IabResult(true, "Purchase successful"), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(false, "Purchase not available: billing service stand-in"), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        if (purchase != null && owned.remove(purchase.getSku())) {
            listener.onConsumeFinished(purchase, new IabResult(true, "Successful consume of sku " + purchase.getSku()));
        } else {
            listener.onConsumeFinished(purchase, new IabResult(false, "Item not owned"));
        }
    }

    /** No operation is tracked as in progress here, so there is no flag to clear. */
    public void flagEndAsync() {
    }

    public void dispose() {
    }

    private static Inventory inventory() {
        Inventory inv = new Inventory();
        for (String sku : owned) inv.purchases.put(sku, new Purchase(sku));
        for (Map.Entry<String, String> e : prices.entrySet())
            inv.skuDetails.put(e.getKey(), new SkuDetails(e.getValue()));
        return inv;
    }

    // Test hooks: only tests call these; the app never does.

    public static void setOwnedForTest(String... skus) {
        owned.clear();
        for (String sku : skus) owned.add(sku);
    }

    public static void setPriceForTest(String sku, String price) {
        prices.put(sku, price);
    }

    public static void setPurchaseOutcomeForTest(boolean succeeds) {
        purchaseSucceeds = succeeds;
    }

    public static void resetForTest() {
        owned.clear();
        prices.clear();
        purchaseSucceeds = false;
    }
}
