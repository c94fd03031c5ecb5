/*
 * Supplies a persistent device identifier and a stored push receiver id, choosing the storage by
 * API level. Before Android 10 (API 29) the values live in files in a folder at the external
 * storage root, and the device id is also mirrored into SharedPreferenceHelper. From 29 on, only
 * SharedPreferenceHelper is used. The public methods are synchronized on the class, so one thread
 * at a time reads, generates and stores an id.
 */
package com.quarevia.mobiletoken.helper;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.quarevia.mobiletoken.util.Common;

import java.io.File;
import java.util.UUID;

public class DeviceInfoHelper {

    public static synchronized String getDeviceId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getDeviceIdInnerAfter29();
        } else {
            return getDeviceIdInnerBefore29();
        }
    }

    private static String getDeviceIdInnerBefore29() {
        // The folder is created when missing, before the file is read or written.
        File appDir = new File(Environment.getExternalStorageDirectory(), "com.quarevia.mobiletoken");
        File deviceIdFile = new File(appDir, "deviceId");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        // A non-empty value in the file takes priority and is copied into preferences so both
        // stores agree.
        String deviceId = Common.readFileContentInUTF8Str(deviceIdFile);
        if (TextUtils.isEmpty(deviceId)) {
            // When the file is empty or unreadable, preferences are tried next, and only if both
            // are empty is a random UUID made.
            deviceId = SharedPreferenceHelper.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferenceHelper.setDeviceId(deviceId);
            }

            // The file is rewritten in both fallback cases, so later calls find the id there
            // first.
            Common.writeToFile(deviceIdFile, deviceId);
        } else {
            SharedPreferenceHelper.setDeviceId(deviceId);
        }

        LogHelper.e("getDeviceIdInnerBefore29: " + deviceId);
        return deviceId;
    }

    private static String getDeviceIdInnerAfter29() {
        // On API 29 and up the id lives only in preferences, and the first call creates and stores
        // a new UUID.
        String deviceId = SharedPreferenceHelper.getDeviceId();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferenceHelper.setDeviceId(deviceId);
        }
        LogHelper.e("getDeviceIdInnerBefore29: " + deviceId);
        return deviceId;
    }

    public static synchronized boolean savePushReceiverId(String receiverId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return savePushReceiverIdInnerAfter29(receiverId);
        } else {
            return savePushReceiverIdInnerBefore29(receiverId);
        }
    }

    private static boolean savePushReceiverIdInnerBefore29(String receiverId) {
        File appDir = new File(Environment.getExternalStorageDirectory(), "com.quarevia.mobiletoken");
        File pushReceiverIdFile = new File(appDir, "pushReceiverId");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        // Returns whatever Common.writeToFile reports. On these versions the id goes only to the
        // file and not to preferences.
        return Common.writeToFile(pushReceiverIdFile, receiverId);
    }

    private static boolean savePushReceiverIdInnerAfter29(String receiverId) {
        try {
            // Any exception from the preference write is turned into a false result instead of
            // being thrown.
            SharedPreferenceHelper.setPushReceiverId(receiverId);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public static synchronized String getPushReceiverId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getPushReceiverIdInnerAfter29();
        } else {
            return getPushReceiverIdInnerBefore29();
        }
    }

    /**
     * The class monitor is reentrant, so calling this from the synchronized public method does not
     * block.
     */
    private static synchronized String getPushReceiverIdInnerBefore29() {
        File appDir = new File(Environment.getExternalStorageDirectory(), "com.quarevia.mobiletoken");
        File pushReceiverIdFile = new File(appDir, "pushReceiverId");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        // Reads only the file, so the result matches what savePushReceiverIdInnerBefore29 wrote.
        return Common.readFileContentInUTF8Str(pushReceiverIdFile);
    }

    private static synchronized String getPushReceiverIdInnerAfter29() {
        return SharedPreferenceHelper.getPushReceiverId();
    }


}
