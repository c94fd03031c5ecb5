/*
 * Reads device facts from the platform: the OS release and its major part, brand, model, Bluetooth
 * adapter name and default-locale language. getDistribution and getDeviceName return an empty
 * string on failure.
 */
package com.quarevia.mobiletoken.util;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.util.Locale;

public class DeviceInfoUtils {
    public static String getOSVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDistribution(){
        String distribution = "";
        try{
            // Keeps the text before the first dot, so "10.0.1" gives "10"; a release with no dot
            // is returned whole.
            distribution = Build.VERSION.RELEASE.split("\\.")[0];
        }catch (Exception e){
            e.printStackTrace();
        }
        return distribution;
    }

    public static String getBrand(){
        return android.os.Build.BRAND;
    }

    public static String getModel(){
        return android.os.Build.MODEL;
    }

    public static String getDeviceName(){
        String deviceName = "";
        try{
            // A device without Bluetooth has no default adapter, and the resulting exception
            // leaves the name empty.
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        }catch (Exception e){
        }
        return deviceName;

    }

    public static String getDeviceLocale(){
        return Locale.getDefault().getLanguage();
    }
}
