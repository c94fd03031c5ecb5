/*
 * Turns activation QR text into a JSON object. One path Base64-decodes a JSON payload; the other
 * packs fields into bytes and rebuilds the JSON from them. Both reject activation codes whose
 * expire time in epoch milliseconds has already passed.
 */
package com.quarevia.utils;

import android.util.Base64;

import com.quarevia.mobiletoken.util.Common;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonDataBuilder {
    /**
     * 获得解析后的Json对象
     *
     * @param data 待解析的数据
     * @return 解析后的Json对象
     * @throws Exception 抛出异常数据
     */
    public static JSONObject getJsonObjectFormLongCode(String data) throws Exception {
        // With one "#"-separated part the whole text is decoded, and with two or more the second
        // part is. For "abc#XYZ" that is "XYZ". Input "#" splits into zero parts and throws.
        String[] splitResult = data.split("#");
        String encodeStr;

        int size = splitResult.length;
        if (1 == size) {
            encodeStr = splitResult[0];
        } else if (2 <= size) {
            encodeStr = splitResult[1];
        } else {
            throw new Exception("The length of QRCode decode text is less than 2!");
        }
        byte[] encodeBytes = encodeStr.getBytes("UTF-8");
        // 转换编码
        byte[] decodeBytes = Base64.decode(encodeBytes, 0, encodeBytes.length, Base64.URL_SAFE);
        String result = new String(decodeBytes, "UTF-8");

        JSONTokener jsonTokener = new JSONTokener(result);
        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
        if (jsonObject.has("expireTime")) {//时间不为空则判断是否过期
            try {
                // optInt returns 0 when activationMethod is missing, so such payloads are still
                // checked. Only method 2 skips the expiry test.
                if (jsonObject.optInt("activationMethod") != 2) {
                    long expireTime = jsonObject.optLong("expireTime");
                    if (expireTime < Calendar.getInstance().getTimeInMillis()) {
                        throw new Exception("expired code!");
                    }
                }
            } catch (JSONException e) {
                throw new Exception("expired code!");
            }
        }

        if (jsonObject.has("token")) {
            JSONObject token = jsonObject.getJSONObject("token");
            if (!token.has("expireTime")) {
                // The token always ends up with an expireTime key, set to an empty string when it
                // was absent.
                token.put("expireTime", "");
            }
        }

        return jsonObject;
    }

    /**
     * 获取短口令二维码解析后的Json数据
     *
     * @param data 短口令二维码数据
     * @return 解析后的Json对象
     * @throws Exception 抛出异常信息
     */
    public static JSONObject getJsonObjectFromShortCode(String data) throws Exception {
        // Keeps the text between the first and last '%'. It is then read as comma-separated
        // version, serviceId, serial and the Base64 core.
        String tempString = data.substring(data.indexOf('%') + 1, data.lastIndexOf('%'));
        String[] values = tempString.split(",");
        if (values.length < 4) {
            throw new Exception("input data error");
        }

        byte[] encodeSeedBytes = values[3].getBytes("UTF-8");
        //依次为：时间步长、口令长度、激活码过期天数（2字节）、令牌过期天数（2字节），其余为seed
        byte[] coreBytes = Base64.decode(encodeSeedBytes, 0, encodeSeedBytes.length, Base64.URL_SAFE);

        //判断激活码是否过期
        long days = ((coreBytes[2] & 0xff) << 8) | (coreBytes[3] & 0xff);
        days = (3600 * 24 * 1000) * days;
        if (days < Calendar.getInstance().getTimeInMillis()) {
            throw new Exception("expired code!");
        }

        JSONObject object = new JSONObject();
        object.put("version", values[0]);
        object.put("serviceId", values[1]);
        object.put("expireTime", String.valueOf(days));

        JSONObject token = new JSONObject();
        token.put("serial", values[2]);
        // Masking with 0xff reads each byte unsigned, so 0xFF gives 255 instead of -1.
        int timeStep = coreBytes[0] & 0xff;
        token.put("timeStep", timeStep);
        int passwordLength = coreBytes[1] & 0xff;
        token.put("passwordLength", passwordLength);
        long tokenDays = ((coreBytes[4] & 0xff) << 8) | (coreBytes[5] & 0xff);
        token.put("expireTime", String.valueOf(24 * tokenDays * 3600 * 1000));

        // Every byte from index 6 onward is the seed, stored as a hex string.
        byte[] seed = Arrays.copyOfRange(coreBytes, 6, coreBytes.length);
        String seedResult = Common.bytesToHexString(seed);
        token.put("seed", seedResult);
        object.put("token", token);

        return object;
    }
}
