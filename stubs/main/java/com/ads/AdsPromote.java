/*
 * A plain stand-in for the ad promotion screen ("more apps") that Ads.showPromote opens. That
 * screen is an ad service and is not rebuilt here: this activity shows an empty screen and the
 * user leaves it with Back.
 */
package com.ads;

import android.app.Activity;
import android.os.Bundle;

public class AdsPromote extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
