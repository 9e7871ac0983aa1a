/*
 * Stand-in for Kochava's tracker (not served). It sends nothing: each tracker and identity link
 * writes one line to logcat.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Feature {

	private static final String TAG = "Feature";

	public Feature(Context context, String appId) {
		Log.i(TAG, "Feature " + appId);
	}

	public Feature(Context context, HashMap<String, Object> datamap) {
		Log.i(TAG, "Feature " + datamap);
	}

	public void linkIdentity(Map<String, String> data) {
		Log.i(TAG, "linkIdentity " + data);
	}
}
