/*
 * Reads the installed package's version name and code for display, and decides whether a remote
 * dotted version is newer by turning it and the installed version name into integers with
 * getLongVersionCode.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.Locale;

public class UpdateHelper {
    public static String getAppVersion(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionName;
    }

    public static int getAppVersionCode(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        return packageInfo.versionCode;
    }

    public static String getReadableAppVersion(Context context) {
        try {
            String versionName = getAppVersion(context);
            int versionCode = getAppVersionCode(context);
            // Formats with the default locale, so version name 1.2.3 and code 45 give "V
            // 1.2.3(45)"; any failure returns "error" instead.
            return String.format(Locale.getDefault(), "V %s(%d)", versionName, versionCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "error";
        }
    }

    public static boolean isUpdatable(Context context, String remoteVersion) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String currentVersion = packageInfo.versionName;
            // Strictly greater only: equal versions, or any exception such as a non-numeric
            // segment, leave the result false.
            if (getLongVersionCode(remoteVersion) > getLongVersionCode(currentVersion)) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.d("update \uff1a" + ex.getMessage());
        }
        return result;
    }

    /**
     * Weights segments by 1,000,000, 1,000 and 1, so "1.2.3" becomes 1,002,003; a fourth segment
     * gets weight 0, and an empty or non-numeric segment throws NumberFormatException.
     */
    public static int getLongVersionCode(String version) {
        String[] split = version.split("\\.");
        int versionCode = 0;
        int base = 1_000_000;
        for (String str : split) {
            int value = Integer.parseInt(str);
            versionCode += value * base;
            base /= 1000;
        }
        return versionCode;
    }
}
