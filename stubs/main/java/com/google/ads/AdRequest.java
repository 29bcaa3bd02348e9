/*
 * A plain stand-in for the ad SDK's ad request (com.google.ads.AdRequest). The ad SDK is an ad
 * service and is not rebuilt here: the request carries nothing and AdView.loadAd ignores it.
 */
package com.google.ads;

public class AdRequest {

	public AdRequest() {
	}
}
