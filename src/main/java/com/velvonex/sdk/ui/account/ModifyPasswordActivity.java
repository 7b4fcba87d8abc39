/*
 * Two requests run one after the other through one callback: changePassword sends the old and new
 * passwords, each through generatePassword, and its code 8 starts a login with the new password,
 * whose 0 clears the shared cache and returns the result. The form is prefilled from the "email"
 * and "password" cache entries. Going back does not finish this screen but opens the
 * login/register screen again with the same origin.
 */
package com.velvonex.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.ui.widget.EmailEditText;
import com.velvonex.sdk.utils.CacheUtil;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.Validator;

/**
 * Change password of an email account with the current one, then log in with the new one and
 * return the login result to the caller.
 */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EmailEditText mEmail;
    private EditText mOldPassword;
    private EditText mNewPassword;
    private Button mCommit;
    private TextView mBack;

    private Context mContext;
    /**
     * Handed back unchanged in the result and when going back; null if the screen was started
     * without params.
     */
    private LoginFrom loginFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_modify_password);

        this.initVariable();
        this.initListener();
        this.initView();

        // CHANGE_PV is posted once per creation, after the form is filled.
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_PV, this));
    }

    @Override
    public void initVariable() {
        mContext = this;

        Bundle params = getIntent().getBundleExtra("action_params");
        if (params != null) {
            loginFrom = (LoginFrom) params.getSerializable("login_from");
        }
        mEmail = findViewById(R.id.edit_email);
        mOldPassword = findViewById(R.id.velvonex_old_password);
        mNewPassword = findViewById(R.id.velvonex_new_password);
        mCommit = findViewById(R.id.commit);
        mBack = findViewById(R.id.back);
    }

    @Override
    public void initListener() {
        mCommit.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    @Override
    public void initView() {
        // The login form cached what was typed there before opening this screen.
        String email = CacheUtil.getInstance().getValue("email");
        mEmail.setText(email);
        // The clear icon shows only when there is prefilled text to clear.
        mEmail.setClearIconVisible(email != null && !email.isEmpty());
        mOldPassword.setText(CacheUtil.getInstance().getValue("password"));
    }

    @Override
    public <T> void handlerResult(int statusCode, T object) {
        LoginResult loginResult = (LoginResult) object;

        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        intent.putExtra("show_auto_login_dialog", true);
        // The origin goes back unchanged, so the caller treats this login as if it came from the
        // screen that started the flow.
        intent.putExtra("login_from", loginFrom);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.commit) {
            this.commit();
        } else if (id == R.id.back) {
            this.back();
        }
    }

    @Override
    public void onBackPressed() {
        this.back();
    }

    /**
     * Back opens the login/register screen with the login origin instead of just finishing.
     */
    private void back() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("login_from", loginFrom);
        // No "src_activity" is passed, so the login screen uses the name still in CacheUtil, which
        // stays there until a login succeeds.
        startActivityForResult(AccountLoginAndRegistActivity.class, bundle);
    }

    private void commit() {
        if (!verifyInput()) {
            return;
        }
        // mApiCallBack hides this dialog for every status.
        showMyDialog(R.string.velvonex_change_password_process);
        Model model = new Model(this);
        model.getUser().setEmail(mEmail.getText().toString().trim());
        model.getUser().setUser_from("email");
        // Both passwords go through generatePassword, the form login sends.
        model.getUser().setPassword(StringUtil.generatePassword(mOldPassword.getText().toString().trim()));
        model.getUser().setNew_password(StringUtil.generatePassword(mNewPassword.getText().toString().trim()));
        AccountAction.getInstance().changePassword(this, model, mApiCallBack);
    }

    /**
     * Shows a toast for the first failing check only; true when every check passes.
     */
    private boolean verifyInput() {
        String email = mEmail.getText().toString().trim();
        String oldPassword = mOldPassword.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();

        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_null_limit);
        } else if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_illegal_limit);
        } else if ("".equals(oldPassword) || "".equals(newPassword)) {
            // The old password only has to be non-empty; the length rule applies to the new
            // password alone.
            UIUtil.showLongToast(mContext, R.string.velvonex_password_null_limit);
        } else if (!Validator.validatePassword(newPassword)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_length_limit);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Serves the change (8/9) and the login that follows it (0/1).
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("ModifyPasswordActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            // The dialog is hidden for every status, including 8, where login() shows a new one
            // right away.
            ModifyPasswordActivity.this.hideMyDialog();

            switch (statusCode) {
                // Only the login after a change reports 0; clearing the cache means the login
                // screen opened later starts with no source and empty fields.
                case 0:
                    ModifyPasswordActivity.this.clearCache();
                    ModifyPasswordActivity.this.handlerResult(statusCode, loginResult);
                    break;
                // The change was accepted; the new password is used for a login straight away, so
                // the caller gets a session without typing it again.
                case 8:
                    UIUtil.showLongToast(mContext, R.string.velvonex_change_password_success);
                    EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_SUCCESS, mContext));
                    ModifyPasswordActivity.this.login();
                    break;
                // A failure of either request keeps the screen open with the server's message.
                case 1:
                case 9:
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    private void login() {
        // The keyboard is hidden because the screen finishes once this login succeeds.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

        showMyDialog(R.string.velvonex_login_process);
        String email = mEmail.getText().toString().trim();
        Model model = new Model(this);
        model.getUser().setUser_from("email");
        model.getUser().setUser_type(Constants.UserType.OFFICIAL);
        model.getUser().setNick_name(email);
        // The email is sent as user name and nick name, and the user type is OFFICIAL.
        model.getUser().setUser_name(email);
        model.getUser().setEmail(email);
        // The new password gets the same generatePassword step as in the change request.
        model.getUser().setPassword(StringUtil.generatePassword(mNewPassword.getText().toString().trim()));
        AccountAction.getInstance().login(this, model, Constants.LoginType.VELVONEX, mApiCallBack);
    }

    /**
     * These are the same three keys the login screen clears; removing src_activity leaves the next
     * login screen with no source to go back to.
     */
    private void clearCache() {
        CacheUtil.getInstance().remove("src_activity");
        CacheUtil.getInstance().remove("email");
        CacheUtil.getInstance().remove("password");
    }
}
