/*
 * Decodes the Dkey activation code into a CommonActivatedCode. A code containing '%' is a short
 * code whose text between the first and last '%' is split into fields. Version "5" carries a
 * Base64 secret key, while other versions carry a packed Base64 block of token settings and seed.
 * Any other code is a long code: URL-safe Base64 JSON, optionally after a '#' prefix. Failures
 * surface as IllegalArgumentException.
 */
package com.quarevia.mobiletoken.service.codeparser;

import android.text.TextUtils;
import android.util.Base64;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.TOTPToken;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Dkey激活码
 */
final class DkeyCodeParser implements ICodeParser {

    // 不允许重复激活的激活码版本号
    private final static String SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE = "5";

    @Override
    public CommonActivatedCode parse(String activationCode) throws IllegalArgumentException {
        if (activationCode.contains("%")) {//短码
            return parseWithShortCodeFormat(activationCode);
        } else {//长码
            return parseWithLongCodeFormat(activationCode);
        }
    }

    //解析长码
    private CommonActivatedCode parseWithLongCodeFormat(String activationCode) throws IllegalArgumentException {

        // "abc#XYZ" gives ["abc","XYZ"] and XYZ is decoded, while "XYZ" alone is used whole; a
        // third '#' section is rejected. Because split drops trailing empty strings, "XYZ#" counts
        // as one part.
        String[] codes = activationCode.split("#");
        String realCode;

        int len = codes.length;
        if (1 == len) {
            realCode = codes[0];
        } else if (2 == len) {
            realCode = codes[1];
        } else {
            throw new IllegalArgumentException("Code' length is less than 2!");
        }

        CommonActivatedCode retObj;
        try {
            byte[] bCode = realCode.getBytes("UTF-8");
            bCode = Base64.decode(bCode, 0, bCode.length, Base64.URL_SAFE);
            String result = new String(bCode, "UTF-8");
            // A payload that is not a JSON object fails this cast and is rethrown below as
            // IllegalArgumentException.
            final JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();

            retObj = new CommonActivatedCode(null);
            // Missing keys fall back to defaults: 0 for times and method, empty strings for text
            // fields, port 80, HTTPS port 443, and HTTPS and cloud sync off.
            retObj.setActivationMethod(jsonObject.optInt("activationMethod"));
            retObj.setExpireTime(jsonObject.optLong("expireTime", 0L));
            retObj.setCompanyName(jsonObject.optString("companyName", ""));
            retObj.setServiceAddress(jsonObject.optString("serviceAddress", ""));
            retObj.setServicePort(jsonObject.optInt("servicePort", 80));
            retObj.setServiceId(jsonObject.optString("serviceId"));
            retObj.setTenantId(jsonObject.optString("tenantId"));
            retObj.setVersion(jsonObject.optString("version"));
            retObj.setAccountName(jsonObject.optString("accountName", ""));
            retObj.setHttpsEnabled(jsonObject.optBoolean("httpsEnabled", false));
            retObj.setHttpsServicePort(jsonObject.optInt("httpsServicePort", 443));
            //默认关闭云同步备份
            retObj.setCloudSyncEnabled(jsonObject.optBoolean("cloudSyncEnabled", false) ? 1 : 0);

            // If "token" is not an object, optJSONObject returns null and the has call throws,
            // which the generic catch turns into IllegalArgumentException.
            if (jsonObject.has("token")) {
                final JSONObject tokenJsonObject = jsonObject.optJSONObject("token");
                // With secretKey present, only the key is stored and no token is set; otherwise a
                // TOTPToken is built from the seed fields.
                if (tokenJsonObject.has("secretKey")) {
                    retObj.setSecretKey(tokenJsonObject.optString("secretKey", ""));
                } else {
                    TOTPToken token = new TOTPToken();
                    token.setExpireTime(tokenJsonObject.optLong("expireTime", 0L));
                    token.setSeedInHexStr(tokenJsonObject.optString("seed", ""));
                    token.setPasswordLength(tokenJsonObject.optInt("passwordLength", 0));
                    token.setSerial(tokenJsonObject.optString("serial", ""));
                    token.setTimeStep(tokenJsonObject.optInt("timeStep", 0));
                    token.setCrypto(tokenJsonObject.optInt("crypto", TOTPToken.CRYPTO_TYPE_OATH));

                    // The token's accountName replaces the top-level one and becomes empty if the
                    // token has none.
                    retObj.setAccountName(tokenJsonObject.optString("accountName", ""));
                    retObj.setToken(token);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Code's encoding is error. " + e.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("Error happened in parsing progress. " + e.getMessage());
        }
        return retObj;
    }

    //前期处理激活码,取出首尾两个%之间的短码主体内容
    private String prehandleActivateCode(String activationCode) {
        // Returns null for empty text, for text with no '%', or for a single '%'; "%%" gives the
        // empty string, which the caller also rejects. For example, "x%5:a:b%" yields "5:a:b".
        if (TextUtils.isEmpty(activationCode)) {
            return null;
        }
        int startIndex = activationCode.indexOf('%');
        int endIndex = activationCode.lastIndexOf('%');

        if (startIndex < 0 || startIndex >= endIndex) {
            return null;
        }
        return activationCode.substring(startIndex + 1, endIndex);
    }

    //解析短码
    private CommonActivatedCode parseWithShortCodeFormat(String activationCode) throws IllegalArgumentException {

        String splitCode = prehandleActivateCode(activationCode);
        if (TextUtils.isEmpty(splitCode)) {
            throw new IllegalArgumentException("code is empty");
        }
        String[] codes;
        // The separator is chosen once, by priority ':' then '|' then ','; '|' is escaped because
        // split takes a regex. With none present, the whole text is one field.
        if (splitCode.contains(":")) {
            codes = splitCode.split(":");
        } else if (splitCode.contains("|")) {
            codes = splitCode.split("\\|");
        } else {
            codes = splitCode.split(",");
        }
        if (SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE.equalsIgnoreCase(codes[0])) {//禁止重复激活的激活码,解析算法特别处理
            return parseWithShortCodeFormatForForbidDuplicateActivation(codes);
        } else {
            return parseWithShortCodeFormatForDefault(codes);
        }
    }

    /**
     * Layout is version:serviceId:base64Key[:cloudSync]. For example, "5:svc:KEY" stores serviceId
     * "svc", the decoded key as text and activation method 3, and turns cloud sync on only when a
     * fourth field is "1".
     */
    private CommonActivatedCode parseWithShortCodeFormatForForbidDuplicateActivation(String[] codes) throws IllegalArgumentException {
        CommonActivatedCode retObj;
        if (codes.length < 3) {
            throw new IllegalArgumentException("code length is less than 3");
        }
        try {
            byte[] bCode = Base64.decode(codes[2], Base64.URL_SAFE);
            retObj = new CommonActivatedCode(null);
            retObj.setVersion(SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE);
            retObj.setActivationMethod(3);
            retObj.setServiceId(codes[1]);
            retObj.setSecretKey(new String(bCode));
            if (codes.length >= 4) {
                retObj.setCloudSyncEnabled("1".equalsIgnoreCase(codes[3]) ? 1 : 0);
            } else {//默认关闭云同步备份
                retObj.setCloudSyncEnabled(0);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Code's encoding is error. " + e.getMessage());
        }
        return retObj;
    }

    /**
     * Layout is version:serviceId:serial:base64Block[:cloudSync]. In the decoded block, byte 0 is
     * the time step and byte 1 the password length. Bytes 2-3 and 4-5 are code and token expiry in
     * days, big-endian unsigned. The seed starts at byte 6. A block shorter than 6 bytes throws an
     * index error that becomes IllegalArgumentException.
     */
    private CommonActivatedCode parseWithShortCodeFormatForDefault(String[] codes) throws IllegalArgumentException {
        CommonActivatedCode retObj;
        if (codes.length < 4) {
            throw new IllegalArgumentException("code length is less than 4");
        }
        try {
            byte[] bCode = codes[3].getBytes("UTF-8");
            bCode = Base64.decode(bCode, 0, bCode.length, Base64.URL_SAFE);

            // Bytes 0x4E, 0x20 give 0x4E20 = 20000 days, and 20000 × 86,400,000 =
            // 1,728,000,000,000 ms, an epoch time that is compared with now.
            int codeExpiryDays = (bCode[2] & 0xff) << 8;
            codeExpiryDays = codeExpiryDays | (bCode[3] & 0xff);

            // The cast to long comes first, so up to 65535 days (about 5.66e12 ms) does not
            // overflow int.
            long expirationTime = (long) codeExpiryDays * 24L * 60L * 60L * 1000L;
            // 过滤已经过期的激活码
            long now = Calendar.getInstance().getTimeInMillis();
            // This exception is thrown inside the try, so the generic catch rewraps it with the
            // "Error happened" prefix.
            if (expirationTime < now) {
                throw new IllegalArgumentException("Code is expired ");
            }

            TOTPToken token = new TOTPToken();
            retObj = new CommonActivatedCode(token);

            retObj.setVersion(codes[0]);
            retObj.setServiceId(codes[1]);

            retObj.setExpireTime(expirationTime);
            if (codes.length >= 5) {
                retObj.setCloudSyncEnabled("1".equalsIgnoreCase(codes[4]) ? 1 : 0);
            } else {//默认关闭云同步备份
                retObj.setCloudSyncEnabled(0);
            }
            token.setSerial(codes[2]);

            // A non-numeric version throws NumberFormatException, which is rewrapped as
            // IllegalArgumentException; 1 selects OATH, 2 selects SM3 and any other value selects
            // undefined.
            int version = Integer.parseInt(codes[0]);
            if (version == 1) {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_OATH);
            } else if (version == 2) {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_SM3);
            } else {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_UNDEFINED);
            }

            token.setTimeStep(bCode[0] & 0xff);
            token.setPasswordLength(bCode[1] & 0xff);

            int tokenExpiryDays = (bCode[4] & 0xff) << 8;//byte to int;
            tokenExpiryDays = tokenExpiryDays | (bCode[5] & 0xff); //byte to int

            expirationTime = tokenExpiryDays;
            expirationTime *= 24L * 60L * 60L * 1000L;

            token.setExpireTime(expirationTime);

            // The seed runs from index 6 to the end, so a block of exactly 6 bytes gives an empty
            // seed.
            token.setSeed(Arrays.copyOfRange(bCode, 6, bCode.length));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException("Code's encoding is error. " + e.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("Error happened in parsing progress. " + e.getMessage());
        }
        return retObj;
    }
}
