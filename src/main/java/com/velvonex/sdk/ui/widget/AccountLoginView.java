/*
 * Email and password login form shown as a view inside an AccountLoginAndRegistActivity, which its
 * context must be because several methods cast to it. It refills the fields from CacheUtil, checks
 * the input, builds a Model for an official email user, and submits it through AccountAction. The
 * result arrives in innerCallBack, which hides the progress dialog and either passes success to
 * the caller's callback or shows the failure message. The forgot-password, modify-password and
 * contact-us links first save the typed fields to the cache, broadcast an AccountEvent, and then
 * open their screen with the login_from value.
 */
package com.velvonex.sdk.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.ui.account.AccountLoginAndRegistActivity;
import com.velvonex.sdk.ui.account.ContactUsActivity;
import com.velvonex.sdk.ui.account.ForgetPasswordActivity;
import com.velvonex.sdk.ui.account.ModifyPasswordActivity;
import com.velvonex.sdk.utils.CacheUtil;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.Validator;

public class AccountLoginView extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives only successful results (status 0); innerCallBack handles failures itself.
     */
    private ApiCallBack<LoginResult> mApiCallBack;

    private BaseActivity    mBaseActivity;
    private EmailEditText   mEmail;
    private EditText        mPassword;
    private Button          mLogin;
    private TextView        mForgetPassword;
    private TextView        mModifyPassword;
    private TextView        mContactUs;

    /**
     * Only the two-argument constructor inflates the layout and wires the fields; used alone, this
     * one leaves an empty view with null fields.
     */
    public AccountLoginView(Context context) {
        super(context);
    }

    public AccountLoginView(Context context, ApiCallBack<LoginResult> apiCallBack) {
        this(context);
        LayoutInflater.from(getContext()).inflate(R.layout.velvonex_account_login, this);
        mApiCallBack = apiCallBack;
        // initVariable must come first, since initView and initListener use the views it finds.
        initVariable();
        initView();
        initListener();
    }

    private void initVariable() {
        mBaseActivity = (BaseActivity) getContext();
        mEmail = findViewById(R.id.edit_email);
        mPassword = findViewById(R.id.edit_password);
        mLogin = findViewById(R.id.login);
        mForgetPassword = findViewById(R.id.forget_password);
        mModifyPassword = findViewById(R.id.modify_password);
        mContactUs = findViewById(R.id.contact_us);
    }

    private void initListener() {
        mLogin.setOnClickListener(this);
        mForgetPassword.setOnClickListener(this);
        mModifyPassword.setOnClickListener(this);
        mContactUs.setOnClickListener(this);
    }

    private void initView() {
        // Restores what setCache saved, so typed values come back when the form is rebuilt after
        // visiting another account screen.
        mEmail.setText(CacheUtil.getInstance().getValue("email"));
        mPassword.setText(CacheUtil.getInstance().getValue("password"));
    }

    private void toForgetPasswordActivity() {
        setCache();
        Bundle bundle = new Bundle();
        // Casts the context to AccountLoginAndRegistActivity to forward its login origin; any
        // other host activity would throw ClassCastException here.
        bundle.putSerializable("login_from", ((AccountLoginAndRegistActivity)getContext()).getLoginFrom());
        mBaseActivity.startActivityForResult(ForgetPasswordActivity.class, bundle);
    }

    private void toModifyPasswordActivity() {
        setCache();
        Bundle bundle = new Bundle();
        bundle.putSerializable("login_from", ((AccountLoginAndRegistActivity)getContext()).getLoginFrom());
        mBaseActivity.startActivityForResult(ModifyPasswordActivity.class, bundle);
    }

    /**
     * Saves the trimmed email and password so initView can refill them later.
     */
    private void setCache() {
        CacheUtil.getInstance().setValue("email", mEmail.getText().toString().trim());
        CacheUtil.getInstance().setValue("password", mPassword.getText().toString().trim());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.forget_password) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_LOGIN_FORGOT, getContext()));
            toForgetPasswordActivity();
        } else if (id == R.id.modify_password) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_LOGIN_CHANGE, getContext()));
            toModifyPasswordActivity();
        } else if (id == R.id.login) {
            login();
        } else if (id == R.id.contact_us) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_LOGIN_SERVICE, getContext()));
            contactUs();
        }
    }

    private void contactUs() {
        setCache();
        Bundle bundle = new Bundle();
        bundle.putString("src_activity", getContext().getClass().getName());
        bundle.putSerializable("login_from", ((AccountLoginAndRegistActivity)getContext()).getLoginFrom());
        mBaseActivity.startActivityForResult(ContactUsActivity.class, bundle);
    }

    /**
     * Runs only when verifyInput passes. It hides the keyboard and shows the progress dialog
     * before the request. The password is sent as StringUtil.generatePassword's result rather than
     * as typed, and the trimmed email fills the nick name, user name and email.
     */
    private void login() {
        if(!verifyInput()) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);
        ((BaseActivity)getContext()).showMyDialog(R.string.velvonex_login_process);
        Model model = new Model(getContext());
        model.getUser().setUser_from("email");
        model.getUser().setUser_type(Constants.UserType.OFFICIAL);
        model.getUser().setNick_name(mEmail.getText().toString().trim());
        model.getUser().setUser_name(mEmail.getText().toString().trim());
        model.getUser().setEmail(mEmail.getText().toString().trim());
        model.getUser().setPassword(StringUtil.generatePassword(mPassword.getText().toString().trim()));
        AccountAction.getInstance().login(getContext(), model, Constants.LoginType.VELVONEX,innerCallBack);
    }

    /**
     * Hides the progress dialog for every status. Status 0 goes to the caller's callback, and
     * status 1 shows the server message as a toast. Any other code only hides the dialog.
     */
    private ApiCallBack<LoginResult> innerCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            ((BaseActivity)getContext()).hideMyDialog();
            switch (statusCode) {
                case 0:
                    mApiCallBack.onFinished(statusCode, loginResult);
                    break;
                case 1:
                    UIUtil.showShortToast(getContext(), loginResult.getMessage());
                    break;
            }
        }
    };

    /**
     * Checks in order: email present, email format, password present. Only the first failure shows
     * a toast. The emptiness check is not trimmed, so an email of "  " passes it and is then
     * judged by validateEmail.
     */
    private boolean verifyInput() {
        if(mEmail.getText().toString().isEmpty()) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_email_null_limit);
            return false;
        }
        if(!Validator.validateEmail(mEmail.getText().toString())) {
            UIUtil.showLongToast(getContext(),R.string.velvonex_email_illegal_limit);
            return false;
        }
        if(mPassword.getText().toString().isEmpty()) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_password_null_limit);
            return false;
        }
        return true;
    }

}
