/*
 * Reads the advertising ID off the main thread, then on the main thread builds a JSON record of
 * device and app details and pushes it into Main's page through a javascript: URL. The event given
 * to the constructor becomes the record's event_type label, chosen by getNativeJSEvent.
 */
package com.talnonor.store;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetailAsync extends AsyncTask<String, Void, String> {
	private final Main context;
	private String event = "";

	public DeviceDetailAsync(Main context, String event) {
		this.context = context;
		this.event = event;
	}

	@Override
	protected String doInBackground(String... params) {
		String aid = null;
		try {
			// Any failure, such as Play services being absent, leaves aid null, and the record is
			// still sent.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			aid = adInfo.getId();
		} catch (Exception e) {

		}
		return aid;

	}

	@Override
	protected void onPostExecute(String aid) {
		try {
			setDeviceDetail(aid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setDeviceDetail(String advertisementId) throws JSONException {
		JSONObject data = new JSONObject();

		data.put("uuid", Helper.getUuid(context));
		data.put("device_name", Helper.getDeviceName());
		data.put("device_model", Helper.getDeviceModel());
		data.put("app_version", Helper.getAppVersion(context));
		data.put("build_number", Helper.getBuildNumber(context));
		data.put("os_version", Build.VERSION.RELEASE);
		// A null ID drops this key from the record, since JSONObject.put with a null value removes
		// the mapping.
		data.put("advertising_id", advertisementId);
		data.put("event_type", getNativeJSEvent(context, event));
		data.put("android_id", Helper.getAndroidId(context));

		// data.toString() is valid JSON, so it can be passed into the script call as an object
		// literal.
		context.getWebView().loadUrl(
				"javascript:$.TOBI.Analytics.AndroidDeviceCapture("
						+ data.toString() + ")");
	}

	/**
	 * Maps the four known event names to localized labels and gives "" for any other name; event
	 * must not be null.
	 */
	public static String getNativeJSEvent(Context ctx, String event) {

		if (event.equals(Constants.HANDLE_PAGE_LOADED)) {
			return ctx.getString(R.string.launch);
		} else if (event.equals(Constants.HANDLE_SIGNUP_EVENT)) {
			return ctx.getString(R.string.signup);
		} else if (event.equals(Constants.HANDLE_LOGIN_EVENT)) {
			return ctx.getString(R.string.login);
		} else if (event.equals(Constants.HANDLE_SALE_EVENT)) {
			return ctx.getString(R.string.sale);
		} else {
			return "";
		}
	}
}
