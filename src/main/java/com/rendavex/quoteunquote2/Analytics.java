/*
 * Static helpers that send Firebase Analytics events. Each public log method takes a Context, gets
 * the FirebaseAnalytics instance for it, and packs its arguments into a Bundle under fixed
 * parameter keys. It then passes them to logEvent, the single place where the event is recorded.
 */
package com.rendavex.quoteunquote2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    public static final String ERROR = "error";
    public static final String QUOTE_COMP = "quote_comp";
    public static final String TIME_TAKEN= "time_taken";
    public static final String PROBLEM = "problem";

    public static void logNavEvent(Context ctxt, String navStr){
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctxt);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE,navStr);
        logEvent(fa, bundle, FirebaseAnalytics.Event.SELECT_CONTENT);
    }

    /**
     * Records a custom quote_comp event, with the difficulty under the standard level key and the
     * seconds taken under time_taken.
     */
    public static void logQuoteCompleted(Context ctxt, int timeSecs, int difficulty){
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctxt);
        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.LEVEL, difficulty);
        bundle.putInt(TIME_TAKEN, timeSecs);
        logEvent(fa, bundle, QUOTE_COMP);
    }

    /**
     * The event name and the error parameter key are the same string, error. addInfo goes under
     * problem.
     */
    public static void logError(Context ctxt, String error, String addInfo){
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctxt);
        Bundle bundle = new Bundle();
        bundle.putString(ERROR, error);
        bundle.putString(PROBLEM, addInfo);//can be left null
        logEvent(fa, bundle, ERROR);
    }

    public static void logPurchase(Context ctxt, String productType, String id){
        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(ctxt);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, productType);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        logEvent(fa, bundle, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE);
    }

    public static void logEvent(FirebaseAnalytics fa, Bundle bundle, String eventType){
        fa.logEvent(eventType, bundle);
    }

}
