/*
 * Keeps at most one banner ad in the activity's banner layout: shown when advanced mode is off,
 * removed when it is on. checkOptions chooses between showAdView, which builds, attaches and loads
 * the ad, and destroyAdView, which destroys it and empties and hides the layout. A null adView
 * means no banner is showing. onPause and onResume pass lifecycle events on only while an ad
 * exists.
 */
package com.selvitix.organizer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdHelper {

	/**
	 * Null whenever no banner is attached; checkOptions and the lifecycle methods test this before
	 * touching the ad.
	 */
	private AdView adView; 
	private LinearLayout banner_layout;
	private Activity activity;
	
	static final String ADMOB_PUBLISHER_ID = "YOUR_ADMOB_AD_UNIT_ID";
	public static final String MY_AD_UNIT_ID = ADMOB_PUBLISHER_ID;
	
	public AdHelper(Activity activity)
	{
		this.activity = activity;
	}
	
	void checkOptions(boolean advancedMode)
	{
		if (advancedMode)
		{
			destroyAdView();
		} else 
		{
			// Repeated calls with advanced mode off would otherwise add a second AdView to the
			// layout.
			if (adView == null) {
				showAdView();
			}
		}
	}	
	

	void showAdView() {
		// Create the adView
		adView = new AdView(activity);
		adView.setAdUnitId(MY_AD_UNIT_ID);
		adView.setAdSize(AdSize.SMART_BANNER);
	
		// The layout must be in the activity's current content view; it is made visible because
		// destroyAdView leaves it GONE.
		banner_layout = (LinearLayout)activity.findViewById(R.id.google_banner);
		banner_layout.setVisibility(View.VISIBLE);
		banner_layout.addView(adView);
		
	    // Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest.Builder().build());
		
	}
	
	/*
	*	Called when leaving the activity
	*/
	public void onPause() {
		if (adView != null) {
		    adView.pause();
		}
	}

	/** 
	 * Called when the activity is resumed
	 */
	 public void onResume() {
	   if (adView != null) {
	     adView.resume();
	   }
	 }
	
	 void destroyAdView()
	 {
		 if (adView != null)
		 {
			 adView.destroy();
		 }
		 
		 // Cleared even when already null, so a later checkOptions(false) builds a fresh ad.
		 adView = null;
		 banner_layout = (LinearLayout)activity.findViewById(R.id.google_banner);
		 // Null check lets destroyAdView run before the layout exists or in a view without it.
		 if (banner_layout != null)
		 {
			 banner_layout.removeAllViews();
			 banner_layout.setVisibility(View.GONE);
		 }
	 }
}
