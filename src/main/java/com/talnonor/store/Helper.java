/*
 * Static lookups that fill the device record: build fields from Build, version data from the
 * package manager, and IDs from system settings and a UUID factory. If the package can't be found,
 * the version lookups fall back to "0" and 0.
 */
package com.talnonor.store;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class Helper {

	public static String getDeviceName() {
		// Manufacturer and model joined by a single space.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getAppVersion(Context context) {
		String versionName = "0";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionName;
	}

	public static int getBuildNumber(Context context) {
		int buildNumber = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			buildNumber = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return buildNumber;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUuid(Context context) {
		// Creates a new factory on each call and returns its UUID in string form.
		return new DeviceUuidFactory(context).getDeviceUuid().toString();
	}
}
