/*
 * Declares the Retrofit endpoints for token activation, enrollment, pending push commands and IDP
 * requests, plus two calls whose full URL the caller supplies. Each returns an RxJava Observable
 * of an NDResponse. Activation and the enrollment check pass JSON strings already built by the
 * caller in the query string. Enroll, push commands and IDP requests post typed bodies.
 */
package com.quarevia.mobiletoken.api;

import com.quarevia.mobiletoken.api.data.request.EnrollRequest;
import com.quarevia.mobiletoken.api.data.request.IdpRequest;
import com.quarevia.mobiletoken.api.data.request.PersistedPushCommandsRequest;
import com.quarevia.mobiletoken.api.data.response.ActivateResult;
import com.quarevia.mobiletoken.api.data.response.ClientUpdateInfo;
import com.quarevia.mobiletoken.api.data.response.NDResponse;
import com.quarevia.mobiletoken.api.data.response.PushCommandResult;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import rx.Observable;

public interface NDApi {

    /**
     * encoded = true tells Retrofit the value is already URL-encoded, so the caller must encode
     * the JSON before passing it in.
     */
    @GET("mtconn/service/token/activate")
    Observable<NDResponse<ActivateResult>> activate(@Query(value = "jsonActivation", encoded = true) String activateJson);

    /**
     * Also marked encoded, so the same pre-encoding rule as activate applies here.
     */
    @GET("mtconn/service/token/checkEnrollment")
    Observable<NDResponse<String>> checkEnrollment(@Query(value = "jsonEnrollment", encoded = true) String checkEnrollmentJson);

    @POST("mtconn/service/token/enroll")
    Observable<NDResponse<String>> enroll(@Body EnrollRequest request);

    @POST("mtconn/service/token/persistedPushCommands")
    Observable<NDResponse<PushCommandResult>> persistedPushCommands(@Body PersistedPushCommandsRequest request);

    @POST("mtconn/service/token/requestIdp")
    Observable<NDResponse<String>> requestIdp(@Body IdpRequest request);

    @GET
    Observable<NDResponse<ClientUpdateInfo>> checkForUpdate(@Url String updateCheckUrl);

    /**
     * Sent as a form-encoded body of tenantId, loginName and password, not as JSON.
     */
    @FormUrlEncoded
    @POST
    Observable<NDResponse<String>> activateBySelfHelp(@Url String activateUrl,
                                                      @Field("tenantId") String tenantId,
                                                      @Field("loginName") String loginName,
                                                      @Field("password") String password);
}
