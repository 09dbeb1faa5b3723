/*
 * Configuration activity that adds in-app purchases and ads to OfficeWidgetConfiguration. Both
 * helpers are created before super.onCreate, so the overridden showBuyDialog and checkOptions
 * already have them if the base class calls them there.
 */
package com.selvitix.organizer;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.selvitix.organizer.util.IabHelper;

public class OfficeWidgetConfigurationGoogle extends OfficeWidgetConfiguration {

	/**
	 * Static, so a value set by an earlier launch's "buy_mode" extra stays when a later launch has
	 * no extras.
	 */
	public static boolean buyMode = false;
	
	// The helper object
    protected IabHelper mHelper;    

    // SKUs for the in-app products
    static final String SKU_EXTRAPACK = "extra_pack";
    static final String SKU_EXTRAPACK_SUBSCRIPTION = "full_mode";    

    // Request code for the purchase flow
    static final int RC_REQUEST = 10002;
    
    // App-specific public key from the Google Play developer console
    public static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    
	GooglePurchaseHelper googlePurchaseHelper;
	AdHelper mAdHelper;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extr = getIntent().getExtras();
		if (extr != null) {
			buyMode = extr.getBoolean("buy_mode", false);
		}
		googlePurchaseHelper = new GooglePurchaseHelper(this, mHelper);
		mAdHelper = new AdHelper(this);
		super.onCreate(savedInstanceState);
		// Runs only after the base activity has finished its own creation.
		googlePurchaseHelper.setUpHelper();
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		googlePurchaseHelper.onDestroy();
		mAdHelper.destroyAdView();
	}



	@Override
	public void onPause() {
		mAdHelper.onPause();
		super.onPause();
	}



	@Override
	public void onResume() {
		super.onResume();
		mAdHelper.onResume();
	}
	
	@Override
	protected void showBuyDialog() {
		googlePurchaseHelper.showBuyDialog();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Ads are rechecked against advancedMode after a configuration change and whenever options
		// are checked.
		mAdHelper.checkOptions(advancedMode);
	}
	
	@Override
	public void checkOptions() {
		super.checkOptions();
		mAdHelper.checkOptions(advancedMode);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase helper sees the result before the base activity does.
		googlePurchaseHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
