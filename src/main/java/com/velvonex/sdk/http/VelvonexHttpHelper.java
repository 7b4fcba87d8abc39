/*
 * Wraps the SDK's account, statistics, payment and Facebook activity endpoints as static,
 * asynchronous methods. Most calls follow one path: getRequestApi builds a Retrofit service whose
 * host may be redirected by the configured server address, createRequestBody signs the Model and
 * serializes it as JSON, the call is enqueued, and the callback parses the {ret, content, msg}
 * envelope and passes a result code plus a LoginResult, PayResult, FacebookResult or JSONObject to
 * ApiCallBack. Login, bind and register also persist the user through AccountManager. The three
 * Facebook form calls and the event report build their own Retrofit and payload. Only
 * confirmOrderInfo retries, and it keeps its attempt count in the static sRetryCount.
 */
package com.velvonex.sdk.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.core.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UrlParamsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

/**
 * Static wrappers for the SDK endpoints. Each call signs the model, posts it asynchronously and
 * reports through ApiCallBack.onFinished with a numeric result code chosen per endpoint: login and
 * bind 0/1, register 3/4, verification code 6/7, password 8/9, order creation 203/202. Listeners
 * branch on these codes, so changing one affects every caller that matches on it.
 */
public class VelvonexHttpHelper {

    /**
     * Keys of the response envelope read by the JSON-parsing callbacks. ret is compared as a
     * string, and Android's org.json getString turns a numeric 1 into "1", so both forms match. A
     * missing key throws JSONException, which each callback's catch block maps to the code it
     * reports on failure.
     */
    private static final String RET = "ret";
    /**
     * Field names inside content.user. Only guestLogin reads them, because there the server, not
     * the caller, supplies the credentials.
     */
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String CONTENT = "content";
    private static final String MSG = "msg";
    /**
     * Attempt number for confirmOrderInfo, shared by every call of that method because it is
     * static. Retries raise it. It is set back to 1 only where a 206 is reported.
     */
    private static int sRetryCount = 1;

    /**
     * A new client and Retrofit instance are built for every call. The network interceptor adds
     * Accept-Language to each request that reaches the network. The Facebook and report calls
     * below build Retrofit without this client, so they send no such header; the three Facebook
     * form calls pass the language as the "l" field instead.
     */
    private static RequestApi getRequestApi(Context context) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // newBuilder copies the outgoing request, so the header is added to a new
                        // Request and the one built by Retrofit stays unchanged.
                        Request.Builder builder = chain.request().newBuilder();
                        // The language is read again for every request, so a locale change shows
                        // up on the next call without rebuilding anything.
                        builder.addHeader("Accept-Language", StringUtil.getLocalLanguage());
                        return chain.proceed(builder.build());
                    }
                }).build();
        Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(baseUrl(context, Constants.DEBUG ? "https://api-test.gamesdk.example/v1/" : "https://api.gamesdk.example/v1/"))
                .build();
        // create returns a proxy for the RequestApi interface. Each endpoint method below calls
        // exactly one of its methods and enqueues the returned Call.
        return retrofit.create(RequestApi.class);
    }

    /**
     * The built-in URL, or its path on the scheme, host and port of the settings' server address.
     */
    private static String baseUrl(Context context, String builtIn) {
        // A null or empty address keeps the built-in URL. Otherwise only the scheme, host and port
        // come from the address, and any path it carries is ignored.
        String address = CoreConfig.getInstance(context).getServerAddress();
        if (address == null || address.isEmpty()) {
            return builtIn;
        }
        // HttpUrl.get throws IllegalArgumentException when the address is not a well-formed http
        // or https URL. Nothing here catches it, so it reaches the endpoint method that asked for
        // the URL, before any request is made.
        HttpUrl server = HttpUrl.get(address);
        return HttpUrl.get(builtIn).newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
    }

    /**
     * Formats a string resource through Context.getString with the given arguments. The net-error
     * resource receives a status-code int in some calls and a throwable message String in others,
     * so its placeholder has to format both.
     */
    private static String getErrorMsg(Context context, int resid, Object... objects) {
        return context.getString(resid, objects);
    }

    /**
     * Signs the model in place, then serializes it. The signature is computed first and then
     * stored on the model, so the JSON from model.toString() carries the sign field. The caller's
     * Model is changed, and each retry in confirmOrderInfo signs the same object again.
     */
    private static RequestBody createRequestBody(Context context, Model model) {
        String sign = UrlParamsUtil.getSign(context, model);
        model.setSign(sign);
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), model.toString());
    }

    public static void login(final Context context, final Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.login(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper login onSuccess,the statusCode is " + response.code());
                // A status other than 200 never reaches the body. The status number goes into the
                // net-error text and code 1 is reported.
                if (response.code() != 200) {
                    apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once per response.
                    JSONObject content = new JSONObject(response.body().string());
                    if (content.getString(RET).equals("1")) {
                        UserInfo userInfo = new UserInfo();
                        // Apart from session_id, the stored profile is copied from the request
                        // model, not from the server reply. The model must already hold the nick
                        // name, user name, email, openid, password and user type.
                        userInfo.setNickName(model.getUser().getNick_name());
                        userInfo.setUserName(model.getUser().getUser_name());
                        userInfo.setEmail(model.getUser().getEmail());
                        userInfo.setOpenId(model.getUser().getOpenid());
                        String tempToken = content.getJSONObject(CONTENT).getJSONObject("user").getString("session_id");
                        userInfo.setTempToken(tempToken);
                        userInfo.setPassword(model.getUser().getPassword());
                        userInfo.setUserType(model.getUser().getUser_type());
                        // Guest users and every other user type are saved through different
                        // AccountManager methods. The user type set from the model just above
                        // decides which one is used.
                        if (userInfo.getUserType() != Constants.UserType.GUEST) {
                            AccountManager.newInstance(context).saveUserInfo(userInfo);
                        } else {
                            AccountManager.newInstance(context).saveGuestInfo(userInfo);
                        }
                        // Code 0 with an empty message marks success. Every failure branch reports
                        // 1 with an empty UserInfo, so listeners can rely on the code alone.
                        apiCallBack.onFinished(0, new LoginResult(userInfo, ""));
                    } else {
                        apiCallBack.onFinished(1, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper login onFailure, the responseString is " + t.getMessage());
                // Transport failures such as no connectivity or a timeout land here. The
                // throwable's message goes into the net-error text.
                apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Registers a new account and reports 3 on success, 4 on every failure path. The success path
     * saves the account locally before notifying.
     */
    public static void regist(final Context context, final Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.regist(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper register onSuccess,the statusCode is " + response.code());
                Log.d("message = " + response.message());
                if (response.code() != 200) {
                    // Same rule as login: a status other than 200 ends here without reading the
                    // body, but with the register failure code 4.
                    apiCallBack.onFinished(4, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content.toString());
                    if (content.getString(RET).equals("1")) {
                        UserInfo userInfo = new UserInfo();
                        // The nick name is set to the email address. User name, openid and user
                        // type are not set on the saved profile.
                        userInfo.setNickName(model.getUser().getEmail());
                        userInfo.setEmail(model.getUser().getEmail());
                        userInfo.setPassword(model.getUser().getPassword());
                        // The account is stored before the callback runs, so a listener reacting
                        // to code 3 already finds it in AccountManager.
                        AccountManager.newInstance(context).saveUserInfo(userInfo);
                        apiCallBack.onFinished(3, new LoginResult(userInfo, ""));
                    } else {
                        apiCallBack.onFinished(4, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(4, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper register onFailure ,the responseString is " + t.getMessage());
                apiCallBack.onFinished(4, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    //游客登录
    public static void guestLogin(final Context context, Model model, final ApiCallBack<LoginResult> apiCallBack) {
        // Requests a server-issued guest account. The signed model goes through the same signing
        // and Retrofit path as login.
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.guestLogin(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper guestLogin onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    if (content.getString(RET).equals("1")) {
                        UserInfo userInfo = new UserInfo();
                        // Guest credentials come from the server reply under content.user. Nothing
                        // is saved to AccountManager in this method, unlike login.
                        JSONObject jsonObject = content.getJSONObject(CONTENT).getJSONObject("user");
                        String userName = jsonObject.getString(USER_NAME);
                        String password = jsonObject.getString(PASSWORD);
                        userInfo.setUserName(userName);
                        userInfo.setPassword(password);
                        // The type is forced to GUEST whatever the request model holds. If the
                        // listener then passes this UserInfo through login, that login saves it
                        // with saveGuestInfo.
                        userInfo.setUserType(Constants.UserType.GUEST);
                        apiCallBack.onFinished(3, new LoginResult(userInfo, ""));
                    } else {
                        apiCallBack.onFinished(4, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(4, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper guestLogin onFailure, the responseString is " + t.getMessage());
                apiCallBack.onFinished(4, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    //绑定账户
    public static void bindAccount(final Context context, final Model model, final ApiCallBack<LoginResult> apiCallBack) {
        // Binds an account and reports 0 on success and 1 otherwise, the same pair login uses.
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.bindAccount(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper bindAccount onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content.toString());
                    if (content.getString(RET).equals("1")) {
                        // saveUserInfo is used here for every user type, while login sends guests
                        // to saveGuestInfo. So the bound profile is always stored as a regular
                        // account.
                        AccountManager manager = AccountManager.newInstance(context);
                        UserInfo userInfo = new UserInfo();
                        userInfo.setNickName(model.getUser().getNick_name());
                        userInfo.setUserName(model.getUser().getUser_name());
                        userInfo.setEmail(model.getUser().getEmail());
                        userInfo.setPassword(model.getUser().getPassword());
                        userInfo.setOpenId(model.getUser().getOpenid());
                        // User type, openid and password are copied from the request model. The
                        // reply body is only logged and checked for ret.
                        userInfo.setUserType(model.getUser().getUser_type());
                        manager.saveUserInfo(userInfo);
                        apiCallBack.onFinished(0, new LoginResult(userInfo, ""));
                    } else {
                        apiCallBack.onFinished(1, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper bindAccount onFailure, the responseString is " + t.getMessage());
                apiCallBack.onFinished(1, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Asks the server to send a verification code. It reports 6 on success and 7 otherwise, always
     * with an empty UserInfo, because the reply carries no account data this method uses.
     */
    public static void requestVerificationCode(final Context context, Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.requestVerificationCode(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper requestVerificationCode onSuccess,the statusCode is " + response.code());
                Log.d("message = " + response.message());
                if (response.code() != 200) {
                    // A status other than 200 reports 7 with the status code in the net-error
                    // text. The body is not read.
                    apiCallBack.onFinished(7, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        // Only ret "1" counts as sent. The code itself is not in the reply, and
                        // the user enters it in a later request.
                        apiCallBack.onFinished(6, new LoginResult(new UserInfo(), ""));
                    } else {
                        apiCallBack.onFinished(7, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(7, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper requestVerificationCode onFailure, the error message is " + t.getMessage());
                apiCallBack.onFinished(7, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Password reset request. It reports 8 on success and 9 otherwise. The message on failure
     * comes from the server's msg field when the reply parses.
     */
    public static void forgetPassword(final Context context, Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.forgetPassword(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper forgetPassword onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(8, new LoginResult(new UserInfo(), ""));
                    } else {
                        apiCallBack.onFinished(9, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper forgetPassword onFailure, the responseString is " + t.getMessage());
                apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Uses the same 8/9 codes as forgetPassword, so a listener registered for both cannot tell
     * them apart by code alone.
     */
    public static void changePassword(final Context context, Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.changePassword(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper changePassword onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    // Success carries an empty UserInfo. The saved password in AccountManager is
                    // not updated here.
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(8, new LoginResult(new UserInfo(), ""));
                    } else {
                        apiCallBack.onFinished(9, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper changePassword onFailure, the responseString is " + t.getMessage());
                apiCallBack.onFinished(9, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Sends statistics without a callback. The reply is only logged and transport failures are
     * dropped, so nothing reaches the caller either way.
     */
    public static void sendStatistics(final Context context, Model model) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.sendStatistics(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper sendStatistics onSuccess,the statusCode is " + response.code());
                Log.d("message = " + response.message());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Same endpoint with a listener. It reports 317 for ret "1" and 318 otherwise.
     */
    public static void sendStatistics(final Context context, Model model, final ApiCallBack<LoginResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.sendStatistics(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper sendStatistics onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(318, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(317, new LoginResult(new UserInfo(), ""));
                    } else {
                        apiCallBack.onFinished(318, new LoginResult(new UserInfo(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(318, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike most methods here, a transport failure is reported with the server-error
                // text, not the net-error text with the throwable message.
                apiCallBack.onFinished(318, new LoginResult(new UserInfo(), getErrorMsg(context, R.string.velvonex_server_error)));
            }
        });
    }

    /**
     * On success the whole parsed envelope, including ret and msg, is passed with code 0, not just
     * content. Every failure reports 1 with null data, so listeners should read the data only on
     * code 0.
     */
    public static void getUserCenterItem(final Context context, Model model, final ApiCallBack<JSONObject> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.getUserCenterItem(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper getUserCenterItem onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(1, null);
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    // When ret is not "1" the server's msg is not passed on. The listener only
                    // sees code 1.
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(0, content);
                    } else {
                        apiCallBack.onFinished(1, null);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(1, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                apiCallBack.onFinished(1, null);
            }
        });
    }

    /**
     * Code 0 means the server flagged the user: content.is_malicious_refunds_user is true. Code 1
     * covers an unflagged user and every error alike, and the data argument is always null.
     */
    public static void isMaliciousRefunds(final Context context, Model model, final ApiCallBack<JSONObject> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.isMaliciousRefunds(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper isMaliciousRefunds onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(1, null);
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        // Android's getBoolean also accepts the strings "true" and "false". Any
                        // other value throws JSONException and ends in code 1.
                        if (content.getJSONObject(CONTENT).getBoolean("is_malicious_refunds_user")) {
                            apiCallBack.onFinished(0, null);
                        } else {
                            apiCallBack.onFinished(1, null);
                        }
                    } else {
                        apiCallBack.onFinished(1, null);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(1, null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                apiCallBack.onFinished(1, null);
            }
        });
    }

    public static void sendFacebookInviteInfo(Context context, Bundle bundle) {
        // These form calls use a different host from getRequestApi but the same override rule, so
        // a configured server address redirects them too.
        String baseUrl = baseUrl(context, Constants.DEBUG ? "https://hw-test.gamesdk.example" : "https://hw.gamesdk.example");
        // Built without the intercepting OkHttpClient, so Retrofit uses its own default client for
        // this request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
        RequestApi requestApi = retrofit.create(RequestApi.class);
        Map<String, String> map = new HashMap<>();
        // Each value is read from the caller's bundle. A key the bundle lacks puts null into the
        // map under that name.
        map.put("from_open_id", bundle.getString("from_open_id"));
        map.put("to_open_id", bundle.getString("to_open_id"));
        map.put("user_id", bundle.getString("user_id"));
        map.put("role_id", bundle.getString("role_id"));
        map.put("role_name", bundle.getString("role_name"));
        map.put("server_id", bundle.getString("server_id"));
        map.put("jh_app_id", CoreConfig.getInstance(context).getAppId());
        map.put("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        // The signature is computed from the caller's bundle by UrlParamsUtil, not from this map.
        // App id, channel, device info and language are added to the posted fields only here.
        map.put("sign", UrlParamsUtil.getFacebookInviteSign(context, bundle));
        map.put("extra_data", DeviceInfo.getInstance(context).getDeviceInfoNew());
        map.put("l", StringUtil.getLocalLanguage());
        Call<ResponseBody> call = requestApi.sendFacebookInviteInfo(map);
        Log.d("VelvonexHttpHelper invoke sendFacebookInviteInfo, the post params is " + map.toString());
        // The outcome is only logged, whatever the status. The caller gets no result, and the
        // method has no listener parameter.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper sendFacebookInviteInfo onSuccess,the statusCode is " + response.code());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper sendFacebookInviteInfo onFailure,the statusCode, the error message is " + t.getMessage());
            }
        });
    }

    public static void getFacebookActivitiesData(final Context context, RoleInfo roleInfo, final ApiCallBack<FacebookResult> apiCallBack) {
        String baseUrl = baseUrl(context, Constants.DEBUG ? "https://hw-test.gamesdk.example" : "https://hw.gamesdk.example");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
        RequestApi requestApi = retrofit.create(RequestApi.class);
        Map<String, String> map = new HashMap<>();
        //记录接口调用的相关参数
        Bundle paramsBundle = new Bundle();
        // paramsBundle holds the six values passed to the signature helper. The same values are
        // copied into the posted map below, which adds l, sign and extra_data. The two lists are
        // built separately, so a value changed in one has to change in the other.
        paramsBundle.putString("server_id", roleInfo.getServerId());
        // The user id is read from the account stored by AccountManager, once for the signature
        // and once for the map.
        paramsBundle.putString("user_id", AccountManager.newInstance(context).getUser().getUid());
        paramsBundle.putString("role_id", roleInfo.getRoleId());
        paramsBundle.putString("role_name", roleInfo.getRoleName());
        paramsBundle.putString("jh_app_id", CoreConfig.getInstance(context).getAppId());
        paramsBundle.putString("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        // The signature is computed before the map is filled. It depends only on the bundle, so
        // the order of the map entries does not matter.
        String sign = UrlParamsUtil.getFacebookActivitiesSign(context, paramsBundle);
        map.put("user_id", AccountManager.newInstance(context).getUser().getUid());
        map.put("role_id", roleInfo.getRoleId());
        map.put("role_name", roleInfo.getRoleName());
        map.put("server_id", roleInfo.getServerId());
        map.put("jh_app_id", CoreConfig.getInstance(context).getAppId());
        map.put("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        map.put("l", StringUtil.getLocalLanguage());
        map.put("sign", sign);
        map.put("extra_data", DeviceInfo.getInstance(context).getDeviceInfoNew());
        Call<ResponseBody> call = requestApi.getFacebookActivitiesData(map);
        Log.d("VelvonexHttpHelper invoke getFacebookActivitiesData, the post params is " + map.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper getFacebookActivitiesData onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    // Every failure reports 312 with an empty JSONObject, never null, and with no
                    // message, so listeners cannot show a server reason.
                    apiCallBack.onFinished(312, new FacebookResult(new JSONObject()));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        // Success reports 311 and hands only the content object to FacebookResult,
                        // not the whole envelope.
                        apiCallBack.onFinished(311, new FacebookResult(content.getJSONObject(CONTENT)));
                    } else {
                        apiCallBack.onFinished(312, new FacebookResult(new JSONObject()));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(312, new FacebookResult(new JSONObject()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper getFacebookActivitiesData onFailure, the error message is " + t.getMessage());
                apiCallBack.onFinished(312, new FacebookResult(new JSONObject()));
            }
        });
    }

    public static void notifyFacebookActivity(final Context context, RoleInfo roleInfo, String actionType,
                                              final ApiCallBack<FacebookResult> apiCallBack) {
        String baseUrl = baseUrl(context, Constants.DEBUG ? "https://hw-test.gamesdk.example" : "https://hw.gamesdk.example");
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();
        RequestApi requestApi = retrofit.create(RequestApi.class);
        Map<String, String> map = new HashMap<>();
        //记录接口调用的相关参数
        Bundle paramsBundle = new Bundle();
        // activity_type is part of both the signed bundle and the posted map. The other fields
        // match getFacebookActivitiesData.
        paramsBundle.putString("activity_type", actionType);
        paramsBundle.putString("user_id", AccountManager.newInstance(context).getUser().getUid());
        paramsBundle.putString("role_id", roleInfo.getRoleId());
        paramsBundle.putString("role_name", roleInfo.getRoleName());
        paramsBundle.putString("server_id", roleInfo.getServerId());
        paramsBundle.putString("jh_app_id", CoreConfig.getInstance(context).getAppId());
        paramsBundle.putString("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        String sign = UrlParamsUtil.getNotifyFacebookActivitySign(context, paramsBundle);
        map.put("activity_type", actionType);
        map.put("user_id", AccountManager.newInstance(context).getUser().getUid());
        map.put("role_id", roleInfo.getRoleId());
        map.put("role_name", roleInfo.getRoleName());
        map.put("server_id", roleInfo.getServerId());
        map.put("jh_app_id", CoreConfig.getInstance(context).getAppId());
        map.put("jh_channel", CoreConfig.getInstance(context).getVelvonexChannel());
        map.put("l", StringUtil.getLocalLanguage());
        map.put("sign", sign);
        map.put("extra_data", DeviceInfo.getInstance(context).getDeviceInfoNew());
        Call<ResponseBody> call = requestApi.notifyFacebookActivity(map);
        Log.d("VelvonexHttpHelper invoke notifyFacebookActivity, the post params is " + map.toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper notifyFacebookActivity onSuccess,the statusCode is " + response.code());
                // It reports 313 on success and 314 on any failure. Both carry an empty
                // JSONObject, so the reply content is never passed on.
                if (response.code() != 200) {
                    apiCallBack.onFinished(314, new FacebookResult(new JSONObject()));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(313, new FacebookResult(new JSONObject()));
                    } else {
                        apiCallBack.onFinished(314, new FacebookResult(new JSONObject()));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(314, new FacebookResult(new JSONObject()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper notifyFacebookActivity onFailure, the error message is " + t.getMessage());
                apiCallBack.onFinished(314, new FacebookResult(new JSONObject()));
            }
        });
    }

    /**
     * Creates an order. It reports 203 with the content object on success and 202 with an empty
     * object on any failure, matching the pair named in the class comment.
     */
    public static void getOrderInfo(final Context context, Model model, final ApiCallBack<PayResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.getOrderInfo(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper getOrderInfo onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    // The net-error text includes the HTTP status. When ret is not "1", the
                    // server's msg is passed as given.
                    apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content);
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(203, new PayResult(content.getJSONObject(CONTENT), ""));
                    } else {
                        apiCallBack.onFinished(202, new PayResult(new JSONObject(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper getOrderInfo onFailure, the error message is " + t.getMessage());
                apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Confirms an order. Possible codes: 205 on ret "1", 202 when ret is any other value, and 206
     * once all retries are spent. Status errors, unreadable bodies and transport failures all go
     * through the retry loop.
     */
    public static void confirmOrderInfo(final Context context, final Model model, final ApiCallBack<PayResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.confirmOrderInfo(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper confirmOrderInfo onSuccess,the statusCode is " + response.code());
                if (response.code() != 200) {
                    // Retries share the static sRetryCount, which starts at 1 and is raised just
                    // before each new request. Worked count: the first try fails at 1 and
                    // schedules a retry, and so do 2 and 3. The failure seen at 4 reports 206.
                    // That makes four requests in all, 2000 ms apart, about 6 s of waiting.
                    if (sRetryCount <= 3) {
                        // new Handler() binds to the Looper of the thread running this callback.
                        // Retrofit on Android delivers callbacks on the main thread, so the
                        // delayed retry runs there too.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The count is raised inside the delayed runnable, so it changes
                                // only when the retry actually starts, not when it is scheduled.
                                sRetryCount++;
                                // The retry passes the same context, model and listener.
                                // createRequestBody signs the model again before it is resent.
                                confirmOrderInfo(context, model, apiCallBack);
                            }
                        }, 2000);
                    } else {
                        sRetryCount = 1;
                        try {
                            // 206 gives back the order model parsed from its JSON form, so the
                            // listener still has the order details after the last attempt.
                            apiCallBack.onFinished(206, new PayResult(new JSONObject(model.toString()), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content.toString());
                    if (content.getString(RET).equals("1")) {
                        // Success also returns the request model, not the server's content.
                        apiCallBack.onFinished(205, new PayResult(new JSONObject(model.toString()), ""));
                    } else {
                        // When ret is not "1" the confirmation is not retried. It reports 202 at
                        // once, with the server msg placed in the confirm-order error string.
                        apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_confirm_order_error, content.getString(MSG))));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // A body that cannot be read or parsed counts as a failed attempt and goes
                    // through the same retry rule as a bad status.
                    if (sRetryCount <= 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sRetryCount++;
                                confirmOrderInfo(context, model, apiCallBack);
                            }
                        }, 2000);
                    } else {
                        sRetryCount = 1;
                        try {
                            apiCallBack.onFinished(206, new PayResult(new JSONObject(model.toString()), getErrorMsg(context, R.string.velvonex_server_error)));
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper confirmOrderInfo onFailure, the responseString is " + t.getMessage());
                // Transport failures share the same counter and 2000 ms delay. After the last
                // attempt, the throwable message goes into the net-error text.
                if (sRetryCount <= 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sRetryCount++;
                            confirmOrderInfo(context, model, apiCallBack);
                        }
                    }, 2000);
                } else {
                    sRetryCount = 1;
                    try {
                        apiCallBack.onFinished(206, new PayResult(new JSONObject(model.toString()), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Looks up the payment channel's product id. It reports 208 with content on ret "1" and 202
     * otherwise.
     */
    public static void getPayChannelProductId(final Context context, Model model, final ApiCallBack<PayResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.getPayChannelProductId(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper getPayChannelProductId onSuccess,the statusCode is " + response.code());
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data  = " + content.toString());
                    if (content.getString(RET).equals("1")) {
                        apiCallBack.onFinished(208, new PayResult(content.getJSONObject(CONTENT), ""));
                    } else {
                        // A refusal from the server is reported as 202, with its msg placed in the
                        // get-order error string.
                        apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_get_order_error, content.getString(MSG))));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_server_error)));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper getPayChannelProductId onFailure, the error message is " + t.getMessage());
                apiCallBack.onFinished(202, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Fetches the default pay type. web_pay_status in content picks between 210 and 211, and 212
     * marks a status, ret or transport failure.
     */
    public static void getDefaultPayType(final Context context, Model model, final ApiCallBack<PayResult> apiCallBack) {
        RequestApi requestApi = getRequestApi(context);
        Call<ResponseBody> call = requestApi.getDefaultPayType(createRequestBody(context, model));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                Log.d("VelvonexHttpHelper getDefaultPayType onSuccess, the statusCode is " + response.code());
                if (response.code() != 200) {
                    apiCallBack.onFinished(212, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, response.code())));
                    return;
                }
                try {
                    JSONObject content = new JSONObject(response.body().string());
                    Log.d("response data = " + content.toString());
                    if (content.getString(RET).equals("1")) {
                        JSONObject defaultPaytype = content.getJSONObject(CONTENT);
                        // Web pay status "0" gives 210 and any other value gives 211. Both pass
                        // the same content object along.
                        if (defaultPaytype.getString("web_pay_status").equals("0")) {
                            apiCallBack.onFinished(210, new PayResult(defaultPaytype, ""));
                        } else {
                            apiCallBack.onFinished(211, new PayResult(defaultPaytype, ""));
                        }
                    } else {
                        apiCallBack.onFinished(212, new PayResult(new JSONObject(), content.getString(MSG)));
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // A parse or read failure reports 211 with an empty object and an empty
                    // message, not 212.
                    apiCallBack.onFinished(211, new PayResult(new JSONObject(), ""));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("VelvonexHttpHelper getDefaultPayType onFailure ,the error message is " + t.getMessage());
                apiCallBack.onFinished(212, new PayResult(new JSONObject(), getErrorMsg(context, R.string.velvonex_net_error, t.getMessage())));
            }
        });
    }

    /**
     * Posts a batch of activity events to the data host as one JSON body: device info, analysis
     * id, and the caller's array under event_record. Like the form calls, it uses Retrofit's
     * default client.
     */
    public static void notifyFacebookActivityReport(final Context context, JSONArray jsonArray, final ApiCallBack<FacebookResult> apiCallBack) {
        try {
            String baseUrl = baseUrl(context, Constants.DEBUG ? "https://data-test.gamesdk.example" : "https://data.gamesdk.example");
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build();
            RequestApi requestApi = retrofit.create(RequestApi.class);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", DeviceInfo.getInstance(context).getDeviceInfoNewAgain());
            jsonObject.put("analysis_id", CoreConfig.getInstance(context).getAnalysisId());
            jsonObject.put("event_record", jsonArray);
            // The body is built by hand, not by createRequestBody, so it carries no sign field.
            Call<ResponseBody> call = requestApi.notifyFacebookActivityReport(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString()));
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    Log.d("VelvonexHttpHelper notifyFacebookActivityReport onSuccess,the statusCode is " + response.code());
                    if (response.code() != 200) {
                        apiCallBack.onFinished(316, new FacebookResult(new JSONObject()));
                        return;
                    }
                    try {
                        JSONObject content = new JSONObject(response.body().string());
                        // This endpoint reports failure as ret "0". Any other ret value counts as
                        // success and reports 315. A missing ret throws and reports 316.
                        if (content.getString(RET).equals("0")) {
                            apiCallBack.onFinished(316, new FacebookResult(new JSONObject()));
                        } else {
                            apiCallBack.onFinished(315, new FacebookResult(new JSONObject()));
                        }
                    } catch (JSONException | IOException e1) {
                        e1.printStackTrace();
                        apiCallBack.onFinished(316, new FacebookResult(new JSONObject()));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e("VelvonexHttpHelper notifyFacebookActivityReport onFailure ,the error message is " + t.getMessage());
                    apiCallBack.onFinished(316, new FacebookResult(new JSONObject()));
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
