/*
 * Places one banner ad view at the bottom centre of an activity, inside an AdsLayout container
 * that fills the content area. putBanner(Activity) adds a new container only when no view with the
 * container id exists yet. putBanner(AdsLayout) finds the banner by id or through the weak
 * reference, creates one if neither gives it, moves it into that container and requests an ad.
 * Both overloads do their view work on the UI thread.
 */
package com.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.lang.ref.WeakReference;

public class Ads {
	/**
	 * Fixed ids let later calls find the existing container and banner instead of stacking new
	 * views.
	 */
	static final int bannerViewContainer = 1713033991;
	static final int bannerViewId = 1713033990;
	
	/**
	 * Keeps the last known banner without stopping it from being garbage-collected, so it can be
	 * reused while it is outside the current view tree.
	 */
	static WeakReference<AdView> adsHolder = null;
	
	public static void putBanner(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AdsLayout dady = (AdsLayout) activity.findViewById(bannerViewContainer);
				if (dady == null) {
					AdsLayout newDady = new AdsLayout(activity);
					activity.addContentView(newDady, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					newDady.setGravity(Gravity.CENTER_HORIZONTAL);
				}
			}
		});
	}
	
	public static void putBanner(final AdsLayout newDady) {
		final Activity activity = (Activity) newDady.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new banner is created only when it is neither in the activity nor still held
				// by the weak reference.
				AdView adBanner = searchForAdview(activity);
				if (adBanner == null)
					adBanner = createBanner(activity);
				// add the banner
				addAdviewToRelativeLayout(newDady, adBanner);
				requestAd(adBanner);
			}
		});
	}
	
	private static AdView searchForAdview(Activity activity) {
		// When the banner is not in the view tree, the result is whatever the weak reference still
		// holds, which is null once it has been collected. When it is found, the reference is
		// repointed if it held a different view.
		AdView adBanner = (AdView) activity.findViewById(bannerViewId);
		if (adBanner == null) {
			if (adsHolder != null)
				adBanner = adsHolder.get();
		} else {
			if (adsHolder == null)
				adsHolder = new WeakReference<AdView>(adBanner);
			else {
				if (!adBanner.equals(adsHolder.get())) {
					adsHolder = new WeakReference<AdView>(adBanner);
				}
			}
		}
		return adBanner;
	}

	private static void addAdviewToRelativeLayout(AdsLayout newDady, AdView adBanner) {
		newDady.setId(bannerViewContainer);
		// A view can have only one parent, so the banner is detached from its old parent first. If
		// it already sits in this container, the method returns without adding it again.
		if (adBanner != null && adBanner.getParent() != null && adBanner.getParent() instanceof ViewGroup) {
			if (adBanner.getParent().equals(newDady))
				return;
			((ViewGroup) adBanner.getParent()).removeView(adBanner);
		}
		RelativeLayout.LayoutParams adsLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		adsLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adsLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		newDady.addView(adBanner, adsLayout);
		adBanner.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	private static AdView createBanner(Activity activity) {
		AdView adview = new AdView(activity, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		// The fixed id is what lets searchForAdview find this banner on later calls.
		adview.setId(bannerViewId);
		adsHolder = new WeakReference<AdView>(adview);
		return adview;
	}

	private static void requestAd(AdView adview) {
		AdRequest adRequest = new AdRequest();
		adview.loadAd(adRequest);
	}
	
	public static void showPromote(Context context) {
		context.startActivity(new Intent(context, AdsPromote.class));
	}
}
