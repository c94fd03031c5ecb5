/*
 * Thin wrappers that report the OS release, brand, model, Bluetooth adapter name and default
 * language for describing the device. The major-version and device-name helpers catch exceptions
 * and return "" instead.
 */
package com.quarevia.mobiletoken.utils;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import java.util.Locale;

public class DeviceInfoUtils {
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDistribution() {
        String version = "";
        try{
            // Keeps the text before the first dot: "8.1.0" gives "8", and "11" stays "11".
            version = Build.VERSION.RELEASE.split("\\.")[0];
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return version;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        String deviceName = "";
        try{
            BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on devices without Bluetooth; the resulting exception
            // is caught, leaving "".
            deviceName = myDevice.getName();
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return deviceName;
    }

    public static String getDeviceLocale() {
        return Locale.getDefault().getLanguage();
    }
}
