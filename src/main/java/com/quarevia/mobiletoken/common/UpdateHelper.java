/*
 * Decides whether a newer app release exists by turning the installed versionName and a given
 * version string into single integers and comparing them. It also supplies the fixed update-check
 * URL and reads the installed version name.
 */
package com.quarevia.mobiletoken.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class UpdateHelper {

	public static String getAppUpdateURL(){
		return "https://mtc.tokenvendor.example/mtc/rest/app/1/latest?platform=Android";
	}
	
	public static String getAppVersion(Context context)
			throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		return info.versionName;		
	}

	/**
	 * Any failure, such as a non-numeric version part or a missing package, is logged and reported
	 * as not updatable.
	 */
	public static boolean isUpdatable(Context context, String latestVersion) {
		boolean result = false;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			String version = info.versionName;
			if (getLongVersionCode(latestVersion) > getLongVersionCode(version))
				result = true;
		} catch (Exception e) {
			Log.d("update", e.getMessage());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Parts are weighted 1,000,000, 1,000 and 1, so "2.3.15" gives 2,003,015. A fourth part gets
	 * weight 0, and a part of 1000 or more spills into the next place.
	 */
	public static int getLongVersionCode(String version) {
		String[] array = version.split("\\.");
		int longVersionCode = 0;
		int pow = (int) Math.pow(10, 6);
		for (String string : array) {
			 
			longVersionCode += Integer.parseInt(string) * pow;
			pow = pow / 1000;
		}
		return longVersionCode;
	}
}
