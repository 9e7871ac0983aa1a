/*
 * Stand-in for a Google Analytics tracker. It sends nothing: each hit writes one line to logcat.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private static final String TAG = "Tracker";

	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i(TAG, "send " + trackingId + " screen " + screenName + " " + params);
	}
}
