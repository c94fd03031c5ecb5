/*
 * Keeps the app's local tokens and cloud tokens in memory and drives activation, relabeling,
 * reordering, favorite choice, deletion and server-driven invalidation of them. Local tokens are
 * loaded from the SQLite helper into mLocalTokenList, and most changing paths write to the
 * database first and then reload that list through initOrUpdateLocalTokens. Cloud tokens start
 * empty and are filled only by refreshCloudTokenList from shared preferences. Activation starts at
 * activate(String), which parses the code and picks one of three routes; the username-password
 * route only keeps the parsed code, and activate(account, psd) or activateBySelfHelpResult later
 * completes and saves it. Most asynchronous entry points wrap synchronous methods in RxJava
 * Observables that report a DkError code inside an AsyncTaskResult, and the favorite token is
 * tracked by a digest in shared preferences rather than by list position.
 */
package com.quarevia.mobiletoken.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.api.AsyncTaskResult;
import com.quarevia.mobiletoken.api.AsyncTaskService;
import com.quarevia.mobiletoken.api.data.request.TokenSimpleInfo;
import com.quarevia.mobiletoken.bean.ActivateConfigs;
import com.quarevia.mobiletoken.bean.CloudToken;
import com.quarevia.mobiletoken.bean.CommonActivatedCode;
import com.quarevia.mobiletoken.bean.MobileToken;
import com.quarevia.mobiletoken.bean.TOTPToken;
import com.quarevia.mobiletoken.bean.TOTPTokenSpecial;
import com.quarevia.mobiletoken.bean.wrapper.CommonActivatedCodeWrapper;
import com.quarevia.mobiletoken.bean.wrapper.MobileTokenWrapper;
import com.quarevia.mobiletoken.helper.LogHelper;
import com.quarevia.mobiletoken.helper.SQLiteHelper;
import com.quarevia.mobiletoken.helper.SharedPreferenceHelper;
import com.quarevia.mobiletoken.pushservice.PushServiceCenter;
import com.quarevia.mobiletoken.service.codeparser.CodeParser;
import com.quarevia.mobiletoken.util.DkError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * 负责管理token逻辑
 */
public class MultiTokensManager {

    /**
     * Application context taken in the constructor, so the long-lived singleton does not keep an
     * Activity alive.
     */
    private Context mContext;
    /** 多token支持协助类 */
    private SQLiteHelper mSQLiteHelper;
    /** 本地token对象 */
    private CopyOnWriteArrayList<MobileToken> mLocalTokenList = new CopyOnWriteArrayList<MobileToken>();
    /** 云token对象 */
    private CopyOnWriteArrayList<CloudToken> mCloudTokenList = new CopyOnWriteArrayList<CloudToken>();

    private static final int TYPE_LONG_ACTIVATION_CODE = 1;
    private static final int TYPE_SHORT_ACTIVATION_CODE = 0;
    /**
     * Parsed username-password code held between activate(String) and the later activate(account,
     * psd) or activateBySelfHelpResult call, which attach the returned token to it and save it;
     * null until such a code has been parsed.
     */
    private CommonActivatedCode userPsdFinalActivateCode;
    /**
     * Built from the same parsed code at the same moment as userPsdFinalActivateCode;
     * activate(account, psd) writes the login name and password into this one object before
     * sending it.
     */
    private ActivateConfigs activateConfigs;

    /**
     * Single shared manager, created lazily by getInstance.
     */
    private static volatile MultiTokensManager instance;

    /**
     * The constructor loads all local tokens from the database right away, so the first
     * getInstance call does database work on the calling thread.
     */
    private MultiTokensManager(Context context) {
        mContext = context.getApplicationContext();
        init();
    }

    /**
     * Once the instance exists, the context argument is ignored and the same object is returned.
     */
    public static MultiTokensManager getInstance(Context context) {
        if (instance == null){
            instance = new MultiTokensManager(context);
        }
        return instance;
    }

    /**
     * 初始化加载以用于保存token数据
     */
    private void init() {
        // 初始化鉴权逻辑所需的对象
        mSQLiteHelper = SQLiteHelper.getInstance(mContext);
        // 初始化普通本地token
        initOrUpdateLocalTokens();
        // 初始化云token
        initCloudTokens();
    }

    /**
     * 初始化本地token(从数据库重新载入)
     */
    private synchronized boolean initOrUpdateLocalTokens() {
        //新增本地token列表容器
        if (mLocalTokenList == null) {
            mLocalTokenList = new CopyOnWriteArrayList<>();
        }
        //新增前清空
        if (!mLocalTokenList.isEmpty()) {
            // The list is cleared and refilled rather than replaced, so callers holding the list
            // from getLocalTokenList see the new contents; findFavoriteMobileToken shares this lock,
            // so it never sees the list between the two steps.
            mLocalTokenList.clear();
        }
        //从内置数据库取出本地token数据并添加到本地token列表容器
        boolean result = mLocalTokenList.addAll(mSQLiteHelper.getAllMobileTokens());
        // addAll returns false when the database gave back no tokens, so false here means an empty
        // list rather than a failed read.
        return result;
    }

    /**
     * 初始化本地token(已舍弃)
     * @deprecated 建议使用initOrUpdateLocalTokens;
     */
    @Deprecated()
    private boolean initMobileTokens() {
        return false;
    }

    //初始化云token
    private void initCloudTokens(){
    }

    /**
     * 按索引获取对应本地token
     */
    public MobileToken getMobileTokenIndexOf(int index) {
        // The argument is a 0-based position in the in-memory list, not the 1-based tokenIndex
        // stored on each token; a position outside 0 to size-1 gives null.
        MobileToken currentMobileToken = null;
        if (mLocalTokenList != null && mLocalTokenList.size() > index && index >= 0) {
            currentMobileToken = mLocalTokenList.get(index);
        }
        return currentMobileToken;
    }

    /**
     * 获得本地token列表并返回数量
     */
    public int getLocalTokenCount() {
        // Counts only the in-memory list, which reflects the database as of the last reload.
        int count = 0;
        if (mLocalTokenList != null && mLocalTokenList instanceof List) {
            count = mLocalTokenList.size();
        }
        return count;
    }

    /**
     * 判断token合法性
     */
    public boolean isTokenValid() {
        // Both checks run because of the non-short-circuit operator; the result is true when
        // either list holds at least one token.
        return isLocalTokenValid() | isCloudTokenValid();
    }

    /**
     * 判断本地token合法性
     */
    public boolean isLocalTokenValid() {
        return getLocalTokenCount() > 0;
    }

    /**
     * 判断云token合法性
     */
    public boolean isCloudTokenValid() {
        // Cloud tokens are counted from whatever refreshCloudTokenList last loaded, so before any
        // refresh this is false.
        return getCloudTokenCount() > 0;
    }

    /**
     * 把已获取的logo图片二进制数据，存入数据库，避免每次都下载。
     */
    public boolean updateLogoImageData(String imgUrl, byte[] bitmapData) {
        // True only when the helper exists and the write did not throw; with no helper nothing is
        // written and false is returned.
        boolean result = false;
        try {
            if (mSQLiteHelper != null) {
                mSQLiteHelper.updateLogoImageData(imgUrl, bitmapData);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * 调用短口令激活并返回结果
     */
    public Observable<AsyncTaskResult<String>> activate(final String account, final String psd) {
        // Precondition: activate(String) must already have been subscribed with a
        // username-password code, since that is what sets activateConfigs and
        // userPsdFinalActivateCode; a second call overwrites the credentials in the same configs
        // object.
        activateConfigs.setLoginName(account);
        activateConfigs.setPassword(psd);
        //数据请求耗时操作在异步线程

        return AsyncTaskService.getInstance().activateBySelfHelp(activateConfigs)
                .subscribeOn(Schedulers.io())
                .flatMap(result -> {
                    // Only a successful response is turned into a token; any failed result skips
                    // this block and is passed on unchanged at the end.
                    if (result.isSuccess()){
                        try {
                            JSONObject resultData = new JSONObject(result.getResult());
                            // A response without expireTime gets an empty string for it before the
                            // JSON reaches the TOTPToken constructor.
                            if (!resultData.has("expireTime")) {
                                resultData.put("expireTime", "");
                            }
                            // cloudSyncEnabled is stored as 1 or 0, and a missing key counts as 0.
                            boolean cloudFlag = resultData.optBoolean("cloudSyncEnabled", false);
                            userPsdFinalActivateCode.setCloudSyncEnabled(cloudFlag ? 1 : 0);

                            TOTPToken activatedToken = new TOTPToken(resultData);
                            userPsdFinalActivateCode.setToken(activatedToken);
                            // Saving goes through activateByCode, so the database write, the
                            // favorite default, the reload and the push check happen just as for
                            // other activation routes.
                            int errorCode = activateByCode(userPsdFinalActivateCode) ? DkError.SUCCESS : DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
                            return Observable.just(new AsyncTaskResult<>((errorCode)));
                        } catch (Exception e) {
                            LogHelper.e(e);
                            // Exceptions from JSON handling or from building the token give the
                            // parse error code; activateByCode catches its own exceptions and
                            // returns false, so a failed save takes the save error code above
                            // instead.
                            return Observable.just(new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_CAN_NOT_PARSE_TOKEN_DATA));
                        }
                    }
                    return Observable.just(result);
                });
    }

    /**
     * 解析激活码并按激活方式激活
     */
    public Observable<AsyncTaskResult<TOTPToken>> activate(String activeStr) {
        try {
            // Any exception from parsing, wrapping or picking a route ends in the catch and is
            // reported the same way as an invalid code.
            CommonActivatedCode actiCode = CodeParser.getInstance().parse(activeStr);
            CommonActivatedCodeWrapper actiCodeWrapper = new CommonActivatedCodeWrapper(actiCode);
            if (actiCodeWrapper.isCodeValid()) {
                LogHelper.d("Activation Method is " + actiCode.getActivationMethod());
                // Username-password codes are tested first, so a code the wrapper reports as both
                // types takes this route.
                if (actiCodeWrapper.isUsernamePasswordActivationType()) {
                    return activateByUsernamePasswordActivationType(actiCode);
                } else if (actiCodeWrapper.isForbidDuplicatedTokenActivationType()) {
                    return activateByForbidDuplicatedTokenActivationType(actiCode);
                } else {
                    // Every other valid code is saved straight from the token already inside the
                    // parsed code, with no server request.
                    return activateByDefaultType(actiCode);
                }
            } else {
                LogHelper.d("ActivationCode is invalid.");
                return Observable.just(new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_INVALID_ACTIVATION_CODE));
            }
        } catch (Exception e) {
            LogHelper.d("ActivationCode is invalid.");
            return Observable.just(new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_INVALID_ACTIVATION_CODE));
        }
    }

    private Observable<AsyncTaskResult<TOTPToken>> activateByUsernamePasswordActivationType(CommonActivatedCode actiCode){
        // Nothing is activated yet: the code and configs are only kept, and the result code asks
        // the caller for credentials. Because this runs inside fromCallable, the fields are set
        // only when the Observable is subscribed, not when activate(String) returns.
        return Observable.fromCallable(()->{
            userPsdFinalActivateCode = actiCode;
            activateConfigs = new ActivateConfigs(actiCode);
            return new AsyncTaskResult<>(DkError.ERROR_CODE_WITH_NEED_USERNAME_PASSWORD_TO_ACTIVATE);
        });
    }

    private Observable<AsyncTaskResult<TOTPToken>> activateByForbidDuplicatedTokenActivationType(CommonActivatedCode actiCode){
        // Sends the service id and secret key to the server, which returns the token data to use;
        // the code is then rebuilt around that data and saved.
        return AsyncTaskService.getInstance().activateToken(actiCode.getServiceId(), actiCode.getSecretKey())
                .map(result->{
                    if (result.isSuccess()) {
                        CommonActivatedCode code = rebuildActivatedCode(result.getResult(), actiCode);
                        int errorCode = activateByCode(code)?DkError.SUCCESS:DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
                        return new AsyncTaskResult<>(errorCode, code.getToken());
                    } else {
                        // On failure the server's error code and message are kept, no token is
                        // returned and nothing is saved.
                        return new AsyncTaskResult<>(result.getErrorCode(), result.getErrorMsg(), null);
                    }
                });
    }

    /**
     * Token fields come from the server result through the CommonActivatedCode constructor, and
     * the tenant id also comes from the result; every other field set here is copied from the
     * parsed code, so the saved record keeps its issuer, service address, ports, expiry and secret
     * key.
     */
    private CommonActivatedCode rebuildActivatedCode(TOTPTokenSpecial result, CommonActivatedCode actiCode){
        CommonActivatedCode code = new CommonActivatedCode(result);
        code.setAccountIssuer(actiCode.getAccountIssuer());
        code.setAccountName(actiCode.getAccountName());
        code.setVersion(actiCode.getVersion());
        code.setServiceId(actiCode.getServiceId());
        code.setTenantId(result.getTenantId());
        code.setCompanyName(actiCode.getCompanyName());
        code.setActivationMethod(actiCode.getActivationMethod());
        code.setServicePort(actiCode.getServicePort());
        code.setServiceAddress(actiCode.getServiceAddress());
        code.setExpireTime(actiCode.getExpireTime());
        code.setHttpsEnabled(actiCode.isHttpsEnabled());
        code.setHttpsServicePort(actiCode.getHttpsServicePort());
        code.setSecretKey(actiCode.getSecretKey());
        return code;
    }

    /**
     * 短口令激活
     */
    public Observable<AsyncTaskResult<TOTPToken>> activateByDefaultType(CommonActivatedCode actiCode){
        // Runs the database save only when subscribed, and returns the parsed token together with
        // the error code even when saving failed.
        return Observable.fromCallable(()->{
            return new AsyncTaskResult<>(activateByCode(actiCode)?DkError.SUCCESS:DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA,actiCode.getToken());
        });
    }

    /**
     * 云token激活
     */
    public Observable<AsyncTaskResult<Boolean>> activateByCloudToken(final CloudToken cloudToken){
        // Writes the cloud token into the local database when subscribed; the error code is the
        // only outcome a caller can check.
        return Observable.fromCallable(()->{
            return new AsyncTaskResult<>(activateProgress(cloudToken)?DkError.SUCCESS:DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA,"");
        });
    }

    /**
     * 更新云token
     */
    private boolean activateProgress(CloudToken cloudToken){
        // Two stages: an exception in the database write, the reload or the push check returns
        // false at once and skips the new-token flag, while an exception while setting the flag is
        // printed and does not change the result.
        boolean result = true;
        try {
            mSQLiteHelper.updateDataByCloudToken(cloudToken);
            initOrUpdateLocalTokens();
            PushServiceCenter.getInstance().checkDeviceTokenForPushService(true);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        }
        try {
            //设置新增token标志
            AppContext.getInstance().setNewTokenFlag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 更新本地token(短口令激活)
     */
    private boolean activateByCode(CommonActivatedCode actiCode){
        // Same two stages as activateProgress; because both stages catch Exception, callers
        // receive true or false instead of an exception.
        boolean result = true;
        try {
            mSQLiteHelper.updateDataByActivatedCode(actiCode);
            // When no favorite digest is stored, the token just saved becomes the favorite; later
            // activations leave an existing favorite alone.
            if(TextUtils.isEmpty(SharedPreferenceHelper.getTopMobileTokenDigest())) {
                syncSaveFavoriteTokenInfo(actiCode.getDigest());
            }
            // The reload must follow the write so mLocalTokenList and all getters include the new
            // token.
            initOrUpdateLocalTokens();
            PushServiceCenter.getInstance().checkDeviceTokenForPushService(true);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
            return result;
        }
        try {
            //设置新增token标志
            AppContext.getInstance().setNewTokenFlag(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 找已在本地生成并被设定为常用的令牌。
     * @return 常用的令牌，如果找不到，会返回null。当本地已经包含没有常用标识的令牌时，也有可能返回null；
     */
    public synchronized MobileToken findFavoriteMobileToken() {
        // The stored digest is compared, ignoring case, with each local token's digest taken
        // through its wrapper; the first match in list order wins.
        MobileToken topMobileToken = null;
        String topMobileTokenDigest = SharedPreferenceHelper.getTopMobileTokenDigest();
        if (!TextUtils.isEmpty(topMobileTokenDigest)) {
            if (mLocalTokenList != null) {
                for (MobileToken token : mLocalTokenList) {
                    MobileTokenWrapper wrapper = new MobileTokenWrapper(token);
                    if (topMobileTokenDigest.equalsIgnoreCase(wrapper.getDigest())) {
                        topMobileToken = token;
                        break;
                    }
                }
            }
            // A stored digest that matches no local token, for example after that token was
            // deleted, is cleared, so later calls and activateByCode treat the favorite as unset.
            if (topMobileToken == null) {
                SharedPreferenceHelper.saveTopMobileTopDigest("");
            }
        }

        return topMobileToken;
    }

    /**
     * 用cloudToken更新本地token标签
     */
    public boolean updateLocalTokenLabelWithCloudToken(CloudToken cloudToken) {
        // The local token is matched by the cloud token's digest and serial; when none matches,
        // updateLocalTokenLabel receives null and returns false.
        boolean updatedFlag = false;
        if (cloudToken != null) {
            LogHelper.d("尝试使用云令牌的标签值覆盖相同的本地令牌的标签值");
            MobileToken mobileToken = findTokenByDigestAndSerialNumberInLocalTokens(cloudToken.getDigest(), cloudToken.getSerial());
            if (mobileToken != null) {
                LogHelper.d("Local Label=" + mobileToken.getTokenLabel() + " to Cloud Label=" + cloudToken.getLabel());
            }
            updatedFlag = updateLocalTokenLabel(mobileToken, cloudToken.getLabel());
        }
        return updatedFlag;
    }

    /**
     * 更新本地token标签
     */
    public boolean updateLocalTokenLabel(MobileToken mobileToken, String aliasLabel) {
        if (mobileToken == null) {
            return false;
        } else {
            // Local tokens are keyed in the database by service id and serial, passed on as the
            // idp serial number and the serial.
            String idpSerialNumber = mobileToken.getServiceId();
            String serialNumber = mobileToken.getSerial();
            return updateLocalMobileTokenLabel(idpSerialNumber, serialNumber, aliasLabel);
        }
    }

    /**
     * tokenIndex is the 1-based ordering value stored on each token, not a list position; the
     * first token carrying that value is relabeled, and false is returned when none does.
     */
    public boolean updateLocalTokenLabelByTokenIndex(int tokenIndex, String aliasLabel) {
        List<MobileToken> mobileTokens = getLocalTokenList();
        for (MobileToken mobileToken : mobileTokens) {
            if (mobileToken.getTokenIndex() == tokenIndex) {
                return updateLocalMobileTokenLabel(mobileToken.getServiceId(), mobileToken.getSerial(), aliasLabel);
            }
        }
        return false;
    }

    /**
     * 找到对应TokenLabel并保存
     */
    public boolean updateLocalMobileTokenLabel(String idpSerialNumber, String serialNumber, String tokenLabel) {
        // An empty label is rejected, so a label cannot be cleared through this method.
        if (TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(serialNumber) || TextUtils.isEmpty(tokenLabel)) {
            return false;
        }
        boolean updatedFlag = false;
        try {
            // If this database write throws, the loop is skipped and false is returned; otherwise
            // the return value only says whether an in-memory token with the same service id and
            // serial was found.
            mSQLiteHelper.saveMobileTokenLabel(idpSerialNumber, serialNumber, tokenLabel);
            // No reload follows; matching objects are edited in place, and every match is updated,
            // not only the first.
            for (int i = 0; i < mLocalTokenList.size(); i++) {
                MobileToken mobileToken = getMobileTokenIndexOf(i);
                if (mobileToken != null){
                    if (idpSerialNumber.equalsIgnoreCase(mobileToken.getServiceId())
                            && serialNumber.equalsIgnoreCase(mobileToken.getSerial())) {
                        mobileToken.setTokenLabel(tokenLabel);
                        updatedFlag = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updatedFlag;
    }

    /**
     * 保存本地常用口令摘要
     */
    public void syncSaveFavoriteTokenInfo(String tokenDigest){
        // Only the preference is written; the lists are untouched, and findFavoriteMobileToken
        // reads the new digest on its next call.
        SharedPreferenceHelper.saveTopMobileTopDigest(tokenDigest);
    }

    /**
     * 异步保存本地常用口令摘要
     */
    public Observable<AsyncTaskResult<Boolean>> asyncSaveFavoriteTokenInfo(String tokenDigest) {
        return Observable.fromCallable(()->{
            int errorCode = DkError.SUCCESS;
            try {
                syncSaveFavoriteTokenInfo(tokenDigest);
                // Both lists are reloaded after the save, so subscribers read fresh data once the
                // result arrives.
                refreshTokenData();
            } catch (Exception e) {
                e.printStackTrace();
                errorCode = DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
            }
            return new AsyncTaskResult<>(errorCode, "");
        });
    }

    /**
     * 保存索引口令为常用口令。
     * @deprecated 已经废弃，常用口令由常用摘要确定。
     */
    @Deprecated
    public Observable<AsyncTaskResult<Boolean>> saveIndexedTokenAsTopToken(final String tokenDigest, final String tokenSerial){
        // Looks up the token by digest and serial and moves it to index 1; a missing token or a
        // failed move gives the save error code.
        return Observable.fromCallable(()->{
            final MobileToken mobileToken = findTokenByDigestAndSerialNumberInLocalTokens(tokenDigest, tokenSerial);

            int errorCode = DkError.SUCCESS;
            if (mobileToken == null || !saveIndexedTokenAsTopToken(mobileToken.getTokenIndex())) {
                errorCode = DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
            }
            return new AsyncTaskResult<>(errorCode, "");
        });
    }

    /**
     * 保存索引口令为常用口令。
     */
    public Observable<AsyncTaskResult<Boolean>> saveIndexedTokenAsTopToken(final MobileToken mobileToken) {
        return Observable.fromCallable(()->{
            int errorCode = DkError.SUCCESS;
            // The token's stored tokenIndex picks which entry moves, so the object must carry the
            // index from the current list.
            if (!saveIndexedTokenAsTopToken(mobileToken.getTokenIndex())) {
                errorCode = DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
            }
            // refreshTokenData runs even when the move failed.
            refreshTokenData();
            return new AsyncTaskResult<>(errorCode, "");
        });
    }

    /**
     * 保存索引口令为常用，不必通过序列号。
     */
    public boolean saveIndexedTokenAsTopToken(int tokenIndex) {
        // Valid indexes run from 1 to the list size; anything outside that, or a missing helper,
        // returns false without touching the database.
        if (null == mSQLiteHelper || tokenIndex < 1
                || mLocalTokenList == null || tokenIndex > mLocalTokenList.size())
            return false;
        // Already first: nothing is written, no reload happens and success is reported.
        if (tokenIndex == 1)
            return true;

        boolean result = true;
        // Each token ahead of the chosen one moves back by one and the chosen one becomes 1.
        // Example with indexes 1 to 4 and tokenIndex 3: tokens 1 and 2 become 2 and 3, token 3
        // becomes 1, token 4 stays, giving 1 to 4 again with no gap. Each database row is written
        // before its in-memory object changes.
        for (int i = 0; i < mLocalTokenList.size(); i++) {
            MobileToken mobileToken = mLocalTokenList.get(i);
            if (mobileToken.getTokenIndex() < tokenIndex) {
                if (!mSQLiteHelper.updateMobileTokenIndex(mobileToken.getServiceId(), mobileToken.getSerial(), mobileToken.getTokenIndex() + 1)) {
                    result = false;
                    // A failed write stops the loop with earlier rows already renumbered in the
                    // database; the reload below brings the list in line with what the database
                    // now holds.
                    break;
                }

                mobileToken.setTokenIndex(mobileToken.getTokenIndex() + 1);
            } else if (mobileToken.getTokenIndex() == tokenIndex) {
                if (!mSQLiteHelper.updateMobileTokenIndex(mobileToken.getServiceId(), mobileToken.getSerial(), 1)) {
                    result = false;
                    break;
                } else
                    mobileToken.setTokenIndex(1);
            }
        }
        // 无论成功与否都从数据库重新载入
        initOrUpdateLocalTokens();
        return result;
    }

    /**
     * 删除本地token
     */
    public boolean deleteLocalToken(int tokenIndex) {
        // Deletes the token with the given tokenIndex and closes the gap: with indexes 1 to 4 and
        // tokenIndex 2, token 2 is deleted and tokens 3 and 4 become 2 and 3. The accepted range
        // is 1 to the list size.
        LogHelper.d("deleteLocalToken: " + tokenIndex);
        if (null == mSQLiteHelper || tokenIndex < 1
                || mLocalTokenList == null || tokenIndex > mLocalTokenList.size())
            return false;

        boolean result = true;
        for (int i = 0; i < mLocalTokenList.size(); i++) {
            MobileToken mobileToken = mLocalTokenList.get(i);
            if (mobileToken.getTokenIndex() > tokenIndex) {
                if (!mSQLiteHelper.updateMobileTokenIndex(mobileToken.getServiceId(), mobileToken.getSerial(), mobileToken.getTokenIndex() - 1)) {
                    result = false;
                    break;
                }

                mobileToken.setTokenIndex(mobileToken.getTokenIndex() - 1);
            } else if (mobileToken.getTokenIndex() == tokenIndex) {
                // The deleted token's object stays in the list until the reload below drops it; if
                // it was the favorite, its digest stays stored until findFavoriteMobileToken next
                // clears it.
                if (!mSQLiteHelper.deleteMobileToken(mobileToken.getServiceId(), mobileToken.getSerial())) {
                    result = false;
                    break;
                }
            }
        }
        // 无论成功与否都从数据库重新载入
        initOrUpdateLocalTokens();
        return result;
    }

    /**
     * 使用Observable来删除本地Token
     */
    public Observable<AsyncTaskResult<String>> deleteLocalToken(MobileToken mobileToken) {
        // Deletes by the token's stored tokenIndex, so the object must come from the current list;
        // both lists are reloaded whatever the outcome.
        return Observable.fromCallable(()->{
            int errorCode = DkError.SUCCESS;
            if (!deleteLocalToken(mobileToken.getTokenIndex())) {
                errorCode = DkError.ERROR_CODE_WITH_CAN_NOT_SAVE_TOKEN_DATA;
            }
            refreshTokenData();
            return new AsyncTaskResult<>(errorCode, "");
        });
    }

    /**
     * 返回云token数量
     */
    public int getCloudTokenCount(){
        if(!mCloudTokenList.isEmpty()){
            return mCloudTokenList.size();
        }else{
            return 0;
        }
    }

    /**
     * 得到本地token对象列表
     */
    public List<MobileToken> getLocalTokenList(){
        // Returns the live list, not a copy, so changes a caller makes go straight into the
        // manager's state; iterating it works on a snapshot taken when iteration starts.
        return mLocalTokenList;
    }


    public void refreshTokenData() {
        // Local tokens come from the database and cloud tokens from shared preferences; the two
        // reloads do not depend on each other.
        initOrUpdateLocalTokens();
        refreshCloudTokenList();
    }

    /**
     * 从SharedPreferences刷新云令牌
     */
    public void refreshCloudTokenList(){
        List<CloudToken> cloudTokens = SharedPreferenceHelper.getCloudTokens();
        // A null result from preferences leaves the current cloud list in place.
        setCloudTokenList(cloudTokens);
    }

    /**
     * 返回云token列表
     */
    @Deprecated
    public List<CloudToken> getCloudTokenList(){
        // Returns the live field; a later refresh replaces the field with a new list, so this
        // reference keeps the old entries.
        return mCloudTokenList;
    }

    public ImmutableList<CloudToken> getCloudTokenImmutableList(){
        // Copying gives callers a list that later refreshes cannot change; ImmutableList.copyOf
        // throws on null elements.
        return ImmutableList.copyOf(mCloudTokenList);
    }

    private void setCloudTokenList(List<CloudToken> cloudTokenList){
        if(cloudTokenList != null){
            // The field is replaced rather than cleared, unlike the local list, so lists handed
            // out earlier keep the old entries; an empty input gives an empty list.
            mCloudTokenList = new CopyOnWriteArrayList<>();
            for(CloudToken cloudToken : cloudTokenList){
                mCloudTokenList.add(cloudToken);
            }
        }
    }

    /**
     * 查询出token后封装本地和cloud中的token并返回
     */
    public MobileTokenWrapper findTokenByDigestAndSerialNumberInAllLists(String digest, String serialNumber) {
        // Local tokens take precedence; cloud tokens are searched only when the local wrapper
        // reports no valid target, and the cloud wrapper is returned even when it is also empty.
        MobileTokenWrapper tokenWrapper = findTokenWrapperByDigestAndSerialNumberInLocalTokens(digest, serialNumber);
        if (!tokenWrapper.isTargetValid())
            tokenWrapper = findTokenWrapperByDigestAndSerialNumberInCloudTokens(digest, serialNumber);
        return tokenWrapper;
    }

    public MobileTokenWrapper findTokenWrapperByDigestAndSerialNumberInLocalTokens(String digest, String serialNumber) {
        MobileToken mobileToken = findTokenByDigestAndSerialNumberInLocalTokens(digest, serialNumber);
        return new MobileTokenWrapper(mobileToken);
    }

    public MobileTokenWrapper findTokenWrapperByDigestAndSerialNumberInCloudTokens(String digest, String serialNumber) {
        CloudToken cloudToken = findTokenByDigestAndSerialNumberInCloudTokens(digest, serialNumber);
        return new MobileTokenWrapper(cloudToken);
    }

    public MobileToken findTokenByDigestAndSerialNumberInLocalTokens(String digest, String serialNumber) {
        MobileToken toReturn = null;
        // Digest and serial must both match, ignoring case. Collections2.filter gives a lazy view,
        // so the predicate, including its log line, runs as isEmpty and toArray walk the list;
        // with several matches the first in list order is returned.
        Collection<MobileToken> result = Collections2.filter(getLocalTokenList(), new Predicate<MobileToken>() {
            @Override
            public boolean apply(MobileToken input) {
                boolean bFound = false;
                if (null != input) {
                    MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(input);
                    LogHelper.d("find with LocalTokens: " + tokenWrapper.getDigest() + " | " + tokenWrapper.getSerial());
                    if (digest.equalsIgnoreCase(tokenWrapper.getDigest())
                            && serialNumber.equalsIgnoreCase(tokenWrapper.getSerial())) {
                        bFound = true;
                    }
                }
                return bFound;
            }
        });
        if (!result.isEmpty()) {
            toReturn = (MobileToken) result.toArray()[0];
        }
        return toReturn;
    }

    /**
     * Like the digest-and-serial search but the service id must also match; invalidTokens uses it
     * with the idp serial number sent by the server.
     */
    public MobileToken findTokenInLocalTokens(final String digest, final String serialNumber, final String serviceId) {
        MobileToken toReturn = null;
        Collection<MobileToken> result = Collections2.filter(getLocalTokenList(), new Predicate<MobileToken>() {
            @Override
            public boolean apply(MobileToken input) {
                boolean bFound = false;
                if (null != input) {
                    MobileTokenWrapper inputWrapper = new MobileTokenWrapper(input);
                    if (digest.equalsIgnoreCase(inputWrapper.getDigest())
                            && serialNumber.equalsIgnoreCase(inputWrapper.getSerial())
                        && serviceId.equalsIgnoreCase(inputWrapper.getServiceId())) {
                        bFound = true;
                    }
                }
                return bFound;
            }
        });
        if (!result.isEmpty()) {
            toReturn = (MobileToken) result.toArray()[0];
        }
        return toReturn;
    }

    public CloudToken findTokenByDigestAndSerialNumberInCloudTokens(String digest, String serialNumber) {
        // An empty digest or serial returns null before any search; the search then runs over the
        // live cloud list.
        if (TextUtils.isEmpty(digest) || TextUtils.isEmpty(serialNumber)) return null;
        CloudToken toReturn = null;
        Collection<CloudToken> result = Collections2.filter(getCloudTokenList(), new Predicate<CloudToken>() {
            @Override
            public boolean apply(CloudToken input) {
                boolean bFound = false;
                if (null != input) {
                    MobileTokenWrapper tokenWrapper = new MobileTokenWrapper(input);
                    if (digest.equalsIgnoreCase(tokenWrapper.getDigest()) && serialNumber.equalsIgnoreCase(tokenWrapper.getSerial())) {
                        bFound = true;
                    }
                }
                return bFound;
            }
        });
        if (!result.isEmpty()) {
            toReturn = (CloudToken) result.toArray()[0];
        }
        return toReturn;
    }

    /**
     * 返回本地token包装类
     */
    public MobileTokenWrapper getFavoriteTokenWrapper() {
        // A wrapper is returned even when no favorite exists, and the lookup may clear a stale
        // favorite digest as findFavoriteMobileToken does.
        return new MobileTokenWrapper(findFavoriteMobileToken());
    }

    public boolean hasToken(){
        return hasCloudToken() || hasLocalToken();
    }

    public boolean hasCloudToken(){
        return mCloudTokenList != null && mCloudTokenList.size() > 0;
    }

    public boolean hasLocalToken(){
        return mLocalTokenList != null && mLocalTokenList.size() > 0;
    }

    /**
     * Builds the display order: valid cloud tokens first, then local tokens not already present as
     * cloud tokens. With hasFavorite true, favorite tokens of either kind are left out.
     */
    public LinkedList<MobileToken> getUnionSortedTokenList(boolean hasFavorite) {
        LinkedList<MobileToken> unionSortedTokenList = new LinkedList<>();
        Set<String> cloudDigests = new HashSet<>();
        ImmutableList<CloudToken> cloudTokenList = getCloudTokenImmutableList();
        if (cloudTokenList != null) {
            for (int i = 0; i < cloudTokenList.size(); i++) {
                MobileToken cloudToken = MobileTokenWrapper.convertToMobileToken(cloudTokenList.get(i));
                MobileTokenWrapper cloudTokenWrapper = new MobileTokenWrapper(cloudToken);
                if (cloudTokenWrapper.isTargetValid()) {
                    if (hasFavorite && cloudTokenWrapper.isFavoriteToken()) continue;
                    unionSortedTokenList.add(cloudToken);
                    // Cloud digests are collected so a local token with the same digest appears
                    // only once, in its cloud form.
                    cloudDigests.add(cloudToken.getDigest());
                }
            }
        }
        //云令牌按照序列号大小正向排序
        Collections.sort(unionSortedTokenList, (MobileToken top1, MobileToken top2) -> {
            // Serials are compared as strings, so "10" sorts before "9"; when either serial is
            // null the pair is compared by digest instead.
            if (top1.getSerial() != null && top2.getSerial() != null)
                return top1.getSerial().compareTo(top2.getSerial());
            else
                return top1.getDigest().compareTo(top2.getDigest());
        });
        List<MobileToken> mobileTokenList = new ArrayList<>();
        if (getLocalTokenList() != null) {
            for (int i = 0; i < getLocalTokenList().size(); i++) {
                MobileToken mobileToken = getLocalTokenList().get(i);
                MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(mobileToken);
                if (hasFavorite && mobileTokenWrapper.isFavoriteToken()) continue;
                // A local token whose digest is already in the cloud part is skipped.
                if (cloudDigests.contains(mobileToken.getDigest()))
                    continue;

                mobileTokenList.add(mobileToken);
            }
        }
        //本地令牌按照序列号大小正向排序
        Collections.sort(mobileTokenList, (MobileToken t1, MobileToken t2) -> t1.getSerial().compareTo(t2.getSerial()));

        // Local tokens are appended after every cloud token, whatever their serials.
        unionSortedTokenList.addAll(mobileTokenList);

        return unionSortedTokenList;
    }

    /**
     * Takes the manager lock, so it cannot run between the clear and refill of a reload; one entry
     * per local token, in list order.
     */
    synchronized List<TokenSimpleInfo> getAllTokenSimpleInfo() {
        List<TokenSimpleInfo> simpleInfos = new ArrayList<>();
        for (int i = 0; i < mLocalTokenList.size(); i++) {
            MobileToken mobileToken = mLocalTokenList.get(i);
            MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(mobileToken);
            simpleInfos.add(mobileTokenWrapper.getTokenSimpleInfo());
        }
        return simpleInfos;
    }

    /**
     * Selects local tokens that are neither standard tokens nor already marked invalid; these are
     * the ones sent to the server by getAllNeedEraseTokenInfo.
     */
    synchronized List<TokenSimpleInfo> getAllUnmarkedQuareViaTokenSimpleInfo(){
        List<TokenSimpleInfo> simpleInfos = new ArrayList<TokenSimpleInfo>();
        for(int i = 0; i < mLocalTokenList.size(); i++){
            MobileToken mobileToken = mLocalTokenList.get(i);
            MobileTokenWrapper mobileTokenWrapper = new MobileTokenWrapper(mobileToken);
            if(!mobileTokenWrapper.isStandardToken() && !mobileTokenWrapper.isMarkedAsInvalidToken())
                simpleInfos.add(mobileTokenWrapper.getTokenSimpleInfo());
        }
        return simpleInfos;
    }

    /**
     * 将列表中对应的本地令牌标记为无效
     * @param simpleInfos 需要标记为无效的令牌信息
     * @return 始终返回true
     */
    public synchronized boolean invalidTokens(List<TokenSimpleInfo> simpleInfos){
        boolean bChanged = false;

        LogHelper.d("invalidTokens with size " + simpleInfos.size());

        // Each entry is matched by digest, serial and idp serial number; tokens whose flag in the
        // list is already set are skipped.
        for(TokenSimpleInfo simpleInfo : simpleInfos){
            MobileToken mobileToken = findTokenInLocalTokens(simpleInfo.getTokenDigest(), simpleInfo.getSerial(), simpleInfo.getIdpSerialNumber());
            if(mobileToken != null && mobileToken.getInvalidFlag() == 0){
                mSQLiteHelper.updateTokenInvalidFlag(mobileToken);
                bChanged = true;
            }
        }

        // The list is reloaded once after the loop, and only when some token was written, so the
        // new flags come from the database.
        if(bChanged)
            initOrUpdateLocalTokens();

        return true;
    }

    public Observable<Boolean> checkAndEraseToken(){
        // Feeds the server lookup into invalidTokens on an io thread; the emitted value is the
        // result of invalidTokens.
        return getAllNeedEraseTokenInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(tokenSimpleInfos -> Observable.just(invalidTokens(tokenSimpleInfos)));
    }

    /**
     * Asks the server for persisted push commands about the unmarked local tokens, keeps only
     * non-null commands named invalidateToken (ignoring case) and collects each as a
     * TokenSimpleInfo of digest, serial and idp serial number into one list.
     */
    public Observable<ArrayList<TokenSimpleInfo>> getAllNeedEraseTokenInfo(){
        // The unmarked tokens are read when this method is called, not when the Observable is
        // subscribed.
        List<TokenSimpleInfo> unmarkedTokens = getAllUnmarkedQuareViaTokenSimpleInfo();
        return AsyncTaskService.getInstance().getPersistedPushCommands(unmarkedTokens)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(result -> {
                    if(result.isSuccess()) {
                        // Each command of a successful result is emitted on its own; a failed
                        // request becomes an empty stream, so the collected list is empty and
                        // nothing is invalidated.
                        return Observable.from(result.getResult());
                    } else {
                        return Observable.from(Collections.emptyList());
                    }
                })
                .filter(cmd -> cmd != null)
                .filter(cmd -> cmd.getCommand().equalsIgnoreCase("invalidateToken"))
                .collect(ArrayList::new,
                        (list, command) ->
                                list.add(new TokenSimpleInfo(command.getDigest(), command.getSerial(), command.getIdpSerialNumber())));
    }

    /**
     * The self-help parameters of the pending username-password code; null until activate(String)
     * has read such a code.
     */
    public ActivateConfigs getActivateConfigs() {
        return activateConfigs;
    }

    /**
     * Device clock in milliseconds since the epoch, boxed as Long.
     */
    public Long getPhoneTime() {
        return System.currentTimeMillis();
    }

    /**
     * Completes the pending username-password code with the token JSON a self-help activation
     * returned and saves it, as activate(account, psd) does after its own request.
     */
    public boolean activateBySelfHelpResult(JSONObject tokenJson) throws JSONException {
        // Exceptions from building the token are not caught here; save failures come back as false
        // from activateByCode.
        userPsdFinalActivateCode.setCloudSyncEnabled(tokenJson.optBoolean("cloudSyncEnabled", false) ? 1 : 0);
        userPsdFinalActivateCode.setToken(new TOTPToken(tokenJson));
        return activateByCode(userPsdFinalActivateCode);
    }
}
