/*
 * Tests when the ad mediator shows interstitials and banners: visit count, the AD_FREQ value, the
 * ADSSHAKINNA preference and network state. Also checks that navigation and a purchase are logged
 * as analytics events. Each test reads the recorded interstitial show count and the analytics
 * event list.
 */
package com.rendavex.quoteunquote2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rendavex.quoteunquote2.util.IabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.rendavex.quoteunquote2.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdsAnalyticsTest {
    @After
    public void stopClocks() {
        TestKit.stopClocks();
    }

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void interstitialShowsOnlyAfterFiveVisitsAndWithinFrequency() throws Exception {
        MainActivity a = start();
        AdMediator ads = a.admedFS;
        assertTrue(ads.admobInterstitial.isLoaded());
        assertTrue(((LinearLayout) a.findViewById(R.id.ad_banner)).getChildAt(0) instanceof AdView);
        // VISITS starts at 0, and AD_FREQ 1.0 allows a show on every eligible call. Each call adds
        // a visit. The first five show nothing, the sixth shows once, and VISITS ends at 6.
        sp().edit().putInt("VISITS", 0).commit();
        ads.values.put(AdMediator.AD_FREQ, 1.0);
        for (int i = 0; i < 5; i++) ads.showPreloadedFS();
        assertEquals(0, InterstitialAd.shownCount);
        ads.showPreloadedFS();
        assertEquals(1, InterstitialAd.shownCount);
        assertEquals(6, sp().getInt("VISITS", 0));
        // With AD_FREQ 0.0, twenty more calls show nothing.
        ads.values.put(AdMediator.AD_FREQ, 0.0);
        for (int i = 0; i < 20; i++) ads.showPreloadedFS();
        assertEquals(1, InterstitialAd.shownCount);
    }

    @Test
    public void noInterstitialWhenAdsBoughtOffOrOffline() throws Exception {
        ActivityController<MainActivity> c = LaunchApp.launch();
        AdMediator ads = c.get().admedFS;
        // With ADSSHAKINNA false, the activity has no interstitial and an empty banner container
        // after a pause and resume.
        sp().edit().putInt("VISITS", 10).putBoolean("ADSSHAKINNA", false).commit();
        ads.values.put(AdMediator.AD_FREQ, 1.0);
        ads.showPreloadedFS();
        c.pause().resume();
        assertNull(c.get().admedFS.admobInterstitial);
        assertEquals(0, ((LinearLayout) c.get().findViewById(R.id.ad_banner)).getChildCount());

        sp().edit().putBoolean("ADSSHAKINNA", true).commit();
        // A null active network means no connection, which also leaves no interstitial and no
        // show.
        shadowOf((ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ads.showPreloadedFS();
        c.pause().resume();
        assertNull(c.get().admedFS.admobInterstitial);
        assertEquals(0, InterstitialAd.shownCount);
    }

    @Test
    public void navigationAndPurchaseAreLogged() throws Exception {
        MainActivity a = start();
        nav(a, R.id.nav_comp_quotes);
        assertEquals("Completed quotes", last("select_content").getString("content_type"));
        // The purchase is set to succeed before choosing unlimited hints. After that, HINTSGAINED
        // holds -1.
        IabHelper.setPurchaseOutcomeForTest(true);
        nav(a, R.id.unlim_hints);
        Bundle b = last("ecommerce_purchase");
        assertEquals("Unlim hints", b.getString("item_category"));
        assertEquals("unlim_hints", b.getString("item_id"));
        assertEquals(-1, sp().getInt("HINTSGAINED", 0));
    }

    /**
     * Returns the parameters of the most recently recorded analytics event, after asserting its
     * name.
     */
    private static Bundle last(String name) {
        Pair<String, Bundle> e = FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1);
        assertEquals(name, e.first);
        return e.second;
    }
}
