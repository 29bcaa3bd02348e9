/*
 * A plain stand-in for the ad SDK's banner size (com.google.ads.AdSize). The ad SDK is an ad
 * service and is not rebuilt here: only the BANNER constant that com.ads.Ads uses exists.
 */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
