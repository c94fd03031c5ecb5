/*
 * Independent static helpers: hex HMAC-SHA1 and SHA-256 digests, PIN checks against a master-key
 * record (SM3/SM4) or a stored MD5, package install/update times, date arithmetic and formatting,
 * fingerprint capability checks, dp/px conversion, and whole-file reads and writes. No state is
 * kept here; stored values come from SharedPreferenceHelper and AppContext. Many helpers catch
 * exceptions and return a fallback ("", 0, false or null) instead of throwing, so callers must
 * check the result rather than rely on an exception.
 */
package com.quarevia.mobiletoken.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.util.SM3Utils;
import com.quarevia.mobiletoken.util.SM4Utils;
import com.quarevia.mobiletoken.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;

public class Common {

    /**
     * Computes HMAC-SHA1 over the message followed by the user id (null treated as empty), encoded
     * with the platform default charset. Returns the 20-byte MAC as 40 lowercase hex characters,
     * or "" if any step throws, such as when the key array is empty.
     */
    public static String calDigest(byte[] key, String message, String userID) {

        String digest = "";
        if (message == null) {
            message = "";
        }
        try {
            if (userID == null)
                userID = "";
            Mac sha1Mac = Mac.getInstance("HmacSHA1");
            // The two parts are joined with no separator, so the MAC covers only the combined
            // string.
            String macData = message + userID;
            Key sk = new SecretKeySpec(key, "HmacSHA1");
            sha1Mac.init(sk);
            byte[] mac = sha1Mac.doFinal(macData.getBytes());
            digest = new String(Hex.toHexString(mac));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    /**
     * Only the user-input PIN type is handled; every other type, and a blank PIN, throws
     * IllegalArgumentException. The PIN's SM3 digest, cut to 16 bytes, is the SM4 key that
     * decrypts the stored master key in ECB mode. The first 8 bytes of the SM3 digest of that
     * result are then compared with the stored digest. A wrong PIN decrypts to different bytes, so
     * the digests differ and the method returns false.
     */
    public static boolean verifyUserPinWithMkInfo(MkInfo mkInfo, String userPin) {
        int pinType = mkInfo.getPinType();
        switch (pinType) {
            case MkInfo.PIN_TYPE_USER_INPUT:

                if (TextUtils.isEmpty(userPin))
                    throw new IllegalArgumentException("pinCode cannot be blank");

                // Truncated to 16 bytes because SM4 uses a 128-bit key, while an SM3 digest is 32
                // bytes.
                byte[] pinKey = Arrays.copyOf(SM3Utils.digest(userPin.getBytes()), 16);

                // decrypt MK with user's pin
                byte[] dmk = SM4Utils.decryptECB(mkInfo.getEncryptedMKInBytes(), pinKey, false);

                // then calculate digest on MK
                byte[] dgstOnMk = Arrays.copyOf(SM3Utils.digest(dmk), 8);

                // Arrays.equals compares content and length, so the stored digest must also be
                // exactly 8 bytes to match.
                return Arrays.equals(dgstOnMk, mkInfo.getDigestInBytes());

            default:
                throw new IllegalArgumentException("Unknown pinType:" + pinType);
        }
    }


    /**
     * Scans every running process for the given pid without stopping early. The result is the
     * process name only if the package manager resolves that name as an installed application;
     * otherwise the result is "".
     */
    public static String getAppPackageName(Context context, int pID) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        String procName = "";
        final PackageManager pm = context.getPackageManager();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            try {
                if (procInfo.pid == pID) {
                    // throws for process names that are not installed packages, leaving procName unchanged
                    ApplicationInfo ai = pm.getApplicationInfo(procInfo.processName, PackageManager.GET_META_DATA);
                    pm.getApplicationLabel(ai);
                    procName = procInfo.processName;
                }
            } catch (Exception e) {
            }
        }
        return procName;
    }

    /**
     * True when the install time equals the last-update time, meaning the package has not been
     * updated since it was installed. If both lookups fail, both values are 0, so this also
     * returns true.
     */
    public static boolean isFirstInstall(Context context) {
        long firstInstallTime = getPackageFirstInstallTime(context);
        long lastUpdateTime = getPackageLastUpdateTime(context);
        return firstInstallTime == lastUpdateTime;
    }

    /**
     * Returns the install time in epoch milliseconds, or 0 if the package lookup throws.
     */
    public static long getPackageFirstInstallTime(Context context) {
        long datatime = 0;
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            datatime = packageInfo.firstInstallTime;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return datatime;
    }

    /**
     * Same lookup as the install-time helper, but returns lastUpdateTime, with the same 0
     * fallback.
     */
    public static long getPackageLastUpdateTime(Context context) {
        long datatime = 0;
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            datatime = packageInfo.lastUpdateTime;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return datatime;
    }

    /**
     * Emits two uppercase hex digits per byte. Masking with 0xFF stops sign extension: byte -1
     * becomes "FF" instead of "FFFFFFFF", and byte 10 gives "a", which is padded to "0A". Unlike
     * calDigest, the output here is uppercase.
     */
    public static String bytesToHexString(byte[] src) {

        StringBuffer stringBuilder = new StringBuffer(src.length);

        for (byte b : src) {

            String hexString = Integer.toHexString(b & 0xFF);
            if (hexString.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hexString.toUpperCase());

        }

        return stringBuilder.toString();

    }

    /**
     * Each time is truncated to whole seconds before subtracting, and the result is positive when
     * s1 is later. For example, 2000 ms and 1999 ms give 2 - 1 = 1 even though they are 1 ms
     * apart.
     */
    public static long secondBetween(Date s1, Date s2) {

        long x = s1.getTime() / 1000;
        long y = s2.getTime() / 1000;
        return x - y;

    }

    /**
     * The format-then-parse round trip drops the time of day in the default time zone. The
     * millisecond gap is then divided by 86,400,000, and the result is positive when bdate is
     * later. For example, 23:59 on one day and 00:01 on the next give 1, not 0.
     */
    public static int daysBetween(Date smdate, Date bdate) throws
            ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        smdate = sdf.parse(sdf.format(smdate));
        bdate = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        long between_days = (time2 - time1) / (1000 * 3600 * 24);
        return Integer.parseInt(String.valueOf(between_days));
    }

    public static String getCurrentTime(String formatString) {
        return formatTime(System.currentTimeMillis(), formatString);
    }

    /**
     * Formats in the default time zone using Locale.CHINA symbols, with a pattern supplied by the
     * caller; an invalid pattern throws IllegalArgumentException.
     */
    public static String formatTime(long time, String formatString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, Locale.CHINA);
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(time);
        return simpleDateFormat.format(ca.getTime());
    }

    /**
     * Compares the MD5 of the entered code with the locally stored MD5 PIN. Any exception,
     * including a NullPointerException when nothing is stored, is logged and yields false.
     */
    public static boolean checkSecurityCode(String securityStr) {
        try {
            String baseSecurityStr = SharedPreferenceHelper.getLocalPINInMD5();
            String md5Str = StringUtils.getMD5String(securityStr);
            return baseSecurityStr.equals(md5Str);
        } catch (Exception ex) {
            LogHelper.e(ex);
        }
        return false;
    }

    /**
     * Needs API 23 or later, fingerprint hardware, and a secure keyguard. On older versions the
     * final SDK check makes the result false regardless of what the compat check reports.
     */
    public static boolean isFingerprintSupported(Context context) {
        boolean fingerprintHardwareFound = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService
                    (Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                fingerprintHardwareFound = fingerprintManager.isHardwareDetected();
            }
        } else {
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
            fingerprintHardwareFound = fingerprintManagerCompat.isHardwareDetected();
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService
                (Context.KEYGUARD_SERVICE);
        // isKeyguardSecure is true only when a PIN, pattern, password or SIM lock protects the
        // device.
        boolean lockedDevice = keyguardManager.isKeyguardSecure();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHardwareFound && lockedDevice;
    }

    /**
     * Reports whether at least one fingerprint is enrolled; below API 23 the answer comes from the
     * compat manager.
     */
    public static boolean hasFingerprints(Context context) {
        boolean hasFingerIsCollected = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService
                    (Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null) {
                hasFingerIsCollected = fingerprintManager.hasEnrolledFingerprints();
            }
        } else {
            FingerprintManagerCompat fingerprintManagerCompat = FingerprintManagerCompat.from(context);
            hasFingerIsCollected = fingerprintManagerCompat.hasEnrolledFingerprints();
        }
        return hasFingerIsCollected;
    }

    /**
     * 根据手机的分辨率从 dp的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the default-charset bytes, or null if
     * the algorithm is unavailable.
     */
    public static String sha256Encrypt(String str) {
        byte[] infoSrc = str.getBytes();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(infoSrc);
            byte[] encryption = md.digest();
            return new String(Hex.toHexString(encryption));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getFormattedDate(long time, DateFormatType dateFormatType) {
        Date date = new Date(time);
        return getFormattedDate(date, dateFormatType);
    }

    /**
     * The long pattern has two spaces between date and time and a trailing space, and these appear
     * verbatim in the output. A null type or ShortType gives the date only.
     */
    public static String getFormattedDate(Date date, DateFormatType dateFormatType) {
        SimpleDateFormat sdf = null;
        if (dateFormatType == DateFormatType.LongType) {
            sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss ", Locale.CHINA);
        } else {
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }
        return sdf.format(date);
    }

    /**
     * Checks only the language code, so every Chinese region or script variant counts as Chinese.
     */
    public static boolean isZh() {
        Locale locale = AppContext.getInstance().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        return language.endsWith("zh");
    }

    /**
     * A null or empty string, or a null file, returns false without touching the disk; otherwise
     * the default-charset bytes are written.
     */
    public static boolean writeToFile(File file, String content) {
        if (TextUtils.isEmpty(content) || null == file)
            return false;
        else
            return writeToFile(file, content.getBytes());
    }

    /**
     * Creates any missing parent directories, deletes an existing file, recreates it, and writes
     * the whole array. A file with no parent makes getParentFile return null; the resulting
     * exception is caught and the method returns false.
     */
    public static boolean writeToFile(File file, byte[] content) {
        FileOutputStream out = null;
        try {
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }

            file.createNewFile();
            out = new FileOutputStream(file);
            out.write(content);
            out.flush();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Decodes as UTF-8; a missing, empty or unreadable file all give "".
     */
    public static String readFileContentInUTF8Str(File file) {
        try {
            byte[] bytes = readFileContentInBytes(file);
            if (bytes != null && bytes.length > 0) {
                return new String(bytes, "UTF-8");
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Sizes the buffer from available() and fills it with a single read. Any exception, such as a
     * missing file, returns null, and the stream is closed in the finally block.
     */
    public static byte[] readFileContentInBytes(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buff = new byte[in.available()];

            in.read(buff);
            return buff;
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Selects the pattern in getFormattedDate: LongType gives date plus time, and anything else
     * gives the date only.
     */
    public enum DateFormatType {
        LongType,
        ShortType
    }
}
