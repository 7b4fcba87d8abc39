/*
 * Lets the user switch to another account through Facebook, Google or the account login screen. A
 * Facebook or Google click starts a platform login through AccountAction and keeps the returned
 * ILogin, so onActivityResult can pass platform results to it. When the platform step succeeds
 * (status 16 or 18), otherPlatformLogin sends the platform identity to the server through the same
 * mApiCallBack. Server status 0 then returns the LoginResult to the caller. Platform failures 17
 * and 19 are handled again as status 1.
 */
package com.velvonex.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.bean.LoginFrom;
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
import com.velvonex.sdk.utils.UIUtil;

public class SwitchAccountActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mFacebookLogin;
    private ImageView mGoogleLogin;
    private ImageView mAccountLogin;

    private Context mContext;
    /**
     * Holds the handle from the latest Facebook or Google click. It is null until one happens and
     * is replaced by each later click.
     */
    private ILogin mILogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_switch_account);

        this.initVariable();
        this.initListener();
        this.initView();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_ACCOUNT, this));
    }

    @Override
    public void initVariable() {
        mContext = this;

        mFacebookLogin = findViewById(R.id.facebook_img);
        mGoogleLogin = findViewById(R.id.google_img);
        mAccountLogin = findViewById(R.id.account_img);
    }

    @Override
    public void initListener() {
        mFacebookLogin.setOnClickListener(this);
        mGoogleLogin.setOnClickListener(this);
        mAccountLogin.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public <T> void handlerResult(int statusCode, T object) {
        LoginResult loginResult = (LoginResult) object;

        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        intent.putExtra("show_auto_login_dialog", true);
        // LoginFrom(3) is the same value the account_img branch passes on, so every exit from this
        // screen carries the same origin.
        intent.putExtra("login_from", new LoginFrom(3));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.facebook_img) {
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.FACEBOOK, mApiCallBack);
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_SELECT_FACEBOOK, this));

        } else if (id == R.id.google_img) {
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.GOOGLE, mApiCallBack);

            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_SELECT_GOOGLE, this));
        } else if (id == R.id.account_img) {
            Bundle bundle = new Bundle();
            // Passes this class's name as src_activity, the same way ForgetPasswordActivity does
            // when it opens ContactUsActivity.
            bundle.putString("src_activity", this.getClass().getName());
            bundle.putSerializable("login_from", new LoginFrom(3));

            startActivityForResult(AccountLoginAndRegistActivity.class, bundle);
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_SELECT_MEMBER, this));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Activity results are passed on only after a platform login has started. Before that they
        // are ignored.
        if (mILogin != null) {
            mILogin.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * 第三方平台登录
     */
    private void otherPlatformLogin(LoginResult loginResult, int userType) {
        // Only Facebook sends an access token, taken from getTempToken(). Both platforms send nick
        // name, user name and open id from the same user info. The dialog shown below is hidden
        // when the server replies with status 0, 1, 2 or 4.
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

    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {

        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("SwitchAccountActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);

            // Server replies 0, 1, 2 and 4 each hide the progress dialog. Statuses 16 and 18 come
            // from the platform step and lead into otherPlatformLogin, which shows the dialog.
            switch (statusCode) {
                case 0:
                    SwitchAccountActivity.this.hideMyDialog();
                    SwitchAccountActivity.this.handlerResult(statusCode, loginResult);
                    break;
                case 1:
                    SwitchAccountActivity.this.hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 2:
                    SwitchAccountActivity.this.hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 4:
                    SwitchAccountActivity.this.hideMyDialog();
                    Log.e("SwitchAccountActivity receive register fail callback, the error msg is " + loginResult.toString());
                    UIUtil.showLongToast(mContext, loginResult.getMessage());
                    break;
                case 16:// 向渠道sdk请求登录成功
                    // The Facebook success result carries the temporary token that
                    // otherPlatformLogin passes on.
                    otherPlatformLogin(loginResult, Constants.UserType.FACEBOOK);
                    break;
                case 17:
                    // Calls onFinished again with status 1, so a platform failure hides the dialog
                    // and shows loginResult's message, as a server error does. For example, 17
                    // leads to case 1 and a short toast. Status 19 is handled the same way.
                    this.onFinished(1, loginResult);
                    break;
                case 18:
                    otherPlatformLogin(loginResult, Constants.UserType.GOOGLE);
                    break;
                case 19:
                    this.onFinished(1, loginResult);
                    break;
                default:
                    break;
            }
        }
    };
}
