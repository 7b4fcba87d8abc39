/*
 * Runs the email password reset: request a verification code, submit it with a new password, then
 * log in with that password. The code request, the reset and the follow-up login all report to the
 * one mApiCallBack, which branches on the status code. Status 6 starts a 60-second countdown on
 * the code button, status 8 calls login(), and status 0 clears cached credentials and returns the
 * LoginResult to the caller through setResult. The countdown runs on a daemon Timer thread and
 * reaches the views through MHandler; onDestroy cancels the timer. Back and the back arrow reopen
 * the login screen with login_from.
 */
package com.velvonex.sdk.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Message.what value that marks countdown ticks for MHandler.
     */
    private static final int TIME_TASK = 100;

    private EmailEditText mEmail;
    private EditText mVerificationCode;
    private EditText mNewPassword;
    private Button mCommit;
    private TextView mGetVerificationCode;
    private TextView mContactUs;
    private ImageView mBack;

    /**
     * Created lazily by countDown and reused by later countdowns.
     */
    private MHandler mHandler;

    private Context mContext;
    /**
     * Daemon timer shared by every countdown, so it does not keep the process alive. onDestroy
     * cancels it and sets it to null.
     */
    private Timer mTimer;
    /**
     * Given by the caller and passed on unchanged to every screen opened from here and to the
     * result intent.
     */
    private LoginFrom loginFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_forget_password);

        this.initVariable();
        this.initListener();
        this.initView();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.FORGOT_PV, this));
    }

    @Override
    public void initVariable() {
        mContext = this;

        // This read expects the caller to supply the action_params bundle. Unlike
        // ContactUsActivity, there is no null check.
        loginFrom = (LoginFrom) getIntent().getBundleExtra("action_params").getSerializable("login_from");
        mEmail = findViewById(R.id.edit_email);
        mVerificationCode = findViewById(R.id.edit_code);
        mNewPassword = findViewById(R.id.edit_password);
        mCommit = findViewById(R.id.commit);
        mGetVerificationCode = findViewById(R.id.get_verification_code);
        mBack = findViewById(R.id.back);
        mContactUs = findViewById(R.id.contact_us);
    }

    @Override
    public void initListener() {
        mCommit.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mGetVerificationCode.setOnClickListener(this);
        mContactUs.setOnClickListener(this);
    }

    @Override
    public void initView() {
        mContactUs.setText(Html.fromHtml(getResources().getString(R.string.velvonex_forgot_password)));

        // Prefills the email kept in CacheUtil. The clear icon shows only when that cached value
        // is not empty.
        mEmail.setText(CacheUtil.getInstance().getValue("email"));
        mEmail.setClearIconVisible(!CacheUtil.getInstance().getValue("email").isEmpty());
    }

    /**
     * Packs the login result for the screen that started this one. show_auto_login_dialog is
     * always true here, and the activity finishes right after setResult.
     */
    @Override
    public <T> void handlerResult(int statusCode, T object) {
        LoginResult loginResult = (LoginResult) object;

        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        intent.putExtra("show_auto_login_dialog", true);
        intent.putExtra("login_from", loginFrom);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. The close branch opens the login screen with an empty bundle,
        // while back() passes login_from along.
        int id = view.getId();
        if (id == R.id.close) {
            Bundle bundle = new Bundle();
            startActivityForResult(AccountLoginAndRegistActivity.class, bundle);

        } else if (id == R.id.commit) {
            this.commit();

        } else if (id == R.id.get_verification_code) {
            this.requestVerificationCode();

        } else if (id == R.id.back) {
            this.back();

        } else if (id == R.id.contact_us) {
            this.contactUs();

        }
    }

    private void contactUs() {
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.FORGOT_CLICK_SERVICE, this));

        Bundle bundle = new Bundle();
        // This class's name goes in as src_activity so that ContactUsActivity's back() can load it
        // again by reflection.
        bundle.putString("src_activity", this.getClass().getName());
        bundle.putSerializable("login_from", loginFrom);
        startActivityForResult(ContactUsActivity.class, bundle);
    }

    /**
     * 请求验证码
     */
    private void requestVerificationCode() {
        // The checks run in order, empty first and then format, so at most one toast shows.
        String email = mEmail.getText().toString().trim();

        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_null_limit);
        } else if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_illegal_limit);
        } else {
            showMyDialog(R.string.velvonex_request_verification_code_process);
            Model model = new Model(mContext);
            model.getUser().setEmail(email);
            model.getVerify().setApi_action("forgetPassword");
            // The code field is sent as it reads at that moment. api_action and way match the
            // values commit() sends.
            model.getVerify().setCode(mVerificationCode.getText().toString().trim());
            model.getVerify().setWay("email");
            // The reply arrives in mApiCallBack. Status 6 is the success case that starts the
            // countdown.
            AccountAction.getInstance().requestVerificationCode(this, model, mApiCallBack);
        }
    }

    /**
     * 提交新密码
     */
    private void commit() {
        // Nothing is sent unless verifyInput passes. The progress dialog shown here is hidden at
        // the top of mApiCallBack.
        if (verifyInput()) {
            showMyDialog(R.string.velvonex_change_password_process);
            String email = mEmail.getText().toString().trim();
            String verificationCode = mVerificationCode.getText().toString().trim();
            String newPassword = mNewPassword.getText().toString().trim();

            Model model = new Model(this);
            model.getUser().setEmail(email);
            model.getUser().setUser_from("email");
            // The new password goes through StringUtil.generatePassword before sending. login()
            // applies the same step, so both requests carry the same transformed value.
            model.getUser().setNew_password(StringUtil.generatePassword(newPassword));
            model.getVerify().setApi_action("forgetPassword");
            model.getVerify().setCode(verificationCode);
            model.getVerify().setWay("email");
            // A successful reset comes back as status 8, which then calls login().
            AccountAction.getInstance().forgetPassword(this, model, mApiCallBack);
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing a long toast for
     * it. It returns true only when all six checks pass. For example, a valid email with an empty
     * code shows velvonex_verification_code_null_limit and returns false.
     */
    private boolean verifyInput() {
        String email = mEmail.getText().toString().trim();
        String verificationCode = mVerificationCode.getText().toString().trim();
        String newPassword = mNewPassword.getText().toString().trim();

        if ("".equals(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_null_limit);

        } else if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_email_illegal_limit);

        } else if ("".equals(verificationCode)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_null_limit);

        } else if (!Validator.validateVerificationCode(verificationCode)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_verification_code_error);

        } else if ("".equals(newPassword)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_null_limit);

        } else if (!Validator.validatePassword(newPassword)) {
            UIUtil.showLongToast(mContext, R.string.velvonex_password_length_limit);

        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        this.back();
    }

    /**
     * Opens the login screen instead of finishing, and carries login_from so that screen gets the
     * same origin value.
     */
    private void back() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("login_from", loginFrom);
        startActivityForResult(AccountLoginAndRegistActivity.class, bundle);
    }

    /**
     * The code request, the reset and the follow-up login all report here. The progress dialog is
     * hidden first for every status, including ones the switch ignores.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("ForgetPasswordActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);

            // 关闭请求等待进度对话框
            ForgetPasswordActivity.this.hideMyDialog();

            switch (statusCode) {
                case 0:
                    // Drops the cached src_activity, email and password before returning the
                    // result, so initView has nothing to prefill next time.
                    ForgetPasswordActivity.this.clearCache();
                    ForgetPasswordActivity.this.handlerResult(statusCode, loginResult);
                    break;
                // Statuses 1, 7 and 9 only show the message carried by loginResult.
                case 1:
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 6:
                    // 验证码请求成功，设置验证码获取按钮倒数60秒
                    ForgetPasswordActivity.this.countDown();
                    UIUtil.showShortToast(mContext, R.string.velvonex_request_verification_code_success);
                    break;
                case 7:
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                case 8:
                    UIUtil.showLongToast(mContext, R.string.velvonex_change_password_success);
                    EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.FORGOT_SUCCESS, mContext));
                    // Logs in at once with the email and new password still in the fields. The
                    // reply comes back through this same callback, usually as status 0 or 1.
                    ForgetPasswordActivity.this.login();
                    break;
                case 9:
                    UIUtil.showShortToast(mContext, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 密码修改成功后，进行一次登录请求
     */
    private void login() {
        // Hides the keyboard, using the email field's window token, before the login request is
        // sent.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

        Model model = new Model(this);
        model.getUser().setUser_from("email");
        model.getUser().setUser_type(Constants.UserType.OFFICIAL);
        // The trimmed email serves as nick name, user name and email for an official account.
        model.getUser().setNick_name(mEmail.getText().toString().trim());
        model.getUser().setUser_name(mEmail.getText().toString().trim());
        model.getUser().setEmail(mEmail.getText().toString().trim());
        model.getUser().setPassword(StringUtil.generatePassword(mNewPassword.getText().toString().trim()));
        AccountAction.getInstance().login(this, model, Constants.LoginType.VELVONEX, mApiCallBack);
    }

    /**
     * 设置验证码获取按钮禁用60
     */
    private void countDown() {
        if (mHandler == null) {
            mHandler = new MHandler(this);
        }

        if (mTimer == null) {
            mTimer = new Timer(true);
        }
        // The button stays unclickable until MHandler receives the tick with value 0.
        mGetVerificationCode.setClickable(false);
        mTimer.schedule(new TimerTask() {

            // Each task keeps its own counter. Ticks send 60, 59 and so on down to 0, one per
            // second starting at once, which makes 61 messages. After sending 0, time becomes -1
            // and the task cancels itself.
            private int time = 60;
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = TIME_TASK;
                message.arg1 = this.time;
                // The timer thread cannot touch views, so each value is handed to the main thread
                // through mHandler.
                mHandler.sendMessage(message);
                time--;

                if (time < 0) {
                    this.cancel();
                }
            }
        }, 0, 1000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void clearCache() {
        CacheUtil.getInstance().remove("src_activity");
        CacheUtil.getInstance().remove("email");
        CacheUtil.getInstance().remove("password");
    }

    /**
     * Holds the activity only through a WeakReference, so queued countdown messages do not keep
     * the screen reachable.
     */
    private static class MHandler extends Handler {

        WeakReference<ForgetPasswordActivity> activityReference;

        MHandler(ForgetPasswordActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ForgetPasswordActivity activity = activityReference.get();
            if (message.what == ForgetPasswordActivity.TIME_TASK) {
                // 0 restores the label and re-enables the button. Any other value shows the
                // seconds left through the velvonex_try_again format.
                if (message.arg1 == 0) {
                    activity.mGetVerificationCode.setText(R.string.velvonex_get);
                    activity.mGetVerificationCode.setClickable(true);
                } else {
                    activity.mGetVerificationCode.setText(activity.getString(R.string.velvonex_try_again, message.arg1));
                }
            }
        }
    }
}
