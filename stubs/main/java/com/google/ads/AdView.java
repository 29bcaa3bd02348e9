/*
 * A plain stand-in for the ad SDK's banner view (com.google.ads.AdView). The ad SDK is an ad
 * service and is not rebuilt here: this class only has the members com.ads.Ads calls, and
 * loadAd loads nothing, so the banner stays an empty layout.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** Loads nothing: no ad is requested. */
	public void loadAd(AdRequest adRequest) {
	}
}
