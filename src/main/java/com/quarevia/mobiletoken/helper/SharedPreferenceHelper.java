/*
 * Reads and writes the app's persisted settings as strings in one private preferences file named
 * "lock", which it gets from the AppContext singleton on each call. Each value sits under a fixed
 * key. On/off switches store "true" or "false" and count anything except a case-insensitive
 * "true", including a missing key, as off. Objects are stored as Gson JSON, and id lists are
 * joined with ';'. Prompts tied to a version store the app version at which they were handled, so
 * a new version resets them.
 */
package com.quarevia.mobiletoken.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.util.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferenceHelper {

    private static final String EMPTY_VALUE = "";
    /**
     * Switches compare against this value ignoring case.
     */
    private static final String OPEN_VALUE = "true";
    private static final String CLOSE_VALUE = "false";


    public static String getTopMobileTokenDigest() {
        return getStringValueOfKey("top_mobile_token_digest_key");
    }

    public static void saveTopMobileTopDigest(String digest) {
        putStringValue("top_mobile_token_digest_key", digest);
    }

    /**
     * Hashes through StringUtils.getMD5String, and any NoSuchAlgorithmException is passed up to
     * setLocalPIN.
     */
    private static void saveLocalPINInMD5(String pin) throws NoSuchAlgorithmException {
        putStringValue("security_lock_key",StringUtils.getMD5String(pin));
    }

    @Deprecated
    public static String getLocalPINInMD5(Context context) {
        return getStringValueOfKey("security_lock_key");
    }

    /**
     * hasLocalPIN relies on this hashed key, not on the plain one.
     */
    public static String getLocalPINInMD5() {
        return getStringValueOfKey("security_lock_key");
    }

    public static String getLocalPIN(){
        return getStringValueOfKey("security_lock_without_md5_key");
    }

    public static void setLocalPIN(String localPIN){
        try {
            // The plain PIN is written first and the hash second. If either step throws, both keys
            // are blanked, so a plain PIN is not left without its hash.
            putStringValue("security_lock_without_md5_key", localPIN);
            saveLocalPINInMD5(localPIN);
        } catch (Exception e) {
            clearLocalPIN();
        }
    }

    @Deprecated
    public static boolean isSecurityPsdEmpty(Context context) {
        // Returns true when no hashed PIN is stored or it is "".
        return StringUtils.isEmpty(getLocalPINInMD5(context));
    }

    public static boolean hasLocalPIN(){
        return !StringUtils.isEmpty(getLocalPINInMD5());
    }

    @Deprecated
    public static boolean hasLocalPIN(Context context) {
        return !StringUtils.isEmpty(getLocalPINInMD5(context));
    }

    /**
     * Writes "" instead of removing the keys. hasLocalPIN treats "" the same as a missing key.
     */
    public static void clearLocalPIN(){
        putStringValue("security_lock_key","");
        putStringValue("security_lock_without_md5_key","");
    }

    public static void openFingerprintLock(Context context) {
        putStringValue("fingerprint_lock_key", OPEN_VALUE);
    }

    public static void closeFingerprintLock(Context context) {
        putStringValue("fingerprint_lock_key", CLOSE_VALUE);
    }

    public static boolean isFingerprintLockOpened(Context context) {
        String valueStr = getStringValueOfKey("fingerprint_lock_key");

        // A missing key yields null, and the emptiness check rejects it before equalsIgnoreCase is
        // called.
        return !StringUtils.isEmpty(valueStr) && valueStr.equalsIgnoreCase(OPEN_VALUE);
    }

    public static String[] getAllowedAccessAppIdList(Context context) {
        // Returns null, not an empty array, for a null context or when nothing is stored.
        if (context == null) return null;
        String appIdStr = getStringValueOfKey("allowedAccessAppIds");
        // Ids are kept as one ';'-separated string, so "a;b" reads back as [a, b].
        return TextUtils.isEmpty(appIdStr) ? null : appIdStr.split(";");
    }

    public static void addAllowedAccessAppId(Context context, String appId) {
        if (TextUtils.isEmpty(appId) || context == null) return;
        String appIdStr = getStringValueOfKey("allowedAccessAppIds");
        if (TextUtils.isEmpty(appIdStr)) {
            putStringValue("allowedAccessAppIds", appId);
        } else {
            // Added unless it equals one of the stored ids.
            if (!Arrays.asList(appIdStr.split(";")).contains(appId)) {
                // Appends with a ';' separator, so a stored "a" plus "b" becomes "a;b".
                putStringValue("allowedAccessAppIds", appIdStr + ";" + appId);
            }
        }
    }

    public static boolean isNeedShowUseIntroduction() {
        try {
            //当前版本使用记录是否与记录中的相同，如果相同说明之前更新过了，如果之前更新过，全部都
            //按照当前版本来，True为需要显示
            String versionStr = getStringValueOfKey("use_introduction_key");
            // Any stored version that differs from the current one, ignoring case, means the
            // prompt is shown again, and so does a missing one, because equalsIgnoreCase(null) is
            // false. For example, stored 1.0 with current 1.1 returns true.
            return !UpdateHelper.getAppVersion(AppContext.getInstance()).equalsIgnoreCase(versionStr);
        } catch (Exception e) {
            e.printStackTrace();
            // If the version lookup fails, the introduction is shown.
            return true;
        }
    }

    public static void closeShowUseIntroduction() {
        try {
            // Records the current version, so isNeedShowUseIntroduction returns false until the
            // app version changes.
            putStringValue("use_introduction_key", UpdateHelper.getAppVersion(AppContext.getInstance()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNeedShowUserPrivacyPolicy() {
        try {
            //当前版本使用记录是否与记录中的相同，如果相同说明之前更新过了，如果之前更新过，全部都
            //按照当前版本来，True为需要显示
            String versionStr = getStringValueOfKey("agree_user_privacy_policy_key");
            // Uses the same version rule as the introduction check, under a separate key.
            return !UpdateHelper.getAppVersion(AppContext.getInstance()).equalsIgnoreCase(versionStr);
        } catch (Exception e) {
            e.printStackTrace();
            // If the version lookup fails, the policy prompt is shown.
            return true;
        }
    }

    public static void saveAgreeUserPrivacyPolicy() {
        try {
            putStringValue("agree_user_privacy_policy_key", UpdateHelper.getAppVersion(AppContext.getInstance()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isDisagreeRequestPermission() {
        try {
            //当前版本否与记录中的相同，如果相同说明之前更新过了，如果之前拒绝过，全部都
            //按照当前版本来，false为需要显示
            String versionStr = getStringValueOfKey("disagree_request_permission_key");
            // The logic is inverted compared with the checks above. It is true only when the
            // refusal was recorded under the current version, so after an upgrade it returns false
            // again.
            return UpdateHelper.getAppVersion(AppContext.getInstance()).equalsIgnoreCase(versionStr);
        } catch (Exception e) {
            e.printStackTrace();
            // If the version lookup fails, no refusal is reported.
            return false;
        }
    }

    public static void saveDisagreeRequestPermission() {
        try {
            putStringValue("disagree_request_permission_key", UpdateHelper.getAppVersion(AppContext.getInstance()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveMkInfo(MkInfo mkInfo) {
        String value = new Gson().toJson(mkInfo);
        putStringValue("mkinfo_key", value);
    }

    public static void clearMkInfo() {
        putStringValue("mkinfo_key", "");
    }

    /**
     * Returns null when nothing or "" is stored. A value that is not valid JSON makes Gson throw.
     */
    public static MkInfo getMkInfo() {
        MkInfo mkInfo = null;
        String value = getStringValueOfKey("mkinfo_key");
        if (TextUtils.isEmpty(value)) {
            return mkInfo;
        }
        mkInfo = new Gson().fromJson(value, MkInfo.class);
        return mkInfo;
    }

    public static void saveRememberNoDialogForSettingTopToken() {
        putStringValue("remember_no_dialog_for_top_token", "true");
    }

    public static void deleteRememberNoDialogForSettingTopToken() {
        putStringValue("remember_no_dialog_for_top_token", "");
    }

    public static boolean isRememberNoDialogForSettingTopToken() {
        // Putting the constant first handles the null returned for a missing key.
        return "true".equalsIgnoreCase(getStringValueOfKey("remember_no_dialog_for_top_token"));
    }

    public static boolean isNotificationWidgetOpened() {
        String valueStr = getStringValueOfKey("notification_widget_key");

        return !StringUtils.isEmpty(valueStr) && valueStr.equalsIgnoreCase(OPEN_VALUE);
    }

    public static void openNotificationWidget() {
        putStringValue("notification_widget_key", OPEN_VALUE);
    }

    public static void closeNotificationWidget() {
        putStringValue("notification_widget_key", CLOSE_VALUE);
    }


    /**
     * Holds the '#'-joined payload list kept by RecentPushMsgPayloadHelper.
     */
    public static synchronized String getRecentPushMsgPayloads() {
        return getStringValueOfKey("RECENT_PUSH_MSG_PAYLOAD");
    }

    public static synchronized void setRecentPushMsgPayloads(String payloads) {
        putStringValue("RECENT_PUSH_MSG_PAYLOAD", payloads);
    }

    /**
     * Holds the generated id that DeviceInfoHelper reads and writes.
     */
    public static synchronized String getDeviceId() {
        return getStringValueOfKey("CUSTOM_DEVICE_ID");
    }

    public static synchronized void setDeviceId(String deviceId) {
        putStringValue("CUSTOM_DEVICE_ID", deviceId);
    }

    public static synchronized String getPushReceiverId() {
        return getStringValueOfKey("PUSH_RECEIVER_ID");
    }

    public static synchronized void setPushReceiverId(String pushReceiverId) {
        putStringValue("PUSH_RECEIVER_ID", pushReceiverId);
    }

    /**
     * The service counts as enabled exactly when a non-empty session id is stored, so clearing the
     * id turns it off.
     */
    public static boolean isCloudTokenServiceEnabled() {
        return !TextUtils.isEmpty(SharedPreferenceHelper.getCloudTokenRequestSessionId());
    }

    public static synchronized String getCloudTokenRequestSessionId(){
        String value = getStringValueOfKey("session_id_for_cloud_token");
        // Logs only whether a session id is present, never its value.
        LogHelper.e("SESSION_ID_FOR_CLOUD_TOKEN: " + (TextUtils.isEmpty(value) ? "empty" : "present"));
        return value;
    }

    public static synchronized void clearCloudTokenRequestSessionId() {
        // Stores "", which makes isCloudTokenServiceEnabled return false.
        saveCloudTokenRequestSessionId("");
    }

    public static synchronized void saveCloudTokenRequestSessionId(String sessionId) {
        putStringValue("session_id_for_cloud_token", sessionId);
    }

    public static synchronized void clearCloudTokens() {
        // Passing null makes saveCloudTokens store "".
        saveCloudTokens(null);
    }

    public static synchronized void saveCloudTokens(List<CloudToken> cloudTokens) {
        String cloudTokenStr = "";
        // Null and empty lists are both stored as "", and getCloudTokens reads that back as an
        // empty list.
        if (cloudTokens != null && !cloudTokens.isEmpty()) {
            cloudTokenStr = new Gson().toJson(cloudTokens);
        }
        LogHelper.d("saveCloudTokens: " + cloudTokenStr);
        putStringValue("cloud_tokens", cloudTokenStr);
    }

    public static synchronized List<CloudToken> getCloudTokens() {
        List<CloudToken> result = new ArrayList<>();
        String cloudTokenStr = getStringValueOfKey("cloud_tokens");
        if (!TextUtils.isEmpty(cloudTokenStr)) {
            // The TypeToken keeps the generic element type, so Gson builds CloudToken objects
            // rather than generic maps.
            result = new Gson().fromJson(cloudTokenStr, new TypeToken<List<CloudToken>>() {
            }.getType());
        }
        LogHelper.d("getCloudTokens: " + result);
        return result;
    }


    // app widget switch
    public static boolean isAppWidgetEnabled() {
        String valueStr = getStringValueOfKey("app_widget_enabled_key");
        return !TextUtils.isEmpty(valueStr) && valueStr.equalsIgnoreCase(OPEN_VALUE);
    }

    public static void enableAppWidget() {
        putStringValue("app_widget_enabled_key", OPEN_VALUE);
    }

    public static void disableAppWidget() {
        putStringValue("app_widget_enabled_key", CLOSE_VALUE);
    }


    private static SharedPreferences getSharedPreferences() {
        // The file is looked up on every call. Android caches SharedPreferences instances by name,
        // so this does not reload from disk.
        return AppContext.getInstance().getSharedPreferences("lock", Context.MODE_PRIVATE);
    }

    private static String getStringValueOfKey(String key) {
        SharedPreferences preferences = getSharedPreferences();
        // Missing keys return null, which each caller has to handle.
        return preferences.getString(key, null);
    }

    private static void putStringValue(String key, String value) {
        SharedPreferences preferences = getSharedPreferences();
        // putString with a null value removes the key. commit() writes to disk synchronously on
        // the calling thread before it returns.
        preferences.edit().putString(key, value).commit();
    }
}
