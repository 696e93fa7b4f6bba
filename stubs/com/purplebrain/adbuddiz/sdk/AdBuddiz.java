// Stand-in for the AdBuddiz ad service, which is not rebuilt here: each call only logs one line.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public final class AdBuddiz {

	private static final String TAG = "AdBuddiz";

	public static void setPublisherKey(String publisherKey) {
		Log.i(TAG, "setPublisherKey " + publisherKey);
	}

	public static void cacheAds(Activity activity) {
		Log.i(TAG, "cacheAds");
	}

	public static void showAd(Activity activity) {
		Log.i(TAG, "showAd");
	}
}
