/*
 * Shows AdMob banner and interstitial ads for an Activity, but only when a network is active and a
 * stored preference flag allows ads. The constructor starts loading an interstitial straight away.
 * Later, showPreloadedFS counts its calls in shared preferences, refreshes the show probability
 * from Firebase Remote Config, and shows the loaded interstitial only after five calls and on a
 * random draw. addBannerAd builds and loads a banner inside a layout the caller supplies. Both ad
 * paths also need Google Play services to report success.
 */
package com.rendavex.quoteunquote2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;
import java.util.Map;

public class AdMediator {
	
	private AdView admobAdView;
	/**
	 * Stays null until AdmobFSPreload runs with Play services available, which is why
	 * showPreloadedFS checks it before calling isLoaded.
	 */
	InterstitialAd admobInterstitial;
	FirebaseRemoteConfig mFirebaseRemoteConfig;
	
	private Activity myActivity;
	private LinearLayout whereToAdd;
	
	public static final String ADMOB_PUBLISHER_ID = "ca-app-pub-0000000000000000/0000000000";
	public static final String POLLFISH_API_KEY = "YOUR_POLLFISH_API_KEY";
	public static final String AD_FREQ = "AD_FREQUENCY";
	public static final long CACHE_EXPIRATION = 3600;
	
	Map<String, Object> values = new HashMap<String, Object>();
	/**
	 * Probability from 0 to 1 that showPreloadedFS shows the interstitial. It is overwritten from
	 * remote config on every such call, so this starting value only matters before the first call.
	 */
	double adFrequency = 0.4;
	
	private ConnectivityManager cm;
    SharedPreferences sp;
    SharedPreferences.Editor edit;
	
	public AdMediator(Activity activity, ConnectivityManager conMan){
	    myActivity = activity;

        sp = PreferenceManager.getDefaultSharedPreferences(myActivity.getApplicationContext());
        edit = sp.edit();

		cm = conMan;

		// These values become the remote config defaults in showPreloadedFS, so getDouble falls
		// back to 0.1 when no remote value has been activated.
		values.put(AD_FREQ, 0.1);//remote config default ad frequency of 10%
		
		//start pre loading the full screen ad
		fullScreenPreload();

	}
	
	public void fullScreenPreload(){
		if(isOnline() && showAds()){	AdmobFSPreload();	}
	}
	
	//shows the preloaded full screen ad
	public void showPreloadedFS(){
		//counter for the number of times this has been called
        edit.putInt("VISITS", sp.getInt("VISITS", 0)+1);
		// The count is committed before the check below, so the value read back there already
		// includes this call. For example, the sixth call raises VISITS from 5 to 6 and is the
		// first call that can show an ad.
		edit.commit();
		
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		mFirebaseRemoteConfig.setDefaults(values);
		
		//sets the chance of the full screen ad being shown
		setAdFrequency(mFirebaseRemoteConfig);
		
		// Every condition must hold. With adFrequency at 0.1, Math.random() falls below it on
		// about one call in ten.
		if(sp.getInt("VISITS", 0) > 5 && isOnline() && showAds() && admobInterstitial != null
				&& admobInterstitial.isLoaded() && Math.random() < adFrequency){
			admobInterstitial.show();
		}
	}
	
	public void addBannerAd(LinearLayout whereToAddInActivity){
	    if(isOnline() && showAds()){
		whereToAdd = whereToAddInActivity;
		
		if(whereToAdd != null){
			// The banner view is created and attached to the layout here, so the work is posted to
			// the UI thread.
			myActivity.runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
						AdmobBanner();
				  }
			});
		}
		
	}
	}
	
	protected void AdmobBanner(){
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myActivity.getApplicationContext());
        if(status == ConnectionResult.SUCCESS) {
            // ADMOB
            admobAdView = new AdView(myActivity);
            admobAdView.setAdUnitId(ADMOB_PUBLISHER_ID);
            admobAdView.setAdSize(AdSize.BANNER);
            whereToAdd.addView(admobAdView);
            // Request for Ads
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("25B61BB5E86DF25C359A5B79DE0168A7")
                    .build();
            // Load ads into Banner Ads
            admobAdView.loadAd(adRequest);
        }
	}

	//full screen admob preloading
	protected void AdmobFSPreload(){
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(myActivity.getApplicationContext());
        if(status == ConnectionResult.SUCCESS) {
            
            // ADMOB
            admobInterstitial = new InterstitialAd(myActivity);
            admobInterstitial.setAdUnitId(ADMOB_PUBLISHER_ID);

            // Request for Ads
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                    .addTestDevice("25B61BB5E86DF25C359A5B79DE0168A7")
                    .build();

            admobInterstitial.loadAd(adRequest);
        }
	}

    public void setAdFrequency(FirebaseRemoteConfig frcInstance){

        adFrequency = frcInstance.getDouble(AD_FREQ);

    }

    private boolean isOnline() {
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting also counts as online. When there is no active
        // network the info is null and the method returns false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    private boolean showAds(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(myActivity.getApplicationContext());

        // Ads stay on unless this preference has been stored as false.
        return sp.getBoolean("ADSSHAKINNA", true);

    }

}
