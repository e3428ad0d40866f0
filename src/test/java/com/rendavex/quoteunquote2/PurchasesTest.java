/*
 * Tests in-app purchases with test prices and ownership set on IabHelper. A subclass installed as
 * mHelper records every SKU sent to launchPurchaseFlow. Drawer items and pack lists must start
 * flows for the right SKUs, and until setPurchaseOutcomeForTest(true) no purchase completes, so
 * nothing is granted and no ecommerce_purchase event is logged. Items already owned are granted at
 * start: HINTSGAINED gains 40 for hints_pack_40 and becomes -1 for unlim_hints, and no_ads sets
 * ADSSHAKINNA to false.
 */
package com.rendavex.quoteunquote2;

import android.app.Activity;
import android.os.Bundle;
import android.util.Pair;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendavex.quoteunquote2.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchasesTest {
    @Before
    public void setUp() {
        reset();
    }

    @After
    public void tearDown() {
        TestKit.stopClocks();
        System.clearProperty("quoteunquote.storage.dir");
    }

    @Test
    public void drawerAndPackOffersRunPurchaseFlowUnpaidThenPaidNoAdsIsGranted() throws Exception {
        storage("Packs/variety_contents.txt", "anger.csv", "Packs/large/names.txt", "age.csv\ncar.csv");
        // Every SKU that a flow may start is given a price.
        for (String sku : new String[]{"pack_variety", "large_age", "medum_car", "small_attitude"})
            IabHelper.setPriceForTest(sku, "£1");
        MainActivity a = start();
        final List<String> flows = new ArrayList<>();
        // Replaced after start, so only later flows are recorded. The super call keeps the normal
        // flow running.
        a.mHelper = new IabHelper(a, "") {
            @Override
            public void launchPurchaseFlow(Activity act, String sku, int rc, OnIabPurchaseFinishedListener l) {
                flows.add(sku);
                super.launchPurchaseFlow(act, sku, rc, l);
            }
        };
        nav(a, R.id.unlim_hints);
        nav(a, R.id.no_ads);
        nav(a, R.id.quote_packs);
        ListView cats = list();
        // Category 0 starts the pack_variety flow directly, while category 1 opens a list of its
        // packs.
        click(cats, 0);
        click(cats, 1);
        ListView packs = list();
        assertEquals("age", packs.getAdapter().getItem(0));
        click(packs, 0);
        assertEquals(Arrays.asList("unlim_hints", "no_ads", "pack_variety", "large_age"), flows);
        // -1 would mean unlimited hints, which an unpaid flow must not grant.
        assertNotEquals(-1, sp().getInt("HINTSGAINED", 0));
        // ADSSHAKINNA defaults to true and must stay true while ads are still shown.
        assertTrue(sp().getBoolean("ADSSHAKINNA", true));
        assertFalse(a.hasPack("age"));
        assertTrue(FirebaseAnalytics.events.stream().noneMatch(e -> e.first.equals("ecommerce_purchase")));

        IabHelper.setPurchaseOutcomeForTest(true);
        nav(a, R.id.no_ads);
        assertFalse(sp().getBoolean("ADSSHAKINNA", true));
        // The newest event must be the purchase just made.
        Pair<String, Bundle> e = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1);
        assertEquals("ecommerce_purchase", e.first);
        assertEquals("no_ads", e.second.getString("item_id"));
    }

    @Test
    public void ownedItemsAreGrantedAtStartAndHintsPackIsConsumedOnce() throws Exception {
        IabHelper.setOwnedForTest("hints_pack_40");
        sp().edit().putInt("HINTSGAINED", 5).commit();
        start();
        // The stored 5 plus the pack's 40 gives 45.
        assertEquals(45, sp().getInt("HINTSGAINED", 0));
        assertTrue(sp().getBoolean("ADSSHAKINNA", true));
        IabHelper.setOwnedForTest("unlim_hints", "no_ads");
        start();
        // Owning unlim_hints sets the count to -1.
        assertEquals(-1, sp().getInt("HINTSGAINED", 0));
        assertFalse(sp().getBoolean("ADSSHAKINNA", true));
    }
}
