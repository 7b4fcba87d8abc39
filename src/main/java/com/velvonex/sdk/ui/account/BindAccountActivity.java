/*
 * Binding runs as a chain through two callbacks. A Facebook or Google button runs the platform
 * sign-in through AccountAction with mApiCallBack; its success codes lead to bindPlatform, which
 * calls bindAccount with the same callback. A bind that reports 0 leads to bindSuccess, whose
 * login reports to mLoginCallBack, and only that callback's 0 sets the result. The email path
 * first requests a code (6 starts a 60-second countdown on the label), then commit sends bindEmail
 * into the same bind step. Because mApiCallBack serves three kinds of request, their status codes
 * must not overlap.
 */
package com.velvonex.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.velvonex.sdk.ui.widget.EmailEditText;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.Validator;

/**
 * Binds the guest account to Facebook, Google or an email. The bound account is then logged in,
 * so the game gets a session for it, and the result returns with login_from 2 (a stored user).
 * Skip returns to the game without a result.
 */
public class BindAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The layout holds two pages, the platform choice and the email form, and showEmailPage shows
     * exactly one of them.
     */
    private View mSelectLayout;
    private View mEmailLayout;
    private Button mBindFacebook;
    private Button mBindGoogle;
    private Button mBindEmail;
    private TextView mSkipSelect;

    private EmailEditText mEmail;
    private EditText mVerificationCode;
    private EditText mPassword;
    private TextView mGetVerificationCode;
    private Button mCommit;
    private TextView mSkipEmail;

    private Context mContext;
    /**
     * The guest's login from "user_info"; both bind requests read the guest's user name from it
     * through getGuestName.
     */
    private LoginResult mLoginResult;
    /**
     * Defaults to false when the param is absent; when true, postBindEvent also posts the
     * logout-note event codes.
     */
    private boolean isFromLogoutNote;
    /**
     * Kept so onActivityResult can hand the Facebook or Google sign-in result back.
     */
    private ILogin mILogin;
    /**
     * The Facebook sign-in data; its token is needed for the login after binding.
     */
    private UserInfo mPlatformInfo;

    private Handler mHandler = new Handler();
    /**
     * Seconds left on the get-code label; set by countDown and lowered by mCountDown.
     */
    private int mSecondsLeft;
    private Runnable mCountDown = new Runnable() {
        @Override
        public void run() {
            // At zero the label goes back to its normal text and becomes clickable, and the
            // runnable stops reposting itself.
            if (mSecondsLeft <= 0) {
                mGetVerificationCode.setText(R.string.velvonex_get);
                mGetVerificationCode.setClickable(true);
                return;
            }
            // The label shows the count, the count drops and the runnable runs again a second
            // later: starting at 60 it shows 60, 59 … 1, and on the 61st run, about 60 seconds in,
            // it resets.
            mGetVerificationCode.setText(getString(R.string.velvonex_try_again, mSecondsLeft));
            mSecondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Platform sign-in (16-19), verification code (6/7) and bind (0/1).
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("BindAccountActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            switch (statusCode) {
                // Facebook sign-in succeeded; its user info carries the open id for the bind and
                // the token that bindSuccess needs afterwards.
                case 16:
                    bindPlatform(loginResult.getUserInfo(), Constants.UserType.FACEBOOK);
                    break;
                case 18:
                    bindPlatform(loginResult.getUserInfo(), Constants.UserType.GOOGLE);
                    break;
                // The bind succeeded; the dialog is hidden, then bindSuccess shows its own dialog
                // for the login that follows.
                case 0:
                    hideMyDialog();
                    bindSuccess(loginResult.getUserInfo());
                    break;
                // The code was sent; the countdown stops the label from being pressed again for 60
                // seconds.
                case 6:
                    hideMyDialog();
                    countDown();
                    UIUtil.showShortToast(mContext, R.string.velvonex_request_verification_code_success);
                    break;
                // These failure codes of the three request kinds all keep the screen open and show
                // the result's message.
                case 1:
                case 7:
                case 17:
                case 19:
                    hideMyDialog();
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The login of the bound account: 0 returns the result, 1 stays here.
     */
    private ApiCallBack<LoginResult> mLoginCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("BindAccountActivity mLoginCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            hideMyDialog();
            // Any non-zero status shows the message and leaves the user on this screen to retry or
            // skip.
            if (statusCode == 0) {
                handlerResult(statusCode, loginResult);
            } else {
                UIUtil.showShortToast(mContext, loginResult.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_bind_account);

        this.initVariable();
        this.initView();
        this.initListener();

        // BIND_SELECT is posted once per creation, after the choice page is shown.
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.BIND_SELECT, this));
    }

    @Override
    public void initVariable() {
        mContext = this;
        Bundle params = getIntent().getBundleExtra("action_params");
        if (params != null) {
            // Binding relies on this value, because getGuestName reads the guest's user name from
            // it.
            mLoginResult = (LoginResult) params.getSerializable("user_info");
            isFromLogoutNote = params.getBoolean("from_logout_note_dialog", false);
        }

        mSelectLayout = findViewById(R.id.velvonex_bind_select_layout);
        mEmailLayout = findViewById(R.id.velvonex_bind_email_layout);
        mBindFacebook = findViewById(R.id.velvonex_bind_facebook);
        mBindGoogle = findViewById(R.id.velvonex_bind_google);
        mBindEmail = findViewById(R.id.velvonex_bind_email);
        mSkipSelect = findViewById(R.id.velvonex_bind_skip_select);
        mEmail = findViewById(R.id.edit_email);
        mVerificationCode = findViewById(R.id.edit_code);
        mPassword = findViewById(R.id.edit_password);
        mGetVerificationCode = findViewById(R.id.get_verification_code);
        mCommit = findViewById(R.id.commit);
        mSkipEmail = findViewById(R.id.velvonex_bind_skip_email);
    }

    @Override
    public void initView() {
        // The screen opens on the choice page; no email page view is posted because show is false.
        showEmailPage(false);
    }

    @Override
    public void initListener() {
        mBindFacebook.setOnClickListener(this);
        mBindGoogle.setOnClickListener(this);
        mBindEmail.setOnClickListener(this);
        mSkipSelect.setOnClickListener(this);
        mGetVerificationCode.setOnClickListener(this);
        mCommit.setOnClickListener(this);
        mSkipEmail.setOnClickListener(this);
    }

    /**
     * The bound account returns as a stored user's login (login_from 2).
     */
    @Override
    public <T> void handlerResult(int statusCode, T object) {
        // mLoginCallBack calls this only with status 0.
        LoginResult loginResult = (LoginResult) object;

        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        intent.putExtra("show_auto_login_dialog", true);
        intent.putExtra("login_from", new LoginFrom(2));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.velvonex_bind_facebook) {
            postBindEvent(AccountEvent.Code.BIND_FACEBOOK, AccountEvent.Code.LOGOUT_BIND_FACEBOOK);
            // The returned ILogin is kept for onActivityResult; the platform sign-in reports to
            // mApiCallBack with codes 16 to 19, not to the game.
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.FACEBOOK, mApiCallBack);
        } else if (id == R.id.velvonex_bind_google) {
            postBindEvent(AccountEvent.Code.BIND_GOOGLE, AccountEvent.Code.LOGOUT_BIND_GOOGLE);
            mILogin = AccountAction.getInstance().login(this, new Model(this), Constants.LoginType.GOOGLE, mApiCallBack);
        } else if (id == R.id.velvonex_bind_email) {
            // Choosing email only switches pages; no request is sent until the code request or
            // commit.
            postBindEvent(AccountEvent.Code.BIND_EMAIL, AccountEvent.Code.LOGOUT_BIND_MEMBER);
            showEmailPage(true);
        } else if (id == R.id.velvonex_bind_skip_select) {
            // Both skip labels finish without setting a result, and each posts its own bind code
            // plus the shared abandon code when opened from the logout note.
            postBindEvent(AccountEvent.Code.BIND_SKIP_SELECT, AccountEvent.Code.LOGOUT_BIND_ABANDON);
            finish();
        } else if (id == R.id.velvonex_bind_skip_email) {
            postBindEvent(AccountEvent.Code.BIND_SKIP_BINDEMAIL, AccountEvent.Code.LOGOUT_BIND_ABANDON);
            finish();
        } else if (id == R.id.get_verification_code) {
            requestVerificationCode();
        } else if (id == R.id.commit) {
            bindEmail();
        }
    }

    /**
     * Back leaves the email page for the choice page; on the choice page it skips.
     */
    @Override
    public void onBackPressed() {
        if (mEmailLayout.getVisibility() == View.VISIBLE) {
            showEmailPage(false);
        } else {
            // Going through onClick posts the same skip events as pressing the skip label.
            onClick(mSkipSelect);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // mILogin is set only after a platform button was pressed; before that, activity results
        // are not passed on.
        if (mILogin != null) {
            mILogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any pending countdown step, so the runnable does not run again after the activity
        // is destroyed.
        mHandler.removeCallbacks(mCountDown);
        super.onDestroy();
    }

    /**
     * Posts the bind event, and its logout-note twin when the guest came from logging out.
     */
    private void postBindEvent(int code, int logoutNoteCode) {
        EventObservable.getInstance().notifyObservers(new EventMessage(code, this));
        if (isFromLogoutNote) {
            EventObservable.getInstance().notifyObservers(new EventMessage(logoutNoteCode, this));
        }
    }

    private void showEmailPage(boolean show) {
        mSelectLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        mEmailLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        // The email page view is posted only when that page is shown, so going back to the choice
        // page posts nothing.
        if (show) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.BIND_EMAIL_PV, this));
        }
    }

    /**
     * The get-code label counts 60 seconds down and stays unclickable until it is done.
     */
    private void countDown() {
        mGetVerificationCode.setClickable(false);
        mSecondsLeft = 60;
        // Removing the pending step first stops a second request from running two countdowns,
        // which would lower the count twice a second.
        mHandler.removeCallbacks(mCountDown);
        mHandler.post(mCountDown);
    }

    private String getGuestName() {
        // Both bind requests send this as user_name; only the email bind uses a different nick
        // name, the email itself.
        return mLoginResult.getUserInfo().getUserName();
    }

    /**
     * The platform's open id is bound to the guest, named by its user name.
     */
    private void bindPlatform(UserInfo platformInfo, int userType) {
        // Kept for bindSuccess, which reads only its temporary token, and only for a Facebook
        // bind.
        mPlatformInfo = platformInfo;
        Model model = new Model(this);
        // Any type other than Facebook is sent as "google"; only the Facebook and Google sign-in
        // codes call this.
        model.getUser().setUser_from(userType == Constants.UserType.FACEBOOK ? "facebook" : "google");
        model.getUser().setUser_type(userType);
        model.getUser().setUser_name(getGuestName());
        model.getUser().setNick_name(getGuestName());
        model.getUser().setOpenid(platformInfo.getOpenId());
        // The dialog stays up until mApiCallBack gets the bind's 0 or failure code.
        showMyDialog(R.string.velvonex_bind_account_binding);
        AccountAction.getInstance().bindAccount(this, model, mApiCallBack);
    }

    private void requestVerificationCode() {
        String email = mEmail.getText().toString().trim();
        // The empty check comes first, so an empty field gets the empty message rather than the
        // invalid-email one.
        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_null_limit);
        } else if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_illegal_limit);
        } else {
            showMyDialog(R.string.velvonex_request_verification_code_process);
            Model model = new Model(this);
            model.getUser().setEmail(email);
            // "bindAccount" and "email" mark the code as one for this bind; bindEmail sends the
            // same two fields together with the code.
            model.getVerify().setApi_action("bindAccount");
            model.getVerify().setWay("email");
            AccountAction.getInstance().requestVerificationCode(this, model, mApiCallBack);
        }
    }

    private void bindEmail() {
        if (!verifyInput()) {
            return;
        }
        // The keyboard is hidden before the bind dialog appears.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

        String email = mEmail.getText().toString().trim();
        Model model = new Model(this);
        model.getUser().setUser_from("email");
        model.getUser().setUser_type(Constants.UserType.OFFICIAL);
        model.getUser().setUser_name(getGuestName());
        model.getUser().setNick_name(email);
        model.getUser().setEmail(email);
        // The typed password goes through generatePassword, just as ModifyPasswordActivity does
        // with both of its passwords.
        model.getUser().setPassword(StringUtil.generatePassword(mPassword.getText().toString().trim()));
        model.getVerify().setApi_action("bindAccount");
        model.getVerify().setCode(mVerificationCode.getText().toString().trim());
        model.getVerify().setWay("email");
        showMyDialog(R.string.velvonex_bind_account_binding);
        AccountAction.getInstance().bindAccount(this, model, mApiCallBack);
    }

    /**
     * Shows a toast for the first failing check only; true when every check passes.
     */
    private boolean verifyInput() {
        String email = mEmail.getText().toString().trim();
        String code = mVerificationCode.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        // The checks run in the order email, code, password, so the user fixes one field at a
        // time.
        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_null_limit);
        } else if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_illegal_limit);
        } else if ("".equals(code)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_null_limit);
        } else if (!Validator.validateVerificationCode(code)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_error);
        } else if ("".equals(password)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_null_limit);
        } else if (!Validator.validatePassword(password)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_length_limit);
        } else {
            return true;
        }
        return false;
    }

    /**
     * bindAccount saved the bound account (type 0, 2 or 3) as the stored user but without a
     * session, so it is logged in the way auto-login logs in a stored user of that type.
     */
    private void bindSuccess(UserInfo bound) {
        int userType = bound.getUserType();
        // Any type other than Facebook or Google is counted as an email bind.
        EventObservable.getInstance().notifyObservers(new EventMessage(userType == Constants.UserType.FACEBOOK ? AccountEvent.Code.BIND_SUCCESS_FACEBOOK
                : userType == Constants.UserType.GOOGLE ? AccountEvent.Code.BIND_SUCCESS_GOOGLE : AccountEvent.Code.BIND_SUCCESS_EMAIL, this));

        Model model = new Model(this);
        model.getUser().setUser_type(userType);
        model.getUser().setNick_name(bound.getNickName());
        showMyDialog(R.string.velvonex_login_process);
        // An email account logs in through the SDK's own login with the email as user name and the
        // password taken from the bind result, not from the field.
        if (userType == Constants.UserType.OFFICIAL) {
            model.getUser().setUser_from("email");
            model.getUser().setUser_name(bound.getEmail());
            model.getUser().setEmail(bound.getEmail());
            model.getUser().setPassword(bound.getPassword());
            AccountAction.getInstance().login(this, model, Constants.LoginType.VELVONEX, mLoginCallBack);
        } else {
            model.getUser().setUser_from(userType == Constants.UserType.FACEBOOK ? "facebook" : "google");
            model.getUser().setUser_name(bound.getUserName());
            model.getUser().setOpenid(bound.getOpenId());
            // mPlatformInfo is set only in bindPlatform, which every Facebook bind goes through
            // first; a Google login sends only the open id.
            if (userType == Constants.UserType.FACEBOOK) {
                model.getFacebook().setAccess_token(mPlatformInfo.getTempToken());
            }
            AccountAction.getInstance().otherPlatformLogin(this, model, mLoginCallBack);
        }
    }
}
