/*
 * Stand-in for the Facebook SDK's app events logger (the SDK needs support-v4, which is not
 * served here). It sends nothing: each call writes one line to logcat.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLogger";

	private final String applicationId;

	private AppEventsLogger(String applicationId) {
		this.applicationId = applicationId;
	}

	public static AppEventsLogger newLogger(Context context, String applicationId) {
		return new AppEventsLogger(applicationId);
	}

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getPackageName());
	}

	public void logEvent(String eventName) {
		Log.i(TAG, "logEvent " + eventName + " app " + applicationId);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		Log.i(TAG, "logPurchase " + purchaseAmount.toPlainString() + " "
				+ currency.getCurrencyCode() + " app " + applicationId);
	}
}
