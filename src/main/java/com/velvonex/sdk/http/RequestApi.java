/*
 * Declares the Retrofit service for the SDK's server calls: each method maps to one POST endpoint
 * and returns an unexecuted Call whose raw ResponseBody the caller must parse. Most methods take a
 * prebuilt RequestBody, while the three form-encoded Facebook methods send a map of string fields
 * instead.
 */
package com.velvonex.sdk.http;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RequestApi {

    /**
     * Paths without a leading slash, such as this one, are resolved relative to the Retrofit base
     * URL, including any path it ends with. Paths starting with a slash, as in the Facebook
     * methods below, replace the base URL's path and keep only its host.
     */
    @POST("register")
    Call<ResponseBody> regist(@Body RequestBody body);

    @POST("authorize")
    Call<ResponseBody> login(@Body RequestBody body);

    @POST("randomUser")
    Call<ResponseBody> guestLogin(@Body RequestBody body);

    @POST("log")
    Call<ResponseBody> sendStatistics(@Body RequestBody body);

    @POST("verify")
    Call<ResponseBody> requestVerificationCode(@Body RequestBody body);

    @POST("forgetPassword")
    Call<ResponseBody> forgetPassword(@Body RequestBody body);

    @POST("changePassword")
    Call<ResponseBody> changePassword(@Body RequestBody body);

    /**
     * 绑定账号
     *
     * @param body
     * @return
     */
    @POST("bindAccount")
    Call<ResponseBody> bindAccount(@Body RequestBody body);

    /**
     * 发送 Facebook 分享信息
     *
     * @param param
     * @return
     */
    @POST("/user/notifyFBActivity")
    @FormUrlEncoded
    Call<ResponseBody> notifyFacebookActivity(@FieldMap Map<String, String> param);


    @POST("/api/FBActivityReport")
    Call<ResponseBody> notifyFacebookActivityReport(@Body RequestBody body);


    /**
     * 发送 Facebook 邀请信息
     *
     * @param param
     * @return
     */
    @POST("/user/inviteApi")
    @FormUrlEncoded
    Call<ResponseBody> sendFacebookInviteInfo(@FieldMap Map<String, String> param);

    /**
     * 获取 Facebook 活动信息
     *
     * @param param
     * @return
     */
    @POST("/user/getFBActivityInfoList")
    @FormUrlEncoded
    Call<ResponseBody> getFacebookActivitiesData(@FieldMap Map<String, String> param);


    /**
     * Unlike the short paths above, these end with a trailing slash, which Retrofit keeps in the
     * requested URL; removing it requests a different path.
     */
    @POST("floatingTab/get/")
    Call<ResponseBody> getUserCenterItem(@Body RequestBody body);

    @POST("user/isMaliciousRefunds/")
    Call<ResponseBody> isMaliciousRefunds(@Body RequestBody body);

    @POST("order/create/")
    Call<ResponseBody> getOrderInfo(@Body RequestBody body);

    @POST("order/sdkNotify/")
    Call<ResponseBody> confirmOrderInfo(@Body RequestBody body);

    @POST("order/productIdMapping/")
    Call<ResponseBody> getPayChannelProductId(@Body RequestBody body);

    @POST("order/fetchAllPayments/")
    Call<ResponseBody> getDefaultPayType(@Body RequestBody body);

}
