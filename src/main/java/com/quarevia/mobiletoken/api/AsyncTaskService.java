/*
 * A singleton that builds two Retrofit clients from one OkHttp builder and wraps every remote call
 * the app makes to its token servers. Each public method builds a request object, calls one of the
 * two API proxies, and maps the reply into an AsyncTaskResult (or a token/Boolean pair). Thrown
 * errors become error-coded values through onErrorReturn, so subscribers receive them as results
 * instead of stream errors. Cloud calls take a session id from cloudLogin. A few calls also change
 * local state: modifyPin caches MkInfo in shared preferences, and
 * getTokenInfosAndUpdateLocalTokens relabels local tokens.
 */
package com.quarevia.mobiletoken.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.quarevia.mobiletoken.api.data.request.ActivateRequest;
import com.quarevia.mobiletoken.api.data.request.AuthenticateResult;
import com.quarevia.mobiletoken.api.data.request.BackupTokenRequest;
import com.quarevia.mobiletoken.api.data.request.CheckEnrollmentRequest;
import com.quarevia.mobiletoken.api.data.request.CloudLoginRequest;
import com.quarevia.mobiletoken.api.data.request.CloudTokenCommonRequest;
import com.quarevia.mobiletoken.api.data.request.DeleteCloudTokenRequest;
import com.quarevia.mobiletoken.api.data.request.EnrollRequest;
import com.quarevia.mobiletoken.api.data.request.IdpRequest;
import com.quarevia.mobiletoken.api.data.request.ModifyPinRequest;
import com.quarevia.mobiletoken.api.data.request.PersistedPushCommandsRequest;
import com.quarevia.mobiletoken.api.data.request.TokenSimpleInfo;
import com.quarevia.mobiletoken.api.data.response.ActivateResult;
import com.quarevia.mobiletoken.api.data.response.ClientUpdateInfo;
import com.quarevia.mobiletoken.api.data.response.EmptyData;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.api.data.response.NDResponse;
import com.quarevia.mobiletoken.api.data.response.TokenPushCommand;
import com.quarevia.mobiletoken.bean.ActivateConfigs;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.TOTPTokenSpecial;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.DeviceInfoHelper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.MultiTokensManager;
import com.quarevia.mobiletoken.util.DkError;
import com.quarevia.mobiletoken.util.Oath;
import com.quarevia.security.SimpleSymmetricTicketGenerator;
import com.quarevia.security.SymmetricTicket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import org.bouncycastle.util.encoders.Base64;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Instances come only from getInstance, because the constructor is private; both API proxies are
 * created once there and reused by every call.
 */
public class AsyncTaskService {

    /**
     * Holds the lazily created shared instance; volatile makes the write in getInstance visible to
     * other threads that read it outside the lock.
     */
    private static volatile AsyncTaskService instance = null;
    /**
     * Proxy for the connection service, built with a 30 second read timeout. It serves activation,
     * update checks, self-help activation, push authentication, enrollment and persisted push
     * command calls.
     */
    private NDApi mNDApi;
    /**
     * Proxy for the cloud token service, built with a 10 second read timeout. Every method that
     * uses it takes a session id obtained from cloudLogin.
     */
    private CloudTokenServiceApi mCloudTokenServiceApi;
    private static final String BASE_URL = "https://mtc.vendor.example";
    /**
     * These two hosts become the base URLs of the two proxies, after serverUrl has had a chance to
     * replace them.
     */
    private static final String BASE_URL_FOR_CLOUD_SERVICE = "https://tc.vendor.example";
    private static final String BASE_URL_FOR_MTCONN = "https://mtconn.vendor.example";
    // Setting: the system property "mobiletoken.server" (e.g. http://127.0.0.1:8080) takes the place of
    // every server host below; without it the given URLs stay.
    public static final String SERVER_PROPERTY = "mobiletoken.server";

    /**
     * The regex matches the scheme and every character up to the first slash, so only scheme, host
     * and any port are swapped, while path and query stay. A URL without an http or https prefix
     * has no match and is returned unchanged. An empty property value counts as unset.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Gathers all lines of one logged request or response into one buffer and writes them as a
     * single debug entry, rather than one entry per line.
     */
    private static class CustomHttpLogger implements HttpLoggingInterceptor.Logger {
        /**
         * Buffer for the block in progress; it is replaced with a fresh builder after each block
         * is written.
         */
        StringBuilder stringBuilder = new StringBuilder();
        /**
         * True while lines between a start marker and its END marker are being collected.
         */
        boolean logStart = false;

        @Override
        public void log(String message) {
            // END lines also begin with these prefixes, so they set the flag here first and the
            // next check clears it again.
            if (message.startsWith("--> ") || message.startsWith("<-- ")) {
                logStart = true;
            }

            // This check must come before the append step. Otherwise the END line would be
            // appended twice: once here without a line break, and once below.
            if (message.startsWith("--> END") || message.startsWith("<-- END")) {
                logStart = false;
                stringBuilder.append(message);
                LogHelper.d(stringBuilder.toString());
                stringBuilder = new StringBuilder();
            }

            // Lines that arrive before any start marker are dropped, because the flag is still
            // false.
            if (logStart) {
                stringBuilder.append(message).append("\r\n");
            }
        }
    }

    /**
     * Both clients share the builder's settings: retry, socket factory, hostname verifier and
     * interceptor. Only the read timeout changes between the two build() calls.
     */
    private AsyncTaskService() {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor(new CustomHttpLogger());
        // At Level.NONE the interceptor passes no messages to the logger, so CustomHttpLogger
        // stays silent until the level is raised.
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // The OkHostnameVerifier checks that the certificate matches the requested host name,
        // using the socket factory built by createSSLSocketFactory.
        httpClient.retryOnConnectionFailure(true).readTimeout(30000L, TimeUnit.MILLISECONDS)
                .sslSocketFactory(createSSLSocketFactory())
                .addNetworkInterceptor(logInterceptor).hostnameVerifier(OkHostnameVerifier.INSTANCE);
        mNDApi = new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(serverUrl(BASE_URL_FOR_MTCONN))
                .build()
                .create(NDApi.class);
        // build() copies the builder's current values into the new client. So this change affects
        // only the cloud service client built next; the first client keeps its 30 second timeout.
        httpClient.readTimeout(10000L, TimeUnit.MILLISECONDS);
        mCloudTokenServiceApi = new Retrofit.Builder()
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .baseUrl(serverUrl(BASE_URL_FOR_CLOUD_SERVICE))
                .build()
                .create(CloudTokenServiceApi.class);
    }

    /**
     * Returns the shared instance, creating it under the class lock on the first call that finds
     * the field null.
     */
    public static AsyncTaskService getInstance() {
        if (instance == null) {
            synchronized (AsyncTaskService.class) {
                instance = new AsyncTaskService();
            }
        }
        return instance;
    }

    /**
     * Initialising the TLS context with null key and trust managers makes the JSSE provider use
     * its default ones, with a fresh SecureRandom. If any step throws, the exception is swallowed
     * and the method returns null.
     */
    private SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    /**
     * Sends the code and maps the reply three ways, which most later methods repeat. On success
     * the result carries the session id from the data. On a server failure it carries the server's
     * error code, message and error id. A null reply gives ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE,
     * and a thrown error gives ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER with the exception message.
     */
    public Observable<AsyncTaskResult<String>> cloudLogin(String code) {
        CloudLoginRequest loginRequest = new CloudLoginRequest();
        loginRequest.setCode(code);
        LogHelper.d("cloudLogin：" + loginRequest);
        return mCloudTokenServiceApi.cloudLogin(loginRequest)
                .map(response -> {
                    LogHelper.d("cloudLogin response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData().getSessionId());
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Ends the cloud session. A successful result holds only code 0 and no payload.
     */
    public Observable<AsyncTaskResult<String>> cloudLogout(String sessionId) {
        return mCloudTokenServiceApi.cloudLogout(sessionId)
                .map(response -> {
                    LogHelper.d("cloudLogout response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<String>(0);
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * A null MkInfo is skipped, so a success reply without data leaves the stored info as it was.
     */
    private void updateLocalMkInfoCache(MkInfo mkInfo) {
        if (mkInfo != null) {
            SharedPreferenceHelper.saveMkInfo(mkInfo);
        }
    }

    /**
     * Returns the main key info from the server without writing it to the local cache, unlike
     * modifyPin.
     */
    public Observable<AsyncTaskResult<MkInfo>> getMainKeyInfo(String sessionId) {
        return mCloudTokenServiceApi.getMainKeyInfo(sessionId)
                .map(response -> {
                    LogHelper.d("getMainKeyInfo response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<MkInfo>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<MkInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The PIN and the token go in the request body, while the session id is passed as its own
     * argument to the API call.
     */
    public Observable<AsyncTaskResult<String>> backupToken(String sessionId, String pinCode, CloudToken cloudToken) {
        BackupTokenRequest backupTokenRequest = new BackupTokenRequest();
        backupTokenRequest.setPinCode(pinCode);
        backupTokenRequest.setTokenInfo(cloudToken);
        return mCloudTokenServiceApi.backupToken(sessionId, backupTokenRequest)
                .map(response -> {
                    LogHelper.d("backupToken response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<String>(0);
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Chains getTokenInfos and, on success, updates the label of each matching local token before
     * passing the same result on unchanged. Failed results and a null list skip the update. The
     * updates run on whatever thread delivers the reply, because no scheduler is set here.
     */
    public Observable<AsyncTaskResult<List<CloudToken>>> getTokenInfosAndUpdateLocalTokens(Context context, String sessionId, String pinCode) {
        return getTokenInfos(sessionId, pinCode).flatMap(asyncTaskResult -> {
            if (asyncTaskResult.isSuccess()) {
                List<CloudToken> result = asyncTaskResult.getResult();
                if (result != null) {
                    for (CloudToken cloudToken : result) {
                        MultiTokensManager.getInstance(context).updateLocalTokenLabelWithCloudToken(cloudToken);
                    }
                }
            }
            return Observable.just(asyncTaskResult);
        });
    }

    /**
     * Fetches the token list stored in the cloud for the session; the PIN goes in the request
     * body.
     */
    public Observable<AsyncTaskResult<List<CloudToken>>> getTokenInfos(String sessionId, String pinCode) {
        CloudTokenCommonRequest tokenCommonRequest = new CloudTokenCommonRequest();
        tokenCommonRequest.setPinCode(pinCode);
        return mCloudTokenServiceApi.getTokenInfos(sessionId, tokenCommonRequest)
                .map(response -> {
                    LogHelper.d("getTokenInfos response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<List<CloudToken>>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<List<CloudToken>>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The cloud token to delete is identified only by its digest; success carries no payload.
     */
    public Observable<AsyncTaskResult<String>> deleteToken(String sessionId, String digest) {
        DeleteCloudTokenRequest deleteTokenRequest = new DeleteCloudTokenRequest();
        deleteTokenRequest.setDigest(digest);
        return mCloudTokenServiceApi.deleteToken(sessionId, deleteTokenRequest)
                .map(response -> {
                    LogHelper.d("deleteToken response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<String>(0);
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Turns on PIN protection for the session and returns the resulting MkInfo, without caching it
     * locally.
     */
    public Observable<AsyncTaskResult<MkInfo>> enablePin(String sessionId, String pinCode) {
        CloudTokenCommonRequest request = new CloudTokenCommonRequest();
        request.setPinCode(pinCode);
        return mCloudTokenServiceApi.enablePin(sessionId, request)
                .map(response -> {
                    LogHelper.d("enablePin response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<MkInfo>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<MkInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The new PIN goes in the pinCode field and the old one in oldPinCode.
     */
    public Observable<AsyncTaskResult<MkInfo>> modifyPin(String sessionId, String oldPin, String newPin) {
        ModifyPinRequest modifyPinRequest = new ModifyPinRequest();
        modifyPinRequest.setPinCode(newPin);
        modifyPinRequest.setOldPinCode(oldPin);
        return mCloudTokenServiceApi.modifyPin(sessionId, modifyPinRequest)
                .map(response -> {
                    LogHelper.d("modifyPin response: " + response);
                    if (response != null && response.isSuccess()) {
                        // The cache is written before the result is emitted, so a subscriber that
                        // reads shared preferences in onNext already sees the new info.
                        updateLocalMkInfoCache(response.getData());
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<MkInfo>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<MkInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Unlike the other cloud calls, a server failure keeps the reply's data in the result instead
     * of null. A thrown error maps to ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE rather than the access
     * error code.
     */
    public Observable<AsyncTaskResult<MkInfo>> disablePin(String sessionId, String pinCode) {
        CloudTokenCommonRequest request = new CloudTokenCommonRequest();
        request.setPinCode(pinCode);
        return mCloudTokenServiceApi.disablePin(sessionId, request)
                .map(response -> {
                    LogHelper.d("disablePin response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<MkInfo>(response.getErrorCode(), response.getMessage(), response.getData(), response.getErrorId());
                    } else {
                        return new AsyncTaskResult<MkInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE, throwable.getMessage());
                });
    }

    /**
     * Checks the PIN against the session and returns the MkInfo from the reply; a success does not
     * update the local cache.
     */
    public Observable<AsyncTaskResult<MkInfo>> verifyPin(String sessionId, String pinCode) {
        CloudTokenCommonRequest request = new CloudTokenCommonRequest();
        request.setPinCode(pinCode);
        return mCloudTokenServiceApi.verifyPin(sessionId, request)
                .map(response -> {
                    LogHelper.d("verifyPin response: " + response);
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<MkInfo>(response.getErrorCode(), response.getMessage(), null, response.getErrorId());
                    } else {
                        return new AsyncTaskResult<MkInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The token password is not sent. The server receives only the device id and an HMAC of the
     * password, and the password is used locally to extract the seed from the reply. A success
     * with a non-empty seed yields a filled TOTPTokenSpecial. A success whose seed is null or
     * empty yields ERROR_CODE_WITH_EMPTY_SEED.
     */
    public Observable<AsyncTaskResult<TOTPTokenSpecial>> activateToken(String idpSerialNumber,
                                                                       String tokenPassword) {
        ActivateRequest.ActivateParams activateParams = new ActivateRequest.ActivateParams();
        String deviceId = DeviceInfoHelper.getDeviceId();
        activateParams.setDeviceId(deviceId);
        String hash = buildSecretKeyHash(tokenPassword);
        activateParams.setSecretKeyHash(hash);
        ActivateRequest activateRequest = new ActivateRequest();
        activateRequest.setCommand(ActivateRequest.COMMAND_ACTIVATE_TOKEN);
        activateRequest.setIdpSerialNumber(idpSerialNumber);
        activateRequest.setParams(activateParams);
        // The whole request is serialised to JSON and URL-encoded, so the API receives it as one
        // encoded string parameter.
        String params = new Gson().toJson(activateRequest);
        try {
            // UTF-8 support is required of every Java platform, so this catch is not reached in
            // practice. If it were, the raw JSON would be sent.
            params = URLEncoder.encode(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return mNDApi.activate(params)
                .map(response -> {
                    LogHelper.d("response: " + response);
                    if (response != null && response.isSuccess()) {
                        ActivateResult activateResult = response.getData();
                        byte[] seed = activateResult.getSeed(tokenPassword);
                        // The seed is checked before any token field is set, so a reply without a
                        // usable seed never produces a partial token.
                        if (seed != null && seed.length > 0) {
                            TOTPTokenSpecial totpToken = new TOTPTokenSpecial();
                            totpToken.setCrypto(activateResult.getCrypto());
                            totpToken.setExpireTime(activateResult.getExpireTime());
                            totpToken.setPasswordLength(activateResult.getPasswordLength());
                            totpToken.setSeed(activateResult.getSeed(tokenPassword));
                            totpToken.setSerial(activateResult.getSerial());
                            totpToken.setTimeStep(activateResult.getTimeStep());
                            totpToken.setTenantId(activateResult.getTenantId());
                            return new AsyncTaskResult<>(0, totpToken);
                        } else {
                            return new AsyncTaskResult<TOTPTokenSpecial>(DkError.ERROR_CODE_WITH_EMPTY_SEED);
                        }
                    } else if (response != null) {
                        // Unlike the cloud calls, server failures here carry no error id, only
                        // code and message.
                        return new AsyncTaskResult<TOTPTokenSpecial>(response.getErrorCode(), response.getMessage());
                    } else {
                        return new AsyncTaskResult<TOTPTokenSpecial>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * HMAC-SHA1 over the password bytes in the platform's default charset, returned as Base64. The
     * 20-byte digest becomes a 28-character string: 20 bytes round up to 7 groups of 3, giving 7 ×
     * 4 characters with one '=' pad.
     */
    private String buildSecretKeyHash(String tokenPassword) {
        byte[] key = "SECRET_KEY_HASH_HMAC_KEY".getBytes();
        return Base64.toBase64String(Oath.hmac_sha("HmacSHA1", key, tokenPassword.getBytes()));
    }

    /**
     * A full address is passed instead of relying on the client's base URL, and it goes through
     * serverUrl so the server property override applies here too.
     */
    public Observable<AsyncTaskResult<ClientUpdateInfo>> checkForUpdate() {
        return mNDApi.checkForUpdate(serverUrl("https://mtc.vendor.example/mtc/rest/app/1/latest?platform=Android"))
                .map(response -> {
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<ClientUpdateInfo>(response.getErrorCode(), response.getMessage());
                    } else {
                        return new AsyncTaskResult<ClientUpdateInfo>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The address comes from the configs and is not passed through serverUrl, so the server
     * property does not change it. The call subscribes on the IO scheduler, and a successful
     * result carries the data string.
     */
    public Observable<AsyncTaskResult<String>> activateBySelfHelp(ActivateConfigs configs) {
        String activateUrl = configs.getActivateRequestUrl();
        LogHelper.d("activateBySelfHelp URL: " + activateUrl);
        LogHelper.d("activateBySelfHelp configs: " + configs);
        return mNDApi.activateBySelfHelp(activateUrl, configs.getTenantId(), configs.getLoginName(), configs.getPassword())
                .subscribeOn(Schedulers.io()).map(response -> {
                    if (response != null) {
                        LogHelper.i(response.toString());
                    }

                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null);
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                }).onErrorReturn(throwable -> {
                    LogHelper.e(throwable);
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Both accepting and rejecting a push authentication go through this one call; isAgree sets
     * the accepted flag sent with the push auth id. The request names the token by serial, digest
     * and device id, and the ticket built from its seed goes along with it.
     */
    public Observable<AsyncTaskResult<String>> authenticate(MobileToken currentMobileToken,
                                                            String pushAuthId,
                                                            String idpSerialNumber,
                                                            String runTimeId,
                                                            boolean isAgree) {
        MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(currentMobileToken);
        IdpRequest request = new IdpRequest();
        request.setIdpSerialNumber(idpSerialNumber);
        request.setIdpRuntimeId(runTimeId);
        request.setTokenSerial(mobileTokenWrapper.getSerial());
        request.setTokenDigest(mobileTokenWrapper.getDigest());
        request.setTokenDeviceId(DeviceInfoHelper.getDeviceId());
        request.setCommand("respondPushAuth");

        AuthenticateResult result = new AuthenticateResult();
        result.setPushAuthId(pushAuthId);
        result.setAccepted(isAgree);

        request.setParams(result);
        request.setSymmetricTicket(buildSymmetricTicketWithMobileToken(currentMobileToken));

        return mNDApi
                .requestIdp(request)
                .subscribeOn(Schedulers.io())
                .map(response -> {
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<String>(0, "", response.getData());
                    } else if (response != null) {
                        return new AsyncTaskResult<String>(response.getErrorCode(), response.getMessage(), null);
                    } else {
                        return new AsyncTaskResult<String>(DkError.ERROR_CODE_WITH_EMPTY_SERVER_RESPONSE);
                    }
                })
                .onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * The ticket is produced from the token's seed by the ticket generator from the security
     * package.
     */
    private SymmetricTicket buildSymmetricTicketWithMobileToken(MobileToken mobileToken) {
        SimpleSymmetricTicketGenerator generator = new SimpleSymmetricTicketGenerator();
        return generator.generate(mobileToken.getSeed());
    }

    /**
     * The argument check runs at call time, before any subscription, and throws
     * IllegalArgumentException. Each token is then enrolled through flatMap, so requests may
     * overlap and the list follows completion order rather than input order. Because enroll turns
     * failures into false, one failure does not stop the rest. For example, with three tokens
     * where the second fails, the list holds three pairs, one of them false.
     */
    public Observable<List<Pair<MobileToken, Boolean>>> registerMobileTokenWithPushReceiverId(List<MobileToken>
                                                                                                      mobileTokenList,
                                                                                              String pushReceiverId) throws IllegalArgumentException {
        if (mobileTokenList == null || mobileTokenList.isEmpty() || TextUtils.isEmpty(pushReceiverId)) {
            throw new IllegalArgumentException("tokens or deviceId is empty");
        }
        return Observable.from(mobileTokenList)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(mobileToken -> enroll(mobileToken, pushReceiverId))
                .collect(new Func0<List<Pair<MobileToken, Boolean>>>() {
                    @Override
                    public List<Pair<MobileToken, Boolean>> call() {
                        return new ArrayList<>();
                    }
                }, (pairs, mobileTokenBooleanPair) -> pairs.add(mobileTokenBooleanPair));
    }

    /**
     * Keeps only the tokens whose enrollment check produced true. Without a filter, true means the
     * check reply reported success; with one, the filter decides. Tokens whose check failed or
     * threw are left out, because checkEnrollment maps both cases to false.
     */
    public Observable<List<MobileToken>> getNeedRegisterMobileTokenList(List<MobileToken>
                                                                                mobileTokenList, CheckEnrollmentResultFilter checkEnrollmentResultFilter) {
        return Observable
                .from(mobileTokenList)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(mobileToken -> checkEnrollment(mobileToken, checkEnrollmentResultFilter))
                .filter(mobileTokenBooleanPair -> mobileTokenBooleanPair != null &&
                        mobileTokenBooleanPair.second)
                .collect(ArrayList::new,
                        (arrayList, mobileTokenBooleanPair) -> arrayList.add(mobileTokenBooleanPair.first));
    }


    /**
     * Builds the check request from the token's service id, serial and digest, plus the device id
     * and the current push platform code. It sends the request as URL-encoded JSON, like
     * activateToken. A null reply or a thrown error gives false for the token, so the outer stream
     * keeps going.
     */
    private Observable<Pair<MobileToken, Boolean>> checkEnrollment(MobileToken mobileToken, CheckEnrollmentResultFilter
            checkEnrollmentResultFilter
    ) {
        MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(mobileToken);
        CheckEnrollmentRequest request = new CheckEnrollmentRequest.Builder()
                .setIdpSerialNumber(mobileTokenWrapper.getServiceId())
                .setMethod(1)
                .setSerial(mobileTokenWrapper.getSerial())
                .setDigest(mobileTokenWrapper.getDigest())
                .setDeviceId(DeviceInfoHelper.getDeviceId())
                .setPushPlatformType(PushServiceCenter.getInstance().getPushServiceInstance().getPushPlatFormCode())
                .create();

        String params = new Gson().toJson(request);
        try {
            params = URLEncoder.encode(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        LogHelper.d("checkEnrollment params:" + params);
        return mNDApi.checkEnrollment(params).map(response -> {
            if (response != null) {
                LogHelper.d("checkEnrollment Response:" + response.toString());
                if (checkEnrollmentResultFilter != null) {
                    // The filter sees only non-null replies; its answer replaces the plain success
                    // flag for this token.
                    return new Pair<>(mobileToken, checkEnrollmentResultFilter.onFilter(mobileToken, response));
                }
                return new Pair<>(mobileToken, response.isSuccess());
            }
            return new Pair<>(mobileToken, false);
        }).onErrorReturn(throwable -> {
            LogHelper.e(throwable);
            return new Pair<>(mobileToken, false);
        });
    }


    /**
     * A server failure and a null reply both give code 0 with an empty list, the same as a success
     * with no commands. Only a thrown error produces an error code.
     */
    public Observable<AsyncTaskResult<List<TokenPushCommand<EmptyData>>>> getPersistedPushCommands(List<TokenSimpleInfo> tokenSimpleInfoList) {
        PersistedPushCommandsRequest requestEntity = new PersistedPushCommandsRequest(tokenSimpleInfoList);
        return mNDApi.persistedPushCommands(requestEntity)
                .map(response -> {
                    if (response != null && response.isSuccess()) {
                        return new AsyncTaskResult<>(0, response.getData().getTokenPushCommands());
                    } else {
                        return new AsyncTaskResult<List<TokenPushCommand<EmptyData>>>(0, Collections.emptyList());
                    }
                }).onErrorReturn(throwable -> {
                    throwable.printStackTrace();
                    return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_ACCESS_SERVER, throwable.getMessage());
                });
    }

    /**
     * Uses the same token fields as checkEnrollment, adds the push receiver id and the current
     * time in milliseconds, and sends the request object directly rather than as an encoded
     * string. A null reply or an error gives false for the token.
     */
    private Observable<Pair<MobileToken, Boolean>> enroll(MobileToken mobileToken, String pushReceiverId) {
        MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(mobileToken);
        EnrollRequest enrollRequest = new EnrollRequest.Builder()
                .setIdpSerialNumber(mobileTokenWrapper.getServiceId())
                .setMethod(1)
                .setSerial(mobileTokenWrapper.getSerial())
                .setDigest(mobileTokenWrapper.getDigest())
                .setDeviceId(DeviceInfoHelper.getDeviceId())
                .setPushPlatformType(PushServiceCenter.getInstance().getPushServiceInstance().getPushPlatFormCode())
                .setPushReceiverId(pushReceiverId)
                .setEnrollTime(System.currentTimeMillis())
                .create();

        return mNDApi.enroll(enrollRequest).map(response -> {
            if (response == null) {
                return new Pair<>(mobileToken, false);
            }
            LogHelper.d("enroll Response:" + response.toString());
            return new Pair<>(mobileToken, response.isSuccess());
        }).onErrorReturn(throwable -> {
            LogHelper.e(throwable);
            return new Pair<>(mobileToken, false);
        });
    }

    /**
     * Called for each non-null check reply; returning true keeps the token in the list built by
     * getNeedRegisterMobileTokenList. It runs inside the stream's map step, so it executes on the
     * thread that delivers the reply.
     */
    public interface CheckEnrollmentResultFilter {
        boolean onFilter(MobileToken mobileToken, NDResponse<String> response);
    }

}
