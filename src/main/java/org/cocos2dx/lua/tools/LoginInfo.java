/*
 * Collects telephony identifiers, screen size and build details into a shared PhoneInfo and
 * serialises them as one flat JSON object in the static phoneinfo buffer, which init clears and
 * rebuilds on each call. jsonInt and jsonString each produce a single quoted key/value pair, and
 * init joins them with commas inside braces. Numbers are quoted too, so every value in the object
 * is a JSON string.
 */
package org.cocos2dx.lua.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class LoginInfo {
	public static PackageInfo pi;
	private static PhoneInfo info = new PhoneInfo();
	public static StringBuilder phoneinfo = new StringBuilder();

	public static String jsonInt(String label, int value) {
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		sb.append(label);
		sb.append("\":\"");
		sb.append(value);
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * A null value becomes an empty string; label and value are appended as they are, with no
	 * escaping.
	 */
	public static String jsonString(String label, String value) {
		if (value == null)
			value = "";
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		sb.append(label);
		sb.append("\":\"");
		sb.append(value);
		sb.append("\"");
		return sb.toString();
	}

	public static void init(Context context) {
		// Clearing first keeps a repeated init from appending a second object to the buffer.
		phoneinfo.setLength(0);
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			info.device = tm.getDeviceId();
			info.mobile = tm.getLine1Number();
			info.imsi = tm.getSubscriberId();
			// Missing or empty telephony values, and any exception thrown while reading them (for
			// example a SecurityException without the phone permission), fall back to the NO_IMEI,
			// NO_MOBILE and NO_IMSI placeholders.
			if (info.device == null || info.device.length() == 0)
				info.device = "NO_IMEI";
			if (info.mobile == null || info.mobile.length() == 0)
				info.mobile = "NO_MOBILE";
			if (info.imsi == null || info.imsi.length() == 0)
				info.imsi = "NO_IMSI";
		} catch (Exception e) {
			e.printStackTrace();
			info.device = "NO_IMEI";
			info.mobile = "NO_MOBILE";
			info.imsi = "NO_IMSI";
		}
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		info.height = dm.heightPixels;
		info.width = dm.widthPixels;
		info.brand = Build.BRAND;
		info.model = Build.MODEL;
		// androidId gets no placeholder; if it is null, jsonString writes it as an empty string.
		info.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		phoneinfo.append("{");
		phoneinfo.append(jsonInt("height", info.height) + ",");
		phoneinfo.append(jsonInt("width", info.width) + ",");
		phoneinfo.append(jsonString("brand", info.brand) + ",");
		phoneinfo.append(jsonString("model", info.model) + ",");
		phoneinfo.append(jsonString("device", info.device) + ",");
		phoneinfo.append(jsonString("mobile", info.mobile) + ",");
		phoneinfo.append(jsonString("imsi", info.imsi) + ",");
		phoneinfo.append(jsonString("androidId", info.androidId));
		phoneinfo.append("}");

		LogCxx.i("LoginInfo", phoneinfo.toString());
	}
}
