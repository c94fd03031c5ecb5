/*
 * Loads the token's activation settings and token parameters from SQLite into memory, and exposes
 * them for password generation, expiry checks and logo display. It also drives activation. An
 * activation code is decoded to JSON and checked. For method 2, the JSON is kept while a
 * username/password request runs, and a successful request then persists it together with the
 * returned token; for other methods it is persisted at once. Each persist rewrites the database
 * rows and reloads both in-memory objects, and each successful step moves the app state held by
 * AppContext.
 */
package com.quarevia.mobiletoken.service;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quarevia.mobiletoken.AppConfig;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.api.SelfHelpActivateApi;
import com.quarevia.mobiletoken.bean.ActivateConfigs;
import com.quarevia.mobiletoken.bean.ActivateRemoteCallBack;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.helper.SQLiteHelper;
import com.quarevia.utils.Common;
import com.quarevia.utils.JsonDataBuilder;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileTokenManager {

    /**
     * Chosen by getActivationCodeType: a code containing "%" is short, any other code is long.
     */
    private static final int TYPE_LONG_ACTIVATION_CODE = 1;//long activation code
    private static final int TYPE_SHORT_ACTIVATION_CODE = 0;//short activation code

    private static MobileTokenManager instance;

    private Context mContext;
    private SQLiteHelper mSQLiteHelper;
    /**
     * Raw logo bytes from the blob column of the "companyName" row; null until such a row has been
     * read.
     */
    private byte[] logoImageData;
    private MobileToken mobileToken;
    private ActivateConfigs activateConfigs;
    /**
     * Decoded activation JSON stored by activate(String) and reused by the username/password
     * callback, which adds the server's token to it before persisting.
     */
    private JSONObject userPsdFinalObject;


    /**
     * Creates one shared instance on first use; the first caller's context is kept and later
     * contexts are ignored.
     */
    public static MobileTokenManager getInstance(Context context) {
        if (instance == null) {
            instance = new MobileTokenManager(context);
        }
        return instance;
    }

    private MobileTokenManager(Context context) {
        mContext = context;
        mSQLiteHelper = SQLiteHelper.getInstance(context);
        init();
    }

    /**
     * Configs must load before the validity check because isMobileTokenValid reads the service id
     * as well as the seed; state 1 is set for a valid token, 2 otherwise.
     */
    private void init() {
        initActivateConfigs();
        initMobileToken();
        if (isMobileTokenValid()) {
            AppContext.getInstance().setAppstate(1);
        } else {
            AppContext.getInstance().setAppstate(2);
        }
    }

    /**
     * Rebuilds the settings from their config rows; an absent or empty port leaves the
     * ActivateConfigs default, and an absent or empty activation method becomes 0.
     */
    private void initActivateConfigs() {
        activateConfigs = new ActivateConfigs();
        String port = mSQLiteHelper.queryRowByConfigKey("servicePort");
        if (port != null && !port.isEmpty()) {
            activateConfigs.setServicePort(Integer.parseInt(port));
        }
        String address = mSQLiteHelper.queryRowByConfigKey("serviceAddress");
        activateConfigs.setServiceAddress(address);
        String tenantId = mSQLiteHelper.queryRowByConfigKey("tenantId");
        activateConfigs.setTenantId(tenantId);
        String serviceId = mSQLiteHelper.queryRowByConfigKey("serviceId");
        activateConfigs.setServiceId(serviceId);
        String activateMethod = mSQLiteHelper.queryRowByConfigKey("activationMethod");
        if (activateMethod == null || "".equalsIgnoreCase(activateMethod)) {
            activateConfigs.setActivationMethod(0);
        } else {
            activateConfigs.setActivationMethod(Integer.parseInt(activateMethod));
        }
    }

    /**
     * Starts from a fresh MobileToken and scans every config row, matching keys
     * case-insensitively, so fields without a row keep their defaults; numeric fields whose value
     * is empty are skipped rather than parsed.
     */
    private void initMobileToken() {
        mobileToken = new MobileToken();
        Cursor c = mSQLiteHelper.queryAllRows();
        String tmpKey;
        String tmpValue;
        while (c.moveToNext()) {
            tmpKey = c.getString(c.getColumnIndex("conf_key"));
            tmpValue = c.getString(c.getColumnIndex("conf_value"));
            if (tmpKey.equalsIgnoreCase("companyName")) {
                // Only this row's blob column is used; its text value is ignored.
                logoImageData = c.getBlob(c.getColumnIndex("conf_blob_value"));
            } else if (tmpKey.equalsIgnoreCase("seed")) {
                mobileToken.setSeed(tmpValue);
            } else if (tmpKey.equalsIgnoreCase("timeStep")) {
                if (!tmpValue.isEmpty()) {
                    mobileToken.setTimeStep(Integer.parseInt(tmpValue));
                }
            } else if (tmpKey.equalsIgnoreCase("serial")) {
                mobileToken.setSerial(tmpValue);
            } else if (tmpKey.equalsIgnoreCase("passwordLength")) {
                if (!tmpValue.isEmpty()) {
                    mobileToken.setPasswordLength(Integer.parseInt(tmpValue));
                }
            } else if (tmpKey.equalsIgnoreCase("expireTime")) {
                mobileToken.setExpireTIme(tmpValue);
            }
        }
        c.close();
    }

    /**
     * can't just judge by seed
     * @return true if a service id is set and the mobile seed is not empty
     */
    public boolean isMobileTokenValid() {
        return null != activateConfigs.getServiceId() && !activateConfigs.getServiceId().isEmpty() && mobileToken.getSeed().length > 0;
    }

    /**
     * 激活码类型判断的标准：看激活码中是否有字符“%”
     */
    private int getActivationCodeType(String activateCodeString) {
        // Example: "ab%12" contains "%" and yields TYPE_SHORT_ACTIVATION_CODE (0), while "ab12"
        // yields TYPE_LONG_ACTIVATION_CODE (1).
        return (-1 != activateCodeString.indexOf("%")) ? TYPE_SHORT_ACTIVATION_CODE : TYPE_LONG_ACTIVATION_CODE;
    }


    public boolean isCompanyLogoValid() {
        return null != logoImageData && logoImageData.length > 0;
    }

    public String generatePassword() {
        // Generation is delegated to MobileToken; the literal "ERROR!" is returned only when no
        // token object exists.
        return null != mobileToken ? mobileToken.getNewPassword() : "ERROR!";
    }

    public String getMobileTokenSerial() {
        String serial = mobileToken.getSerial();
        // A missing or empty serial is replaced by a localized error text, so the caller receives
        // text it can display.
        if (null == serial || serial.isEmpty()) {
            serial = mContext.getResources().getString(R.string.error_no_mobiletoken_serial);
        }
        return serial;
    }

    public boolean isMobileExpired() {
        // Both sides are epoch milliseconds; an expiry of Long.MAX_VALUE can never be earlier than
        // now.
        return mobileToken.getExpireTime() < Calendar.getInstance().getTimeInMillis();
    }

    public int getMobileTokenExpiredIntervalDays() {
        int intervalDays = 0;

        // Long.MAX_VALUE is mapped straight to Integer.MAX_VALUE days instead of being turned into
        // a Date; a ParseException from Common.daysBetween yields Integer.MIN_VALUE, which callers
        // can tell apart from a real count.
        if (Long.MAX_VALUE == mobileToken.getExpireTime()) {
            intervalDays = Integer.MAX_VALUE;
        } else {
            try {
                intervalDays = Common.daysBetween(Calendar.getInstance().getTime(), new Date((mobileToken.getExpireTime())));
            } catch (ParseException e) {
                e.printStackTrace();
                intervalDays = Integer.MIN_VALUE;
            }
        }
        return intervalDays;
    }

    public Long getMobileTokenExpireTime() {
        return mobileToken.getExpireTime();
    }

    public Bitmap getCompanyLogoBitmap() {
        // An empty logo returns null instead of decoding a zero-length array.
        return (logoImageData.length > 0) ? BitmapFactory.decodeByteArray(logoImageData, 0, logoImageData.length) : null;
    }

    public Long getPhoneTime() {
        // Device clock in epoch milliseconds, the same unit as the token's expiry time.
        return System.currentTimeMillis();
    }

    public int getActivationMethod() {
        return activateConfigs.getActivationMethod();
    }

    /**
     * 验证激活参数的完整性
     *
     * @return 是否合法的激活参数
     */
    private boolean isActivateConfigsValid(JSONObject JsonObject) throws JSONException {
        // Only activation method 2 is checked; a missing activationMethod or any other method
        // passes. optString returns "" for a missing key, so an absent field counts as empty.
        // Example: {"activationMethod":"2","tenantId":"t"} fails because serviceAddress is empty.
        boolean isActivateConfigsValid = true;
        boolean isActivationMethodExist = JsonObject.has("activationMethod");
        if (isActivationMethodExist) {
            String activationMethod = JsonObject.optString("activationMethod");
            if (null != activationMethod && Integer.parseInt(activationMethod) == 2) {
                //验证激活方式是“用户账户密码”激活时是否激活参数完整
                isActivateConfigsValid = isActivateConfigsValid && !JsonObject.optString("tenantId").isEmpty();
                isActivateConfigsValid = isActivateConfigsValid && !JsonObject.optString("serviceAddress").isEmpty();
                isActivateConfigsValid = isActivateConfigsValid && !JsonObject.optString("servicePort").isEmpty();
                isActivateConfigsValid = isActivateConfigsValid && !JsonObject.optString("serviceId").isEmpty();
            }
        }
        return isActivateConfigsValid;
    }

    public String getServiceId() {
        return activateConfigs.getServiceId();
    }

    public void updateLogoImageData(byte[] imageData) {
        // Persists first, then updates the cached bytes that isCompanyLogoValid and
        // getCompanyLogoBitmap read.
        mSQLiteHelper.updateLogoImageData(imageData);
        logoImageData = imageData;
    }

    public long getTimeStep() {
        return mobileToken.getTimeStep();
    }

    /**
     * Second step of method-2 activation. It needs activate(String) to have stored
     * userPsdFinalObject, since the success path adds the server's token to it. The credentials
     * are set on the current ActivateConfigs before the request is sent.
     */
    public void activate(String loginName, String password, final ActivateRemoteCallBack remoteCallBack) {

        activateConfigs.setLoginName(loginName);
        activateConfigs.setPassword(password);

        SelfHelpActivateApi.activate(activateConfigs, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseData = null;
                try {
                    responseData = new String(responseBody, "UTF-8");
                    JSONObject responseJson = new JSONObject(responseData);
                    boolean success = responseJson.getBoolean("success");
                    if (success) {
                        // The token arrives as a JSON string inside "data"; a missing expireTime
                        // is filled with an empty string before storing.
                        String tokenString = responseJson.getString("data");
                        JSONObject token = new JSONObject(tokenString);
                        if (!token.has("expireTime")) {
                            token.put("expireTime", "");
                        }
                        userPsdFinalObject.put("token", token);
                        // activateByCode writes the combined settings and token to the database
                        // and reloads them; state 6 then becomes 3, and any other state becomes 1.
                        boolean activate = activateByCode(userPsdFinalObject);
                        if (activate) {
                            int appState = AppContext.getInstance().getAppstate();
                            if (6 == appState) {
                                AppContext.getInstance().setAppstate(3);
                            } else {
                                AppContext.getInstance().setAppstate(1);
                            }
                            remoteCallBack.onActivateSuccess();
                        } else {
                            // A false result from activateByCode carries no message, so "unknown"
                            // is reported.
                            remoteCallBack.onRemoteException("unknown");
                        }
                    } else {
                        remoteCallBack.onRemoteException(responseJson.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    remoteCallBack.onRemoteException(e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String responseData = null;
                try {
                    // The decoded failure body is reported; a body that cannot be decoded, for
                    // example a null one, is reported through the exception's message.
                    responseData = new String(responseBody, "UTF-8");
                    remoteCallBack.onRemoteException(responseData);
                } catch (Exception e) {
                    e.printStackTrace();
                    remoteCallBack.onRemoteException(e.getMessage());
                }
            }

            @Override
            public void onStart() {
                // onStart and onFinish keep the superclass handling and then notify the callback
                // around the request.
                super.onStart();
                remoteCallBack.onRemoteStart();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                remoteCallBack.onRemoteFinish();
            }
        });
    }

    /**
     * 激活方式有两种：
     * 激活码激活
     * 用户密码激活
     *
     * @return 激活是否成功
     */
    public boolean activate(String activateCodeString) throws Exception {
        JSONObject jsonObject;
        // The "%" test picks which JsonDataBuilder decoder turns the code into the activation
        // JSON.
        if (getActivationCodeType(activateCodeString) == TYPE_SHORT_ACTIVATION_CODE) {
            jsonObject = JsonDataBuilder.getJsonObjectFromShortCode(activateCodeString);
        } else {
            jsonObject = JsonDataBuilder.getJsonObjectFormLongCode(activateCodeString);
        }
        // Validation runs before any state changes, so an illegal code throws and leaves the
        // settings, the stored rows and userPsdFinalObject untouched.
        boolean activateConfigsValid = isActivateConfigsValid(jsonObject);
        //验证激活码完整性
        if (!activateConfigsValid) {
            throw new Exception(mContext.getResources().getString(R.string.activate_code_illegal_message));
        }

        // Kept for the later username/password request that completes method-2 activation.
        userPsdFinalObject = jsonObject;
        boolean activateSuccess;

        // Method 2 only builds in-memory settings and moves state 4 to 6, any other state to 5; no
        // rows are written until the remote request succeeds.
        if (jsonObject.optInt("activationMethod") == 2) {
            //用户密码方式激活
            activateSuccess = activateByUserPsd(jsonObject);
            if (activateSuccess) {
                if (AppContext.getInstance().getAppstate() == 4) {
                    AppContext.getInstance().setAppstate(6);
                } else {
                    AppContext.getInstance().setAppstate(5);
                }
            }
        } else {
            //服务器激活方式
            activateSuccess = activateByCode(jsonObject);
            if (activateSuccess) {
                if (AppContext.getInstance().getAppstate() == 4) {
                    AppContext.getInstance().setAppstate(3);
                } else {
                    AppContext.getInstance().setAppstate(1);
                }
            }
        }
        return activateSuccess;
    }

    private boolean activateByUserPsd(JSONObject jsonObject) {
        boolean result = false;
        try {
            // Replaces the in-memory settings that activate(loginName, password, callback) will
            // send; nothing is written to the database here.
            activateConfigs = new ActivateConfigs(jsonObject);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // any other failure is swallowed and reported as an unsuccessful activation
            return result;
        }
    }

    private boolean activateByCode(JSONObject jsonObject) {
        boolean result = false;
        try {
            // Writes the keys in ACTIVATION_CONFIGS_KEY_SET, then the nested token's keys in
            // MOBILE_TOKEN_KEY_SET.
            mSQLiteHelper.updateDataByJson(jsonObject, AppConfig.ACTIVATION_CONFIGS_KEY_SET);
            if (jsonObject.has("token")) {
                JSONObject tmpToken = jsonObject.getJSONObject("token");
                mSQLiteHelper.updateDataByJson(tmpToken, AppConfig.MOBILE_TOKEN_KEY_SET);
            }
            // The stored logo is cleared, and both objects are reloaded from the database so
            // memory matches the new rows.
            mSQLiteHelper.clearLogoImageData();
            initActivateConfigs();
            initMobileToken();
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // any other failure is swallowed and reported as an unsuccessful activation
            return result;
        }
    }
}
