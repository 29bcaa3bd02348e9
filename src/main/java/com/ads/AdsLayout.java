package com.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The container that holds the ad banner. Created in code by Ads.putBanner(Activity) or placed in
 * a layout; either way it asks Ads to put the banner in itself.
 */
public class AdsLayout extends RelativeLayout {

	public AdsLayout(Context context) {
		super(context);
		Ads.putBanner(this);
	}

	public AdsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		Ads.putBanner(this);
	}
}
