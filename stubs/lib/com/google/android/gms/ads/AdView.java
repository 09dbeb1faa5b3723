// Stand-in for AdMob's AdView: a plain banner placeholder with "Ad" on it; no ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private String adUnitId;
	private AdSize adSize;
	private boolean loaded;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	/**
	 * Checks neither ad size nor unit id, where the SDK throws IllegalStateException if either is
	 * unset.
	 */
	public void loadAd(AdRequest request) {
		loaded = true;
	}

	/** Nothing refreshes, so there is nothing to pause or resume. */
	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		loaded = false;
	}

	public boolean isLoaded() {
		return loaded;
	}
}
