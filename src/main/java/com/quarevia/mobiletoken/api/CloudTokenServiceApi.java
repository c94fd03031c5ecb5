/*
 * Declares the cloud token endpoints as a Retrofit interface, where each method returns an RxJava
 * Observable of an NDResponse wrapper. Login takes only a request body. Every other call names its
 * session through the sessionId query parameter, and most also post a JSON body. The PIN
 * operations and mkInfo yield MkInfo, token listing yields a list of CloudToken, and backup,
 * delete and logout yield a plain string.
 */
package com.quarevia.mobiletoken.api;

import com.quarevia.mobiletoken.api.data.request.BackupTokenRequest;
import com.quarevia.mobiletoken.api.data.request.CloudLoginRequest;
import com.quarevia.mobiletoken.api.data.request.CloudTokenCommonRequest;
import com.quarevia.mobiletoken.api.data.request.DeleteCloudTokenRequest;
import com.quarevia.mobiletoken.api.data.request.ModifyPinRequest;
import com.quarevia.mobiletoken.api.data.response.CloudLoginResult;
import com.quarevia.mobiletoken.api.data.response.MkInfo;
import com.quarevia.mobiletoken.api.data.response.NDResponse;
import com.quarevia.mobiletoken.bean.CloudToken;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Package-private, so only classes in this package can reference it.
 */
interface CloudTokenServiceApi {

    /**
     * The only call in this interface that sends no sessionId.
     */
    @POST("tc/service/token/cloud/login")
    Observable<NDResponse<CloudLoginResult>> cloudLogin(@Body CloudLoginRequest request);

    @POST("tc/service/token/cloud/backupToken")
    Observable<NDResponse<String>> backupToken(@Query("sessionId") String sessionId, @Body BackupTokenRequest request);

    @POST("tc/service/token/cloud/verifyPin")
    Observable<NDResponse<MkInfo>> verifyPin(@Query("sessionId") String sessionId, @Body CloudTokenCommonRequest request);

    @POST("tc/service/token/cloud/enablePin")
    Observable<NDResponse<MkInfo>> enablePin(@Query("sessionId") String sessionId, @Body CloudTokenCommonRequest request);

    @POST("tc/service/token/cloud/disablePin")
    Observable<NDResponse<MkInfo>> disablePin(@Query("sessionId") String sessionId, @Body CloudTokenCommonRequest request);

    @POST("tc/service/token/cloud/modifyPin")
    Observable<NDResponse<MkInfo>> modifyPin(@Query("sessionId") String sessionId, @Body ModifyPinRequest request);

    @POST("tc/service/token/cloud/tokenInfos")
    Observable<NDResponse<List<CloudToken>>> getTokenInfos(@Query("sessionId") String sessionId, @Body CloudTokenCommonRequest request);

    @POST("tc/service/token/cloud/deleteToken")
    Observable<NDResponse<String>> deleteToken(@Query("sessionId") String sessionId, @Body DeleteCloudTokenRequest request);

    /**
     * Sends no body, so the session id in the query string is the whole request.
     */
    @POST("tc/service/token/cloud/logout")
    Observable<NDResponse<String>> cloudLogout(@Query("sessionId") String sessionId);

    /**
     * The only GET here, so the session id is its only input.
     */
    @GET("tc/service/token/cloud/mkInfo")
    Observable<NDResponse<MkInfo>> getMainKeyInfo(@Query("sessionId") String sessionId);
}
