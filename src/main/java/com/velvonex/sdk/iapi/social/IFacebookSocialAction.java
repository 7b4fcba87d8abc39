/*
 * Declares Facebook social features on top of IAction: a social dialog per role, link sharing,
 * fetching invitable friends, app invites, inviting selected friends, and looking up the inviter
 * or deleting a request id. Results of the dialog, sharing, the friend list and friend invites
 * come back through ApiCallBack<FacebookResult>, while invite, getInviterUid and deleteRequestId
 * take no callback and return nothing.
 */
package com.velvonex.sdk.iapi.social;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.FacebookResult;

import java.util.ArrayList;

public interface IFacebookSocialAction extends IAction{

    /**
     * These five members restate IAction's declarations, and overriding them here adds no
     * behaviour.
     */
    @Override
    public int getActionRequestCode();

    @Override
    public Context getGameContext();

    @Override
    public void setGameContext(Context context);

    @Override
    public boolean isHandleActivityResult(int requestCode);

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent);

    public void showFacebookSocialDialog(RoleInfo roleInfo, ApiCallBack<FacebookResult> callBack);

    public void share(String url, String title, String summary, String imageUrl, ApiCallBack<FacebookResult> callBack);

    public void getInvitableFriends(ApiCallBack<FacebookResult> callBack);

    public void invite(String appLinkUrl, String previewImageUrl);

    public void getTargetUrlFromInboundIntent();

    public void inviteFriend(String message, String imageUrl, ArrayList<String> selectedCompanions, ApiCallBack<FacebookResult> callBack);

    public void getInviterUid(RoleInfo roleInfo);

    public void deleteRequestId(final String requestId, final String fromUid);


}
