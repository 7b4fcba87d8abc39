/*
 * Login entry screen with four choices: quick guest, Facebook, Google, and account login. Clicks
 * start a request through AccountAction and post a selection event to EventObservable. Account
 * login instead opens AccountLoginAndRegistActivity. Results arrive in mApiCallBack. Third-party
 * login takes two steps: codes 16 and 18 carry the platform result, and otherPlatformLogin then
 * sends it to the server. Code 3 signs in a newly created guest. Success goes to handlerResult,
 * which returns the LoginResult to the caller and finishes. onActivityResult passes platform
 * results on to the ILogin that started them.
 */
package com.velvonex.sdk.ui.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;

/**
 * 1.快速注册登录
 * 2.Facebook注册登录
 * 3.google注册登录
 * 4.用户名注册登录
 */

public class AccountIndexActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    private ImageView mFastLogin;
    private ImageView mFacebookLogin;
    private ImageView mGoogleLogin;
    private TextView mAccountLogin;
    /**
     * Set only by the Facebook and Google clicks, so that onActivityResult can forward the
     * platform SDK's result to it.
     */
    private ILogin mILogin;

    /**
     * Status 0 returns the result. 1 and 2 show a short toast, 4 logs and shows a long toast for a
     * failed registration, and 17 and 19 are handled again as 1. 16 and 18 start the server login
     * for Facebook or Google. 3 logs in the guest it was given. Other codes are ignored.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountIndexActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                case 0:
                    hideMyDialog();
                    handlerResult(statusCode, loginResult);
                    break;
                case 1:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 2:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 4:
                    hideMyDialog();
                    Log.e("AccountIndexActivity receive register fail callback, the error msg is " + loginResult.toString());
                    UIUtil.showLongToast(mContext, loginResult.getMessage());
                    break;
                case 16:
                    otherPlatformLogin(loginResult, Constants.UserType.FACEBOOK);
                    break;
                case 17:
                    // Status 17 is handled again as status 1, so it hides the dialog and shows the
                    // message.
                    mApiCallBack.onFinished(1, loginResult);
                    break;
                case 18:
                    otherPlatformLogin(loginResult, Constants.UserType.GOOGLE);
                    break;
                case 19:
                    mApiCallBack.onFinished(1, loginResult);
                    break;
                case 3:
                    // A guest account was just registered; log in with it. The switch then falls
                    // into default, which does nothing.
                    login(loginResult.getUserInfo());
                default:
                    break;
            }
        }
    };

    private void login(UserInfo userInfo) {
        Model model = new Model(this);
        model.getUser().setUser_from("tourist");
        // The guest's user name is used as the nick name as well.
        model.getUser().setNick_name(userInfo.getUserName());
        model.getUser().setUser_name(userInfo.getUserName());
        // The stored password goes through StringUtil.generatePassword before it is sent.
        model.getUser().setPassword(StringUtil.generatePassword(userInfo.getPassword()));
        model.getUser().setUser_type(Constants.UserType.GUEST);
        AccountAction.getInstance().login(mContext, model, Constants.LoginType.VELVONEX, mApiCallBack);
    }

    /**
     * Builds the second-step server request from a platform result. Facebook adds the temp token
     * as the access token, while Google sends no token and relies on the open id. For any other
     * userType, type and source are not set.
     */
    private void otherPlatformLogin(final LoginResult loginResult, int userType) {
        Model model = new Model(this);
        if (userType == Constants.UserType.FACEBOOK) {
            Log.d("facebook login request");
            model.getUser().setUser_type(Constants.UserType.FACEBOOK);
            model.getUser().setUser_from("facebook");
            model.getFacebook().setAccess_token(loginResult.getUserInfo().getTempToken());
        } else if (userType == Constants.UserType.GOOGLE) {
            Log.d("google login request");
            model.getUser().setUser_type(Constants.UserType.GOOGLE);
            model.getUser().setUser_from("google");
        }
        model.getUser().setNick_name(loginResult.getUserInfo().getNickName());
        model.getUser().setUser_name(loginResult.getUserInfo().getUserName());
        model.getUser().setOpenid(loginResult.getUserInfo().getOpenId());
        showMyDialog(R.string.velvonex_login_process);
        AccountAction.getInstance().otherPlatformLogin(mContext, model, mApiCallBack);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initVariable, whose findViewById calls need it.
        setContentView(R.layout.velvonex_account_index);
        initVariable();
        initView();
        initListener();
        // Posted after the views are ready: the page view of this screen. The account observer
        // expects obj to be a Context.
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.NEW_LOGIN_PV, this));
    }

    @Override
    public void initVariable() {
        mContext = this;
        mFastLogin = findViewById(R.id.fastlogin_img);
        mFacebookLogin = findViewById(R.id.facebook_img);
        mGoogleLogin = findViewById(R.id.google_img);
        mAccountLogin = findViewById(R.id.account_login);
    }

    @Override
    public void initView() {
    }

    @Override
    public void initListener() {
        mFastLogin.setOnClickListener(this);
        mFacebookLogin.setOnClickListener(this);
        mGoogleLogin.setOnClickListener(this);
        mAccountLogin.setOnClickListener(this);
    }

    @Override
    public <T> void handlerResult(int statusCode, final T data) {
        LoginResult loginResult = (LoginResult) data;
        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        // Unlike the auto-login screen, this always asks for the auto-login dialog, turns off the
        // update-account dialog and reports LoginFrom(1).
        intent.putExtra("show_auto_login_dialog", true);
        intent.putExtra("show_update_account_dialog", false);
        intent.putExtra("login_from", new LoginFrom(1));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void fastLogin() {
        showMyDialog(R.string.velvonex_regist_process);
        // The guest request starts from an empty Model; status 3 then brings back the registered
        // user.
        Model model = new Model(this);
        AccountAction.getInstance().guestLogin(this, model, mApiCallBack);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.fastlogin_img) {
            fastLogin();
            // The selection event is posted right after the request starts, whatever the request's
            // outcome.
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.NEW_SELECT_GUEST, this));
        } else if (id == R.id.facebook_img) {
            // The returned ILogin is kept so that the platform's activity result can be passed
            // back to it.
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.FACEBOOK, mApiCallBack);
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.NEW_SELECT_FACEBOOK, this));
        } else if (id == R.id.google_img) {
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.GOOGLE, mApiCallBack);
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.NEW_SELECT_GOOGLE, this));
        } else if (id == R.id.account_login) {
            Bundle bundle = new Bundle();
            bundle.putString("src_activity", this.getClass().getName());
            bundle.putSerializable("login_from", new LoginFrom(1));
            // The base startActivityForResult launches from the game Activity and finishes this
            // screen, so the login screen's result goes to the game, not here.
            startActivityForResult(AccountLoginAndRegistActivity.class, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only after a Facebook or Google click has set mILogin; otherwise
        // they are ignored.
        if (mILogin != null) {
            mILogin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
