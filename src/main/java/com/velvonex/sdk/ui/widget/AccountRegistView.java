/*
 * Builds the email sign-up screen. The view inflates its layout and wires its fields and buttons
 * to itself. It sends verification-code and registration requests through AccountAction, and both
 * report to one shared inner callback. That callback dispatches on the result code: it closes the
 * progress dialog, shows toasts, starts the resend countdown, forwards code 0 to the caller, or on
 * code 3 posts an event and logs in. The countdown ticks on a daemon Timer thread and reaches the
 * label through a Handler, and detaching the view cancels the timer. The context must be a
 * BaseActivity, as it is cast to one throughout.
 */
package com.velvonex.sdk.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.ui.account.ProtocolActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.sdk.utils.UIUtil;
import com.velvonex.sdk.utils.Validator;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AccountRegistView extends RelativeLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Message what value that MHandler acts on; messages with any other value are ignored.
     */
    private static final int TIME_TASK = 100;
    private EmailEditText mEmail;
    private EditText mVerificationCode;
    private EditText mPassword;
    private TextView mGetVerificationCode;
    private Button mRegist;
    private TextView mProtocol;
    private CheckBox mProtocolCheckBox;

    private Timer mTimer;
    private MHandler mHandler;

    private ApiCallBack<LoginResult> mApiCallBack;
    /**
     * Starts true and is changed only by onCheckedChanged; toProtocolActivity reads it to decide
     * whether to tick the box.
     */
    private boolean isCheck = true;

    /**
     * Shared by the code request and the registration request, so any code can arrive from either.
     * Each listed branch except code 3 closes the progress dialog those requests open; code 3 goes
     * straight on to login without closing it here. Codes not listed fall to default and do
     * nothing, leaving the dialog shown.
     */
    private ApiCallBack<LoginResult> innerCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int code, LoginResult apiResult) {
            switch (code) {
                case 1:
                    ((BaseActivity) getContext()).hideMyDialog();
                    UIUtil.showShortToast(getContext(), apiResult.getMessage());
                    break;
                case 7:
                    UIUtil.showShortToast(getContext(), apiResult.getMessage());
                    ((BaseActivity) getContext()).hideMyDialog();
                    break;
                case 0:
                    ((BaseActivity) getContext()).hideMyDialog();
                    // Only branch that passes the request's result unchanged to the caller's
                    // callback.
                    mApiCallBack.onFinished(code, apiResult);
                    break;
                case 3:
                    EventObservable.getInstance()
                            .notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_REGISTER_SUCCESS, getContext()));
                    // Logs in with the credentials carried in the result, not with the form
                    // fields.
                    login(apiResult.getUserInfo());
                    break;
                case 4:
                    ((BaseActivity) getContext()).hideMyDialog();
                    UIUtil.showLongToast(getContext(), apiResult.getMessage());
                    break;
                case 6:
                    // Starts the 60-second resend lock before the success toast.
                    countDown();
                    UIUtil.showShortToast(getContext(), R.string.velvonex_request_verification_code_success);
                    ((BaseActivity) getContext()).hideMyDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Marks the user as an email, official-type account whose nick name, user name and email are
     * all the result's email. The login outcome goes to mApiCallBack directly, bypassing
     * innerCallBack.
     */
    private void login(UserInfo userInfo) {
        Model model = new Model(getContext());
        model.getUser().setUser_from("email");
        model.getUser().setUser_type(Constants.UserType.OFFICIAL);
        model.getUser().setNick_name(userInfo.getEmail());
        model.getUser().setUser_name(userInfo.getEmail());
        model.getUser().setEmail(userInfo.getEmail());
        model.getUser().setPassword(userInfo.getPassword());
        AccountAction.getInstance().login(getContext(), model, Constants.LoginType.VELVONEX, mApiCallBack);
    }

    /**
     * Ties the register button to the agreement box: unchecking turns it gray and unclickable, so
     * taps on it are ignored until the box is checked again.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
        this.isCheck = isCheck;
        if (isCheck) {
            mRegist.setBackgroundResource(R.drawable.velvonex_button_yellow);
            mRegist.setClickable(true);
        } else {
            mRegist.setBackgroundResource(R.drawable.velvonex_button_gray);
            mRegist.setClickable(false);
        }
    }

    /**
     * Order matters: the layout must be inflated before initVariable looks up child views, and
     * initView and initListener use the fields initVariable sets.
     */
    public AccountRegistView(Context context, ApiCallBack<LoginResult> apiCallBack) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.velvonex_account_regist, this);
        this.mApiCallBack = apiCallBack;

        initVariable();
        initView();
        initListener();
    }

    /**
     * Handler and timer are created lazily and kept between requests; mTimer is made again here
     * after onDetachedFromWindow has set it to null.
     */
    private void countDown() {
        if (mHandler == null) {
            mHandler = new MHandler(this);
        }
        if (mTimer == null) {
            mTimer = new Timer(true);
        }

        mGetVerificationCode.setClickable(false);

        // Runs at once and then every 1000 ms on the timer thread, posting the seconds left: 60,
        // 59, … 0 gives 61 messages over 60 seconds. After posting 0, time drops to -1 and the
        // task cancels itself. Views are touched only in MHandler, never on this thread.
        mTimer.schedule(new TimerTask() {
            private int time = 60;
            @Override
            public void run() {
                Message message = Message.obtain();
                message.what = TIME_TASK;
                message.arg1 = time;
                mHandler.sendMessage(message);

                --time;
                if (time < 0) {
                    cancel();
                }
            }
        }, 0, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The countdown ends with the screen that holds this view.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Renders the protocol string as HTML so its markup shows as styled text; tapping the TextView
     * opens ProtocolActivity through onClick.
     */
    private void initView() {
        mProtocol.setText(
                Html.fromHtml(getContext().getString(R.string.velvonex_text_protocol))
        );
    }

    private void initVariable() {
        mEmail = findViewById(R.id.edit_email);
        mVerificationCode = findViewById(R.id.edit_code);
        mPassword = findViewById(R.id.edit_password);
        mGetVerificationCode = findViewById(R.id.get_verification_code);
        mRegist = findViewById(R.id.regist);
        mProtocol = findViewById(R.id.protocol_text);
        mProtocolCheckBox = findViewById(R.id.protocol_checkbox);
    }

    private void initListener() {
        mGetVerificationCode.setOnClickListener(this);
        mRegist.setOnClickListener(this);
        mProtocol.setOnClickListener(this);
        mProtocolCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Tests the trimmed email for emptiness, then format, stopping at the first failure with a
     * toast and before the progress dialog opens. Only a passing email opens the dialog and sends
     * a request tagged for registration by email.
     */
    private void getVerificationCode() {
        String email = mEmail.getText().toString().trim();
        if ("".equals(email)) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_email_null_limit);
            return;
        }

        // 验证邮箱格式是否正确
        if (!Validator.validateEmail(email)) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_email_illegal_limit);
            return;
        }

        ((BaseActivity) getContext()).showMyDialog(R.string.velvonex_request_verification_code_process);

        Model model = new Model(getContext());
        model.getUser().setEmail(email);
        model.getVerify().setWay("email");
        model.getVerify().setApi_action("register");
        AccountAction.getInstance().requestVerificationCode(getContext(), model, innerCallBack);
    }

    /**
     * Goes on only when every field passes verifyInput, then hides the keyboard before showing the
     * progress dialog.
     */
    private void regist() {
        if (!verifyInput()) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEmail.getWindowToken(), 0);

        ((BaseActivity) getContext()).showMyDialog(R.string.velvonex_regist_process);
        Model model = new Model(getContext());
        // The password sent is StringUtil.generatePassword's output for the trimmed input, not the
        // text as typed.
        model.getUser().setPassword(StringUtil.generatePassword(mPassword.getText().toString().trim()));
        model.getUser().setEmail(mEmail.getText().toString().trim());
        model.getUser().setUser_from("email");
        model.getVerify().setApi_action("register");
        model.getVerify().setCode(mVerificationCode.getText().toString().trim());
        model.getVerify().setWay("email");
        AccountAction.getInstance().register(getContext(), model, innerCallBack);
    }

    /**
     * Checks email, then code, then password, and returns at the first failure with one toast, so
     * only the earliest problem is reported. The empty tests use the text as typed; the code and
     * password format tests use trimmed text.
     */
    private boolean verifyInput() {
        if (mEmail.getText().toString().isEmpty()) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_email_null_limit);
            return false;
        }
        if (!Validator.validateEmail(mEmail.getText().toString())) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_email_illegal_limit);
            return false;
        }

        if (mVerificationCode.getText().toString().isEmpty()) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_verification_code_null_limit);
            return false;
        }
        if (!Validator.validateVerificationCode(mVerificationCode.getText().toString().trim())) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_verification_code_error);
            return false;
        }

        if (mPassword.getText().toString().isEmpty()) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_password_null_limit);
            return false;
        }
        if (!Validator.validatePassword(mPassword.getText().toString().trim())) {
            UIUtil.showLongToast(getContext(), R.string.velvonex_password_length_limit);
            return false;
        }

        return true;
    }

    /**
     * Ticking the box here fires onCheckedChanged, which re-enables the register button, before
     * ProtocolActivity opens with no transition animation.
     */
    private void toProtocolActivity() {
        if (!isCheck) {
            mProtocolCheckBox.setChecked(true);
        }

        Intent intent = new Intent(getContext(), ProtocolActivity.class);
        getContext().startActivity(intent);
        ((BaseActivity) getContext()).overridePendingTransition(0, 0);
    }

    /**
     * The tracking events for the code and submit taps are posted after the action runs, on every
     * tap, even when validation stopped the request.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.get_verification_code) {
            getVerificationCode();
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_REGISTER_GET, getContext()));
        } else if (id == R.id.regist) {
            regist();
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_REGISTER_SUBMIT, getContext()));
        } else if (id == R.id.protocol_text) {
            toProtocolActivity();
        }
    }

    /**
     * Static with a weak reference so queued countdown messages do not keep the view reachable.
     * Arg1 0 restores the label and makes it clickable again; any other value shows the try-again
     * text with the seconds left.
     */
    private static class MHandler extends Handler {

        WeakReference<AccountRegistView> weakReference;

        MHandler(AccountRegistView view) {
            weakReference = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountRegistView view = weakReference.get();
            if (msg.what == TIME_TASK) {
                if (msg.arg1 == 0) {
                    view.mGetVerificationCode.setText(R.string.velvonex_get);
                    view.mGetVerificationCode.setClickable(true);
                } else {
                    view.mGetVerificationCode.setText(view.getContext().getString(R.string.velvonex_try_again, msg.arg1));
                }
            }
        }
    }
}
