/*
 * Carries out the game's Facebook social features: link sharing, game requests, app invites, the
 * invitable friend list, inbound request handling and the social dialog. Each entry point first
 * initializes the Facebook SDK from mGameContext, so setGameContext must be called before any of
 * them, and the dialogs cast that context to Activity. Dialog callbacks are registered on the one
 * CallbackManager and only fire once the host Activity passes its results to onActivityResult.
 * Outcomes reach the caller's ApiCallBack as a status code plus a JSON object through
 * handlerResult. Invite pairs are posted to the server by sendInviteInfo, both for requests the
 * player sends and for inbound ones, which are then deleted.
 */
package com.velvonex.sdk.facebooksocial.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.facebooksocial.wiget.RootViewDialog;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.social.IFacebookSocialAction;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Log;

import java.util.ArrayList;
import java.util.List;

import bolts.AppLinks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance for the Facebook social calls. Share, game request and app invite
 * dialogs report through one CallbackManager, so the game Activity's results must reach
 * onActivityResult.
 */
public class FacebookSocialAction implements IFacebookSocialAction {

    /**
     * Facebook's default request code offset; its dialogs use the codes from there on.
     */
    private static final int FACEBOOK_SOCIAL_REQUEST_CODE = 0xface;
    /**
     * Created on the first getInstance call and then shared.
     */
    private static FacebookSocialAction mInstance;

    /**
     * Used to initialize the SDK, as the Activity hosting the dialogs and as the context of the
     * server calls.
     */
    private Context mGameContext;
    private CallbackManager mCallbackManager;
    /**
     * The most recent social dialog, kept so onActivityResult can reach the login it started.
     */
    private RootViewDialog mRootViewDialog;
    /**
     * Recorded with every outgoing invite; set by showFacebookSocialDialog and getInviterUid and
     * read when a game request succeeds, not when it is sent.
     */
    private RoleInfo mRoleInfo;

    private FacebookSocialAction() {
        // One manager per instance, so every dialog callback registered below lives in the same
        // place.
        mCallbackManager = CallbackManager.Factory.create();
    }

    public static FacebookSocialAction getInstance() {
        if (mInstance == null) {
            mInstance = new FacebookSocialAction();
        }
        return mInstance;
    }

    @Override
    public int getActionRequestCode() {
        return FACEBOOK_SOCIAL_REQUEST_CODE;
    }

    @Override
    public Context getGameContext() {
        return mGameContext;
    }

    @Override
    public void setGameContext(Context context) {
        mGameContext = context;
    }

    @Override
    public boolean isHandleActivityResult(int requestCode) {
        // True for any code in the range the Facebook SDK reserves, letting the host route only
        // those results here.
        return FacebookSdk.isFacebookRequestCode(requestCode);
    }

    /**
     * The dialogs' results go to the CallbackManager; a Facebook login started by the social
     * dialog reports through its own ILogin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("FacebookSocialAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // The manager dispatches to whichever registered callback owns the request code.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);
        // The result is forwarded only when a dialog was shown and exposes a login.
        if (mRootViewDialog != null && mRootViewDialog.getLogin() != null) {
            mRootViewDialog.getLogin().onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The dialog's share and invite results (300-302, 308-310) reach callBack too.
     */
    @Override
    public void showFacebookSocialDialog(RoleInfo roleInfo, ApiCallBack<FacebookResult> callBack) {
        initFacebook();
        // Kept so a game request sent later from the dialog records this role.
        mRoleInfo = roleInfo;
        // Each call builds a new dialog and replaces the previous reference.
        mRootViewDialog = new RootViewDialog(mGameContext);
        mRootViewDialog.setRoleInfo(roleInfo);
        mRootViewDialog.setCallBack(callBack);
        mRootViewDialog.show();
    }

    /**
     * 300 success (data holds post_id), 301 cancel, 302 fail (data holds message).
     */
    @Override
    public void share(String url, String title, String summary, String imageUrl, final ApiCallBack<FacebookResult> callBack) {
        initFacebook();
        Log.d("FacebookSocialAction share, url = " + url);
        // toUri turns a null URL into a null Uri instead of parsing it.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(toUri(url))
                .setContentTitle(title)
                .setContentDescription(summary)
                .setImageUrl(toUri(imageUrl))
                .build();
        // mGameContext must be an Activity here, or the cast throws ClassCastException.
        ShareDialog shareDialog = new ShareDialog((Activity) mGameContext);
        // Registered before show so the outcome reaches this callback through the shared manager.
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // A post id of "1_2" yields callback(300, {"post_id":"1_2"}); a null id leaves the
                // object empty, since JSONObject.put with null removes the key.
                handlerResult(callBack, 300, put(new JSONObject(), "post_id", result.getPostId()));
            }

            @Override
            public void onCancel() {
                handlerResult(callBack, 301, new JSONObject());
            }

            @Override
            public void onError(FacebookException error) {
                handlerResult(callBack, 302, put(new JSONObject(), "message", error.getMessage()));
            }
        });
        shareDialog.show(content);
    }

    /**
     * 306 with the Graph reply ({"data":[friends]}), 307 without a token or on an error.
     */
    @Override
    public void getInvitableFriends(final ApiCallBack<FacebookResult> callBack) {
        initFacebook();
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Without a token the caller gets 307 at once and no request is made.
        if (token == null) {
            handlerResult(callBack, 307, put(new JSONObject(), "message", "no facebook access token"));
            return;
        }
        GraphRequest.newGraphPathRequest(token, "/me/invitable_friends", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Both an absent error and a body are required; a missing body with no error
                // reports 307 with message "null".
                if (response.getError() == null && response.getJSONObject() != null) {
                    handlerResult(callBack, 306, response.getJSONObject());
                } else {
                    handlerResult(callBack, 307, put(new JSONObject(), "message", String.valueOf(response.getError())));
                }
            }
        }).executeAsync();
    }

    /**
     * App invite; the facade passes the app link and the preview image. Outcomes 303 success,
     * 304 cancel, 305 fail are only logged, as there is no callback.
     */
    @Override
    public void invite(String appLinkUrl, String previewImageUrl) {
        initFacebook();
        // When the dialog cannot be shown the call ends with only a log line.
        if (!AppInviteDialog.canShow()) {
            Log.w("FacebookSocialAction invite, the app invite dialog can not be shown");
            return;
        }
        AppInviteContent content = new AppInviteContent.Builder()
                .setApplinkUrl(appLinkUrl)
                .setPreviewImageUrl(previewImageUrl)
                .build();
        AppInviteDialog appInviteDialog = new AppInviteDialog((Activity) mGameContext);
        // No status reaches the caller; each outcome is only logged.
        appInviteDialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
            @Override
            public void onSuccess(AppInviteDialog.Result result) {
                Log.d("FacebookSocialAction invite, code = 303");
            }

            @Override
            public void onCancel() {
                Log.d("FacebookSocialAction invite, code = 304");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("FacebookSocialAction invite, code = 305, " + error.getMessage());
            }
        });
        appInviteDialog.show(content);
    }

    @Override
    public void getTargetUrlFromInboundIntent() {
        // Only an Activity has an inbound intent, so any other context does nothing.
        if (!(mGameContext instanceof Activity)) {
            return;
        }
        // The target URL is only logged.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mGameContext, ((Activity) mGameContext).getIntent());
        Log.d("FacebookSocialAction getTargetUrlFromInboundIntent, targetUrl = " + targetUrl);
    }

    /**
     * Game request with message; the second argument (a link) goes as the request's data, and
     * selectedCompanions, when given, are the recipients. 308 success (data holds request_id and
     * to; each recipient is recorded on the server), 309 fail, 310 cancel.
     */
    @Override
    public void inviteFriend(String message, String imageUrl, ArrayList<String> selectedCompanions, final ApiCallBack<FacebookResult> callBack) {
        initFacebook();
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setMessage(message)
                .setData(imageUrl);
        // A null list leaves the request's recipients unset.
        if (selectedCompanions != null) {
            builder.setRecipients(selectedCompanions);
        }
        GameRequestDialog gameRequestDialog = new GameRequestDialog((Activity) mGameContext);
        gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // Recipients may be null; then nothing is posted and "to" is sent as an empty
                // array.
                List<String> to = result.getRequestRecipients();
                AccessToken token = AccessToken.getCurrentAccessToken();
                // Each recipient is posted with the current user's Facebook id as sender and the
                // role held at the moment of success.
                if (to != null && token != null) {
                    for (String toOpenId : to) {
                        // One server call per recipient, e.g. three recipients make three posts.
                        sendInviteInfo(token.getUserId(), toOpenId, mRoleInfo);
                    }
                }
                JSONObject data = put(new JSONObject(), "request_id", result.getRequestId());
                // A request id "r1" sent to "a" and "b" gives {"request_id":"r1","to":["a","b"]}.
                handlerResult(callBack, 308, put(data, "to", to == null ? new JSONArray() : new JSONArray(to)));
            }

            @Override
            public void onCancel() {
                handlerResult(callBack, 310, new JSONObject());
            }

            @Override
            public void onError(FacebookException error) {
                handlerResult(callBack, 309, put(new JSONObject(), "message", error.getMessage()));
            }
        });
        gameRequestDialog.show(builder.build());
    }

    /**
     * Reads the player's inbound game requests; each sender is recorded on the server as the
     * inviter of this role, and the request is deleted so it is counted once.
     */
    @Override
    public void getInviterUid(final RoleInfo roleInfo) {
        initFacebook();
        // the role entering the game: invites sent later through inviteFriend carry it too
        mRoleInfo = roleInfo;
        // The role is stored before this check, so it is kept even when there is no token and
        // nothing is read.
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            Log.d("FacebookSocialAction getInviterUid, no facebook access token");
            return;
        }
        GraphRequest.newGraphPathRequest(token, "/me/apprequests", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // An error or an empty body is only logged; no invite is recorded.
                if (response.getError() != null || response.getJSONObject() == null) {
                    Log.e("FacebookSocialAction getInviterUid fail, " + response.getError());
                    return;
                }
                // A reply without a "data" array leaves requests null and the loop does not run.
                JSONArray requests = response.getJSONObject().optJSONArray("data");
                for (int i = 0; requests != null && i < requests.length(); i++) {
                    JSONObject request = requests.optJSONObject(i);
                    // Entries that are not objects or lack "from" are skipped and not deleted.
                    JSONObject from = request == null ? null : request.optJSONObject("from");
                    if (from == null) {
                        continue;
                    }
                    String fromUid = from.optString("id");
                    Log.d("FacebookSocialAction getInviterUid, inviter = " + fromUid);
                    // The direction is the reverse of inviteFriend: the sender is the inviter and
                    // the current user is the invitee.
                    sendInviteInfo(fromUid, token.getUserId(), roleInfo);
                    // Deleted only after the invite is posted; a missing id is passed as "", which
                    // optString returns.
                    deleteRequestId(request.optString("id"), fromUid);
                }
            }
        }).executeAsync();
    }

    @Override
    public void deleteRequestId(final String requestId, final String fromUid) {
        initFacebook();
        // Without a token nothing is deleted and nothing is logged.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            return;
        }
        // The outcome is only logged; a failed delete leaves the request in place.
        GraphRequest.newDeleteObjectRequest(token, requestId, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d("FacebookSocialAction deleteRequestId " + requestId + " from " + fromUid + ", error = " + response.getError());
            }
        }).executeAsync();
    }

    /**
     * Posts one inviter/invitee pair with the logged-in user and the role; every missing value is
     * sent as "".
     */
    private void sendInviteInfo(String fromOpenId, String toOpenId, RoleInfo roleInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("from_open_id", fromOpenId);
        bundle.putString("to_open_id", toOpenId);
        // A missing logged-in user gives an empty user_id.
        bundle.putString("user_id", orEmpty(AccountManager.newInstance(mGameContext).getUser() == null
                ? null : AccountManager.newInstance(mGameContext).getUser().getUid()));
        bundle.putString("role_id", orEmpty(roleInfo == null ? null : roleInfo.getRoleId()));
        bundle.putString("role_name", orEmpty(roleInfo == null ? null : roleInfo.getRoleName()));
        bundle.putString("server_id", orEmpty(roleInfo == null ? null : roleInfo.getServerId()));
        VelvonexHttpHelper.sendFacebookInviteInfo(mGameContext, bundle);
    }

    private void initFacebook() {
        // Initialization happens once per process; later calls skip it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(mGameContext.getApplicationContext());
        }
    }

    private void handlerResult(ApiCallBack<FacebookResult> callBack, int statusCode, JSONObject data) {
        Log.d("FacebookSocialAction result, statusCode = " + statusCode + ", data = " + data);
        // A null callback still gets the log line, and nothing else happens.
        if (callBack != null) {
            callBack.onFinished(statusCode, new FacebookResult(data));
        }
    }

    /**
     * Swallows the JSONException and returns the same object so calls can nest, as in
     * inviteFriend.
     */
    private static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static Uri toUri(String url) {
        return url == null ? null : Uri.parse(url);
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
