/*
 * Static helpers used across the app. They cover keyed HMAC-SHA1 and SHA-256/MD5 hex digests, a
 * PIN check against key data, package install and update times, the signing certificate, time and
 * date formatting, fingerprint capability checks, density conversions, and whole-file reads and
 * writes. The class has no fields, so the methods share no state; each call gets what it needs
 * from the passed Context, AppContext or SharedPreferenceHelper. Many methods catch failures and
 * return a fallback value (empty string, 0, false or null) instead of throwing.
 */
package com.quarevia.mobiletoken.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.util.encoders.Hex;

public class Common {


    /**
     * 计算并输出摘要算法结果 摘要算法为 HmacSHA1
     *
     * @param secret 摘要算法key
     * @param counterByte counter的字符串
     * @param timeByte 时间戳的字符串
     * @return 摘要算法结果
     */
    public static String calDigest(byte[] secret, String counterByte, String timeByte) {
        // Stays empty if the MAC cannot be built or run, so an empty result means failure, not a
        // digest.
        String digest = "";
        if (counterByte == null) counterByte = "";
        if (timeByte == null) timeByte = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The MAC covers the counter text followed by the time text, encoded with the platform
            // default charset. A null argument counts as empty, so calDigest(k, null, "42") equals
            // calDigest(k, "", "42"). The 20-byte result becomes 40 lowercase hex characters.
            byte[] result = mac.doFinal((counterByte + timeByte).getBytes());
            digest = org.bouncycastle.util.encoders.Hex.toHexString(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * 验证用户PIN是否正确
     *
     * @param mkInfo    应答Data数据
     * @param userPinCode 用户PIN
     * @return 若用户PIN错误返回false；Pin正确返回true
     */
    public static boolean verifyUserPinWithMkInfo(MkInfo mkInfo, String userPinCode) {
        // Only the user-input PIN type is handled. Any other type, or a blank PIN for that type,
        // raises IllegalArgumentException instead of returning false.
        int pinType = mkInfo.getPinType();
        switch (pinType) {
            case MkInfo.PIN_TYPE_USER_INPUT:
                // 用PIN的SM3摘要解密主密钥，再将其SM3摘要与下发的摘要进行比对
                if (TextUtils.isEmpty(userPinCode)) {
                    throw new IllegalArgumentException("pinCode cannot be blank");
                }
                byte[] pinKey = SM3Utils.digest(userPinCode.getBytes());
                // The first 16 bytes of the PIN's SM3Utils digest become the key for
                // SM4Utils.decryptECB.
                pinKey = Arrays.copyOf(pinKey, 16);
                byte[] masterKey = SM4Utils.decryptECB(mkInfo.getEncryptedMKInBytes(), pinKey, false);
                byte[] masterKeyDigest = SM3Utils.digest(masterKey);
                // Only the first 8 bytes of the recovered key's digest are compared with the
                // digest in mkInfo, so the PIN counts as correct when those 8 bytes match exactly.
                masterKeyDigest = Arrays.copyOf(masterKeyDigest, 8);
                return Arrays.equals(masterKeyDigest, mkInfo.getDigestInBytes());
            default:
                throw new IllegalArgumentException("Unknown pinType:" + pinType);
        }
    }

    /**
     * 获取指定进程号对应的进程名
     *
     */
    public static String getAppPackageName(Context context, int pid) {
        // Stays empty when no running process has this pid.
        String processPackageName = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
        PackageManager packageManager = context.getPackageManager();
        for (ActivityManager.RunningAppProcessInfo info : apps) {
            try {
                if (info.pid == pid) {
                    // The label is not kept. getApplicationInfo throws for a process name that is
                    // not an installed package, and the empty catch then skips that process, so
                    // the name stays unset.
                    packageManager.getApplicationLabel(packageManager.getApplicationInfo(info.processName, PackageManager.GET_META_DATA));
                    processPackageName = info.processName;
                }
            } catch (Exception e) {

            }
        }
        return processPackageName;
    }

    /**
     * 检查当前应用是否为第一次安装（FirstInstallTime与LastUpdateTime相等）
     *
     */
    public static boolean isFirstInstall(Context context) {
        // Both values come from the same package info and stay equal until the app is updated. If
        // both lookups fail, each returns 0, which also reads as a first install.
        return getPackageFirstInstallTime(context) == getPackageLastUpdateTime(context);
    }

    /**
     * 获取应用程序安装时间
     *
     */
    public static long getPackageFirstInstallTime(Context context) {
        long firstInstallTime = 0;
        String packageName = context.getPackageName();
        try {
            firstInstallTime = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstInstallTime;
    }

    /**
     * 获取应用程序最近更新时间
     *
     */
    public static long getPackageLastUpdateTime(Context context) {
        long lastUpdateTime = 0;
        String packageName = context.getPackageName();
        try {
            lastUpdateTime = context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastUpdateTime;
    }

    /**
     *  16进制数据
     *
     */
    public static String bytesToHexString(byte[] src) {
        StringBuffer stringBuilder = new StringBuffer(src.length);
        for (byte aSrc : src) {
            // Masking with 0xFF maps negative bytes to 80..FF, and values below 0x10 get a leading
            // zero, so {0x0A, -1} gives "0AFF".
            String str = Integer.toHexString(aSrc & 0xFF);
            if (str.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(str.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * 时间差
     *
     */
    public static long  secondBetween(Date date1, Date date2) {
        // Each time is cut to whole seconds before subtracting, so 1999 ms and 1000 ms give 0. The
        // result is positive when date1 is later.
        return date1.getTime()/1000 - date2.getTime()/1000;
    }

    /**
     * 相差天数
     *
     */
    public static int daysBetween(Date smdate, Date bdate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Formatting and parsing back through yyyy-MM-dd drops the time of day, so the difference
        // counts calendar days; 23:00 on one day to 01:00 the next gives 1.
        smdate = sdf.parse(sdf.format(smdate));
        bdate = sdf.parse(sdf.format(bdate));
        Calendar cal = Calendar.getInstance();
        cal.setTime(smdate);
        long time1 = cal.getTimeInMillis();
        cal.setTime(bdate);
        long time2 = cal.getTimeInMillis();
        // Dividing by 86,400,000 ms truncates toward zero. The result is positive when bdate is
        // later.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);

        return Integer.parseInt(String.valueOf(between_days));
    }

    /**
     * 根据传入的字符串和系统时间，获取一个格式化后的时间字符串
     *
     */
    public static String getCurrentTime(String dateFormat) {
        return formatTime(System.currentTimeMillis(), dateFormat);
    }

    public static String formatTime(long utc, String parttern) {
        SimpleDateFormat sdf = new SimpleDateFormat(parttern, Locale.CHINA);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(utc);
        return sdf.format(c.getTime());
    }

    /**
     * 验证安全码是否和应用密码一致
     *
     */
    public static boolean checkSecurityCode(String PIN) {
        //  校验安全码和应用密码是否相同
        try {
            // The stored PIN is an MD5 string, so the candidate is hashed with
            // StringUtils.getMD5String before comparing. Any exception, including a null stored
            // value, gives false.
            String appPIN = SharedPreferenceHelper.getLocalPINInMD5();
            return (appPIN.equals(StringUtils.getMD5String(PIN)));
        } catch (Exception e) {
            LogHelper.e(e);
        }
        return false;
    }

    /**
     * 检测设备是否支持生物识别
     *
     */
    public static boolean isFingerprintSupported(Context context) {
        boolean bIsFingerprintSupported = false;

        boolean lFpHwAvailable = false;
        // Below API 23 the compat manager is still queried, but the later check needs API 23 or
        // above, so older devices always report false.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            lFpHwAvailable = (fingerprintManager != null) && fingerprintManager.isHardwareDetected();
        } else {
            androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context);
            lFpHwAvailable = fingerprintManager.isHardwareDetected();
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean lIsKeyguardSecure = keyguardManager.isKeyguardSecure();

        // Support needs API 23+, fingerprint hardware and a secure lock screen, all three
        // together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && lFpHwAvailable && lIsKeyguardSecure) {
            bIsFingerprintSupported = true;
        }

        return bIsFingerprintSupported;
    }

    /**
     * 检测设备是否有指纹
     *
     */
    public static boolean hasFingerprints(Context context) {
        boolean bHasFingerprints = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // A null manager on API 23+ counts as having no enrolled fingerprints.
            bHasFingerprints = (fingerprintManager != null) && fingerprintManager.hasEnrolledFingerprints();
        } else {
            androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(context);
            bHasFingerprints = fingerprintManager.hasEnrolledFingerprints();
        }

        return bHasFingerprints;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 is 27.5 + 0.5,
        // giving 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: 28 px at density 2.75 is about 10.18 + 0.5, truncated to
        // 10 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 相关应用年月日格式
     */
    public enum DateFormatType
    {
        /**
         * In getFormattedDate, LongType gives date and time and ShortType gives the date only.
         */
        LongType,
        ShortType
    };

    /**
     * 计算SHA-256摘要，返回十六进制字符串
     *
     */
    public static String sha256Encrypt(String strSrc) {
        MessageDigest md = null;
        // getBytes uses the platform default charset. The result is 64 lowercase hex characters,
        // or null if SHA-256 is unavailable.
        byte[] bt = strSrc.getBytes();
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(bt);
            return org.bouncycastle.util.encoders.Hex.toHexString(md.digest()); // to HexString
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**相关应用年月日格式
     */
    public static String getFormattedDate(long utc, DateFormatType type)
    {
        // Wraps the epoch-millisecond value in a Date and delegates.
        return getFormattedDate(new Date(utc), type);
    }

    /**相关应用年月日格式
     */
    public static String getFormattedDate(Date date, DateFormatType type)
    {
        SimpleDateFormat sdf;
        // Any type other than LongType, including null, gives the date-only form. The long pattern
        // has two spaces before the time and a trailing space.
        if (type == DateFormatType.LongType)
            sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss ", Locale.CHINA);
        else
            sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        return sdf.format(date);
    }

    /**当前语言是否为中文
     */
    public static boolean isZh()
    {
        Locale locale = AppContext.getInstance().getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // The language code is tested with endsWith; the locale's country does not take part.
        if (language.endsWith("zh"))
            return true;
        else
            return false;
    }

    public static boolean writeToFile(File file, String content) {
        // Empty text or a null file returns false without touching the disk. Text is encoded with
        // the platform default charset.
        if (TextUtils.isEmpty(content) || file == null) return false;
        return writeToFile(file, content.getBytes());
    }

    public static boolean writeToFile(File file, byte[] content) {
        FileOutputStream fileOutputStream = null;
        try {
            File parentFile = file.getParentFile();
            // A file with no parent path makes getParentFile return null; the resulting exception
            // is caught and false is returned.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            // The old file is deleted and recreated, so the write replaces earlier content instead
            // of appending to it.
            if (file.exists()) file.delete();
            file.createNewFile();

            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content);
            fileOutputStream.flush();

            // True only when every step succeeded; the stream is closed in finally either way.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return false;
    }


    /**
     * 按照UTF-8格式读文件流
     */
    public static String readFileContentInUTF8Str(File srcFile) {
        try {
            byte[] bytes = readFileContentInBytes(srcFile);
            // A missing, unreadable or empty file all give an empty string.
            if(bytes == null ||  bytes.length <=0) return "";
            return new String(bytes, "UTF-8");
        } catch (Exception e) {

        }
        return "";
    }

    /**
     *读文件流
     */
    public static byte[] readFileContentInBytes(File srcFile) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(srcFile);
            // The buffer is sized from available() and filled by one read call; any exception
            // returns null.
            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            return buffer;
        } catch (Exception e) {

        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 获取应用签名
     * @param context 上下文
     * @return  签名数据，获取失败返回null
     */
    public static byte[] getSignature(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] sigs = packageInfo.signatures;
            // Only the first signer certificate is used. Any failure, such as an empty signature
            // array, returns null.
            return sigs[0].toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     *应用签名的MD5十六进制字符串
     */
    public static String getSignatureWithMD5ByHex(Context context) {
        byte[] signature = getSignature(context);
        if (signature != null) {
            // MD5 of the certificate bytes through the Bouncy Castle digest gives 16 bytes, shown
            // as 32 lowercase hex characters. When no signature was found, the result is an empty
            // string instead.
            Digest digest = new MD5Digest();
            digest.update(signature, 0, signature.length);
            byte[] digestValue = new byte[digest.getDigestSize()];
            digest.doFinal(digestValue, 0);
            return Hex.toHexString(digestValue);
        }
        return "";
    }
}
