/*
 * Logs the saved account back in as soon as the screen opens, with no visible layout. onCreate
 * runs the init hooks, then continueGame, which picks a login route from the stored user type and
 * sends it through AccountAction with mApiCallBack. Status 0 or 1 passes the LoginResult to
 * handlerResult, which returns it to the caller and finishes. Status 2 only hides the dialog and
 * shows a toast, so no result is returned. A ProgressDialog owned by this class, not
 * DialogHelper's, is shown while the request runs.
 */
package com.velvonex.sdk.ui.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.AccessToken;
import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;

/**
 * 1.自动登录
 */

public class AccountAutoLoginActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private UserInfo mUserInfo;
    private ProgressDialog mDialog;

    /**
     * Handled status codes: 0 returns the result; 1 shows the failure message and still returns
     * it; 2 only shows the message. Any other code is ignored and leaves the dialog showing.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountAutoLoginActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case 0:
                    hideMyDialog();
                    handlerResult(statusCode, loginResult);
                    break;
                case 1:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    handlerResult(statusCode, loginResult);
                    break;
                case 2:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVariable();
        initView();
        initListener();
        continueGame();
    }

    @Override
    public void initView() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initVariable() {
        mContext = this;
        // The stored UserInfo is read once here; continueGame uses this copy for the login
        // request.
        mUserInfo = AccountManager.newInstance(this).getUserInfo();
        // The dialog is made during init, so the showMyDialog call at the start of continueGame
        // finds it ready.
        initDialog();
    }

    @Override
    public void initListener() {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public <T> void handlerResult(int statusCode, T data) {
        LoginResult loginResult = (LoginResult) data;
        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        // The caller is asked to show the auto-login dialog only when status is 0.
        intent.putExtra("show_auto_login_dialog", statusCode == 0);
        // This screen reports LoginFrom(2), while AccountIndexActivity reports LoginFrom(1).
        intent.putExtra("login_from", new LoginFrom(2));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Overrides the base version to use this screen's own ProgressDialog. Nothing happens while
     * the activity is finishing, a null dialog is rebuilt first, and show is skipped if the dialog
     * is already up, so calling it twice only updates the message.
     */
    public void showMyDialog(final int strID) {
        if (!isFinishing()) {
            if (mDialog == null) {
                initDialog();
            }
            mDialog.setMessage(getString(strID));
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }
    }

    public void hideMyDialog() {
        // Skipped while finishing or before any dialog exists.
        if (!isFinishing() && mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    }

    private void initDialog() {
        mDialog = new ProgressDialog(this);
        mDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss the dialog while the login request is still
        // running.
        mDialog.setCancelable(false);
    }

    /**
     * Chooses the request by the stored user type. OFFICIAL sends email and password, with the
     * email as user name. GUEST sends the stored user name and password. Any other type goes to
     * otherPlatformLogin with nick name, user name and open id, and sets type and source only for
     * FACEBOOK or GOOGLE.
     */
    private void continueGame() {
        showMyDialog(R.string.velvonex_login_process);
        int userType = mUserInfo.getUserType();
        if (userType == Constants.UserType.OFFICIAL) {
            Model model = new Model(this);
            model.getUser().setUser_from("email");
            model.getUser().setUser_type(userType);
            model.getUser().setNick_name(mUserInfo.getNickName());
            // For email accounts the email is sent as the user name.
            model.getUser().setUser_name(mUserInfo.getEmail());
            model.getUser().setEmail(mUserInfo.getEmail());
            model.getUser().setPassword(mUserInfo.getPassword());
            AccountAction.getInstance().login(this, model, Constants.LoginType.VELVONEX, mApiCallBack);
        } else if (userType == Constants.UserType.GUEST) {
            Model model = new Model(this);
            model.getUser().setUser_from("tourist");
            model.getUser().setUser_type(userType);
            model.getUser().setNick_name(mUserInfo.getNickName());
            model.getUser().setUser_name(mUserInfo.getUserName());
            model.getUser().setPassword(mUserInfo.getPassword());
            AccountAction.getInstance().login(mContext, model, Constants.LoginType.VELVONEX, mApiCallBack);
        } else {
            Model model = new Model(this);
            if (userType == Constants.UserType.FACEBOOK) {
                Log.d("facebook login request");
                // The Facebook token is added only when the Facebook SDK still holds a current
                // access token; otherwise the request goes without one.
                if (AccessToken.getCurrentAccessToken() != null) {
                    model.getFacebook().setAccess_token(AccessToken.getCurrentAccessToken().getToken());
                }
                model.getUser().setUser_type(Constants.UserType.FACEBOOK);
                model.getUser().setUser_from("facebook");
            } else if (userType == Constants.UserType.GOOGLE) {
                Log.d("google login request");
                model.getUser().setUser_type(Constants.UserType.GOOGLE);
                model.getUser().setUser_from("google");
            }
            model.getUser().setNick_name(mUserInfo.getNickName());
            model.getUser().setUser_name(mUserInfo.getUserName());
            model.getUser().setOpenid(mUserInfo.getOpenId());
            // The dialog is already showing from the top of this method, so this call only sets
            // the same message again.
            showMyDialog(R.string.velvonex_login_process);
            AccountAction.getInstance().otherPlatformLogin(mContext, model, mApiCallBack);
        }
    }
}
