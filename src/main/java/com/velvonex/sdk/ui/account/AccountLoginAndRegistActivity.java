/*
 * Shows the login and register form views stacked in one frame, toggling only their visibility,
 * and turns a successful login from either form into this activity's result. onCreate runs
 * initVariable before initView because initView adds the forms to mContent and showTab reads the
 * tab views that initVariable looks up; initListener comes last. The cache keys "src_activity",
 * "email" and "password" are shared with the screens opened from here, and this screen removes
 * them when a login succeeds or when it returns to the source screen.
 */
package com.velvonex.sdk.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;
import com.velvonex.sdk.ui.widget.AccountLoginView;
import com.velvonex.sdk.ui.widget.AccountRegistView;
import com.velvonex.sdk.utils.CacheUtil;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.UIUtil;

/**
 * Email account screen with a login tab and a register tab. Back returns to the screen that first
 * opened it, which is kept in CacheUtil under "src_activity" because the forget password, modify
 * password and contact us screens come back here without it.
 */
public class AccountLoginAndRegistActivity extends BaseActivity implements View.OnClickListener {

    private TextView mBack;
    private TextView mLoginTab;
    private TextView mRegistTab;
    private FrameLayout mContent;
    private AccountLoginView mLoginView;
    private AccountRegistView mRegistView;

    private LoginFrom loginFrom;
    private String srcActivity;

    /**
     * Both views report here. The login view has hidden its dialog already; the register view's
     * follow-up login has not, so the dialog is hidden for every status.
     */
    private ApiCallBack<LoginResult> mApiCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int statusCode, LoginResult loginResult) {
            Log.d("AccountLoginAndRegistActivity mApiCallBack, statusCode = " + statusCode + ", loginResult = " + loginResult);
            hideMyDialog();
            switch (statusCode) {
                // Success posts the member login event, then drops the shared cache entries so the
                // next visit starts with no source screen and no typed credentials, then returns
                // the result.
                case 0:
                    EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.MEMBER_LOGIN_SUCCESS, AccountLoginAndRegistActivity.this));
                    clearCache();
                    handlerResult(statusCode, loginResult);
                    break;
                // A failure keeps the screen open and shows the server's message so the user can
                // try again.
                case 1:
                    UIUtil.showShortToast(AccountLoginAndRegistActivity.this, loginResult.getMessage());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_account_login_regist);

        this.initVariable();
        this.initView();
        this.initListener();
    }

    @Override
    public void initVariable() {
        // Without an "action_params" bundle, loginFrom stays null and srcActivity falls back to
        // the cached name below.
        Bundle params = getIntent().getBundleExtra("action_params");
        if (params != null) {
            loginFrom = (LoginFrom) params.getSerializable("login_from");
            srcActivity = params.getString("src_activity");
        }
        // Only the index and switch account screens name themselves; a return trip reads the
        // name they left.
        if (srcActivity != null) {
            CacheUtil.getInstance().setValue("src_activity", srcActivity);
        } else {
            srcActivity = CacheUtil.getInstance().getValue("src_activity");
        }

        mBack = findViewById(R.id.back);
        mLoginTab = findViewById(R.id.velvonex_login_tab);
        mRegistTab = findViewById(R.id.velvonex_regist_tab);
        mContent = findViewById(R.id.velvonex_content);
    }

    @Override
    public void initView() {
        // The views take this activity as their context: they cast it back for dialogs and
        // getLoginFrom.
        mLoginView = new AccountLoginView(this, mApiCallBack);
        mRegistView = new AccountRegistView(this, mApiCallBack);
        // Both forms stay attached for the screen's whole life, so text typed in one form survives
        // switching tabs.
        mContent.addView(mLoginView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContent.addView(mRegistView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The login tab is the first one shown, so MEMBER_LOGIN_PV is posted once when the screen
        // is created.
        showTab(true);
    }

    @Override
    public void initListener() {
        mBack.setOnClickListener(this);
        mLoginTab.setOnClickListener(this);
        mRegistTab.setOnClickListener(this);
    }

    /**
     * Returns null when the screen was started without params.
     */
    public LoginFrom getLoginFrom() {
        return loginFrom;
    }

    /**
     * Shows one form and posts its page view.
     */
    private void showTab(boolean login) {
        mLoginTab.setSelected(login);
        mRegistTab.setSelected(!login);
        mLoginView.setVisibility(login ? View.VISIBLE : View.GONE);
        mRegistView.setVisibility(login ? View.GONE : View.VISIBLE);
        EventObservable.getInstance().notifyObservers(new EventMessage(login ? AccountEvent.Code.MEMBER_LOGIN_PV : AccountEvent.Code.MEMBER_REGISTER_PV, this));
    }

    @Override
    public <T> void handlerResult(int statusCode, T object) {
        // The caller gets the login, the status, show_auto_login_dialog set to true and the
        // loginFrom it passed in (possibly null), with RESULT_OK.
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
        int id = view.getId();
        if (id == R.id.back) {
            this.back();
        } else if (id == R.id.velvonex_login_tab) {
            // Pressing the tab that is already shown does nothing, so no second page view is
            // posted.
            if (!mLoginTab.isSelected()) {
                showTab(true);
            }
        } else if (id == R.id.velvonex_regist_tab) {
            if (!mRegistTab.isSelected()) {
                showTab(false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the back label.
        this.back();
    }

    /**
     * 返回来源页面，没有来源页面时直接关闭
     */
    private void back() {
        if (srcActivity == null || srcActivity.isEmpty()) {
            finish();
            return;
        }
        try {
            // The cached value is a fully qualified class name; if that class cannot be loaded,
            // the stack trace is printed and the screen just closes.
            Class targetActivity = Class.forName(srcActivity);
            // The cache is cleared before the source screen opens, so that screen has to store its
            // own name again if it reopens this one.
            clearCache();
            Bundle bundle = new Bundle();
            bundle.putSerializable("login_from", loginFrom);
            // The source screen is started again with the login origin, in the same way
            // ModifyPasswordActivity comes back here.
            startActivityForResult(targetActivity, bundle);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Called on a successful login and on the way back to the source screen.
     */
    private void clearCache() {
        CacheUtil.getInstance().remove("src_activity");
        CacheUtil.getInstance().remove("email");
        CacheUtil.getInstance().remove("password");
    }
}
