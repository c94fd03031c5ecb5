/*
 * Decodes activation codes in two shapes and reports every failure as IllegalArgumentException. A
 * code containing '%' is a short code: the text between the first and last '%' is split into
 * positional fields. Version "5" carries a Base64 secret key, while other versions carry a packed
 * Base64 block with time step, length, expiry days and seed. Any other code is a long code of
 * '#'-separated URL-safe Base64 JSON segments, where the first segment that parses wins. Either
 * way, a result that forbids syncing to other devices is then bound to the caller's device id.
 */
package com.quarevia.mobiletoken.lib.codeparser;

import android.text.TextUtils;
import android.util.Base64;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.TOTPToken;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;
import org.json.JSONTokener;

final class DkeyCodeParser implements ICodeParser {
    /**
     * Short codes with this version carry a raw secret key and get activation method 3 instead of
     * a packed TOTP block.
     */
    private static final String SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE = "5";

    @Override
    public CommonActivatedCode parse(String code, String deviceId) throws IllegalArgumentException {
        CommonActivatedCode result = null;
        // A single '%' anywhere is enough to pick the short format; if no second '%' follows,
        // extraction yields null and the short parser throws "code is empty".
        if (code.contains("%"))
            result = parseWithShortCodeFormat(code);
        else
            result = parseWithLongCodeFormat(code);

        // The device id is recorded only when the forbid flag is 1; otherwise the argument has no
        // effect on the result.
        if (result != null && result.getForbidSyncToOtherDevice() == 1)
            result.setForDeviceId(deviceId);

        return result;
    }

    @Override
    public CommonActivatedCode parse(String code) throws IllegalArgumentException {
        return parse(code, "");
    }

    private CommonActivatedCode parseWithLongCodeFormat(String code) throws IllegalArgumentException {
        // A code made only of '#' characters splits to an empty array, which this check rejects;
        // split never returns null.
        String[] codeStrs = code.split("#");
        if (codeStrs == null || codeStrs.length <= 0) {
            throw new IllegalArgumentException("Code is null");
        }
        // Return the first segment that parses successfully
        for (String codeStr : codeStrs) {
            try {
                // Each segment's exception is swallowed so later segments get a chance; if all
                // fail, only the generic "Code is illegal" message is left and the specific cause
                // is lost.
                return tryParseLongCodeFormatString(codeStr);
            } catch (Exception ignored) {
                // try the next segment
            }
        }
        throw new IllegalArgumentException("Code is illegal");
    }
    
    private CommonActivatedCode tryParseLongCodeFormatString(String codeStr) throws IllegalArgumentException {
        CommonActivatedCode result = null;
        try {
            byte[] bytesBase64 = codeStr.getBytes("UTF-8");
            // URL_SAFE decoding expects '-' and '_' in place of '+' and '/'.
            byte[] bytesCode = Base64.decode(bytesBase64, 0, bytesBase64.length, Base64.URL_SAFE);
            String codePlainStr = new String(bytesCode, "UTF-8");
            // The cast throws ClassCastException when the JSON is an array or a scalar; the
            // generic catch below turns that into IllegalArgumentException.
            JSONObject jo = (JSONObject) new JSONTokener(codePlainStr).nextValue();
            result = new CommonActivatedCode(null);
            result.setActivationMethod(jo.optInt("activationMethod"));
            result.setExpireTime(jo.optLong("expireTime", 0));
            result.setCompanyName(jo.optString("companyName", ""));
            result.setServiceAddress(jo.optString("serviceAddress", ""));
            // Missing fields take defaults: port 80, HTTPS port 443, minVersion "0.0.0" and 0 for
            // the boolean flags.
            result.setServicePort(jo.optInt("servicePort", 80));
            result.setServiceId(jo.optString("serviceId"));
            result.setTenantId(jo.optString("tenantId"));
            result.setVersion(jo.optString("version")); 
            result.setAccountName(jo.optString("accountName", ""));
            result.setHttpsEnabled(jo.optBoolean("httpsEnabled", false));
            result.setHttpsServicePort(jo.optInt("httpsServicePort", 443));
            // JSON booleans are stored as 1 or 0, matching the ints that the short-code paths
            // produce.
            result.setCloudSyncEnabled(jo.optBoolean("cloudSyncEnabled", false) ? 1 : 0);
            result.setMinVersion(jo.optString("minVersion", "0.0.0"));
            result.setPincodeEnforced(jo.optBoolean("pincodeEnforced", false) ? 1 : 0);
            result.setForbidSyncToOtherDevice(jo.optBoolean("forbidSyncToOtherDevice", false) ? 1 : 0);
            // A token object with secretKey produces a secret-key code with no TOTPToken. Without
            // secretKey, its fields build a TOTPToken instead. If "token" is not an object,
            // tokenObject is null, and the resulting NullPointerException is rewrapped below.
            if (jo.has("token")) {
                JSONObject tokenObject = jo.optJSONObject("token");
                if (tokenObject.has("secretKey")) {
                    result.setSecretKey(tokenObject.optString("secretKey", ""));
                } else {
                    TOTPToken token = new TOTPToken();
                    token.setExpireTime(tokenObject.optLong("expireTime", 0));
                    token.setSeedInHexStr(tokenObject.optString("seed", ""));
                    token.setPasswordLength(tokenObject.optInt("passwordLength", 0));
                    token.setSerial(tokenObject.optString("serial", ""));
                    token.setTimeStep(tokenObject.optInt("timeStep", 0));
                    token.setCrypto(tokenObject.optInt("crypto", TOTPToken.CRYPTO_TYPE_OATH));  
                    // The nested accountName overrides the top-level one, and becomes "" when the
                    // nested object lacks it.
                    result.setAccountName(tokenObject.optString("accountName", ""));
                    result.setToken(token);
                }
            }

            return result;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Code's encoding is error. " + ex.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("Error happened in parsing progress. " + e.getMessage());
        }
    }

    /**
     * Returns the text strictly between the first and last '%': "ab%1,x,y%cd" gives "1,x,y", while
     * "%%" gives "" and a single '%' gives null.
     */
    private String extractActivateCode(String sourceCode) {
        if (TextUtils.isEmpty(sourceCode)) return null;
        int first = sourceCode.indexOf('%');
        int second = sourceCode.lastIndexOf('%');
        if (first >= 0 && first < second) {
            return sourceCode.substring(first + 1, second);
        } else {
            return null;
        }
    }

    private CommonActivatedCode parseWithShortCodeFormat(String code) throws IllegalArgumentException {
        String activateCode = extractActivateCode(code);
        if (TextUtils.isEmpty(activateCode)) {
            throw new IllegalArgumentException("code is empty");
        }

        String delim = ",";
        // Delimiters take precedence in the order ':', '|', ','; a body with both ':' and ','
        // splits only on ':'. The pipe is escaped because split takes a regex.
        if (activateCode.contains(":")) {
            delim = ":";
        } else if (activateCode.contains("|")) {
            delim = "\\|";
        }

        String[] results = activateCode.split(delim);
        String version = results[0];
        if (SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE.equalsIgnoreCase(version)) {
            return parseWithShortCodeFormatForForbidDuplicateActivation(results);
        } else {
            return parseWithShortCodeFormatForDefault(results);
        }
    }

    /**
     * Field layout: [0] version "5", [1] service id, [2] URL-safe Base64 secret, then optional [3]
     * cloud sync, [4] min version, [5] PIN enforced, [6] forbid sync. Missing optional fields
     * default to 0 or "0.0.0", and only the exact text "1" enables a flag.
     */
    private CommonActivatedCode parseWithShortCodeFormatForForbidDuplicateActivation(String[] results) throws IllegalArgumentException {
        if (results.length < 3) {
            throw new IllegalArgumentException("code length is less than 3");
        }

        try {
            byte[] secret = Base64.decode(results[2], Base64.URL_SAFE);
            CommonActivatedCode commonActivatedCode = new CommonActivatedCode(null);
            commonActivatedCode.setVersion(SHORT_CODE_VERSION_FOR_FORBID_DUPLICATE_ACTIVATE);
            commonActivatedCode.setActivationMethod(3);
            commonActivatedCode.setServiceId(results[1]);
            // The secret bytes become a String in the platform default charset.
            commonActivatedCode.setSecretKey(new String(secret));
            if (results.length >= 4) {
                commonActivatedCode.setCloudSyncEnabled("1".equalsIgnoreCase(results[3]) ? 1 : 0);
            } else {
                commonActivatedCode.setCloudSyncEnabled(0);
            }
            if (results.length >= 5) {
                commonActivatedCode.setMinVersion(results[4]);
            } else {
                commonActivatedCode.setMinVersion("0.0.0");
            }
            if (results.length >= 6) {
                commonActivatedCode.setPincodeEnforced("1".equalsIgnoreCase(results[5]) ? 1 : 0);
            } else {
                commonActivatedCode.setPincodeEnforced(0);
            }
            if (results.length >= 7) {
                commonActivatedCode.setForbidSyncToOtherDevice("1".equalsIgnoreCase(results[6]) ? 1 : 0);
            } else {
                commonActivatedCode.setForbidSyncToOtherDevice(0);
            }
            return commonActivatedCode;
        } catch (Exception e) {
            throw new IllegalArgumentException("Code's encoding is error. " + e.getMessage());
        }

    }

    /**
     * Field layout: [0] numeric version, [1] service id, [2] serial, [3] Base64 core block, then
     * optional flags [4] to [7] with the same defaults as version 5. Core bytes: [0] time step,
     * [1] password length, [2..3] code expiry day, [4..5] token expiry day, [6..] seed. A block
     * shorter than 6 bytes throws ArrayIndexOutOfBoundsException, which is rewrapped below.
     */
    private CommonActivatedCode parseWithShortCodeFormatForDefault(String[] results) throws IllegalArgumentException {
        if (results.length < 4) {
            throw new IllegalArgumentException("code length is less than 4");
        }
        try {
            byte[] sourceBts = results[3].getBytes("UTF-8");
            byte[] coreBytes = Base64.decode(sourceBts, 0, sourceBts.length, Base64.URL_SAFE);
            // bytes 2..3 hold the code's expiry as a day count since the epoch
            int codeExpiredDay = (((coreBytes[2] & 0xff) << 8) | (coreBytes[3] & 0xff));
            // Long literals keep the product from overflowing int; day 20000 gives 20000 *
            // 86,400,000 = 1,728,000,000,000 ms. The largest 16-bit day, 65535, still fits easily
            // in a long.
            long expiredTime = codeExpiredDay * 24L * 3600L * 1000L;

            // This exception is caught by the generic catch below and resurfaces as "Error
            // happened in parsing progress. Code is expired ".
            if (expiredTime < Calendar.getInstance().getTimeInMillis()) {
                throw new IllegalArgumentException("Code is expired ");
            }
            TOTPToken token = new TOTPToken();
            CommonActivatedCode commonActivatedCode = new CommonActivatedCode(token);
            commonActivatedCode.setVersion(results[0]);
            commonActivatedCode.setServiceId(results[1]);
            commonActivatedCode.setExpireTime(expiredTime);
            if (results.length >= 5) {
                commonActivatedCode.setCloudSyncEnabled("1".equalsIgnoreCase(results[4]) ? 1 : 0);
            } else {
                commonActivatedCode.setCloudSyncEnabled(0);
            }
            if (results.length >= 6) {
                commonActivatedCode.setMinVersion(results[5]);
            } else {
                commonActivatedCode.setMinVersion("0.0.0");
            }
            if (results.length >= 7) {
                commonActivatedCode.setPincodeEnforced("1".equalsIgnoreCase(results[6]) ? 1 : 0);
            } else {
                commonActivatedCode.setPincodeEnforced(0);
            }
            if (results.length >= 8) {
                commonActivatedCode.setForbidSyncToOtherDevice("1".equalsIgnoreCase(results[7]) ? 1 : 0);
            } else {
                commonActivatedCode.setForbidSyncToOtherDevice(0);
            }
            token.setSerial(results[2]);
            // A non-numeric version throws NumberFormatException, which is rewrapped, so the whole
            // code is rejected. Version 1 selects OATH, 2 selects SM3, and any other number
            // selects undefined.
            int version = Integer.parseInt(results[0]);
            if (version == 1) {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_OATH);
            } else if (version == 2) {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_SM3);
            } else {
                token.setCrypto(TOTPToken.CRYPTO_TYPE_UNDEFINED);
            }

            // Masking with 0xff reads each byte as unsigned, so 0xFF gives 255 rather than -1, and
            // the time step and length range over 0 to 255.
            int timeStep = coreBytes[0] & 0xff;
            token.setTimeStep(timeStep);

            int passwordLength = coreBytes[1] & 0xff;
            token.setPasswordLength(passwordLength);

            int tokenExpiredDay = (coreBytes[4] & 0xff) << 8 | (coreBytes[5] & 0xff);
            token.setExpireTime(tokenExpiredDay * 24L * 3600L * 1000L);

            // The seed is everything after the six header bytes, so a block of exactly 6 bytes
            // gives an empty seed.
            byte[] seed = Arrays.copyOfRange(coreBytes, 6, coreBytes.length);
            token.setSeed(seed);

            return commonActivatedCode;
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException("Code's encoding is error. " + ex.getMessage());
        } catch (Exception e) {
            throw new IllegalArgumentException("Error happened in parsing progress. " + e.getMessage());
        }
    }
}
