/*
 * Stand-in for Google Analytics (play-services-analytics needs support-v4 23, which is not served
 * here). It only hands out trackers; see Tracker.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
