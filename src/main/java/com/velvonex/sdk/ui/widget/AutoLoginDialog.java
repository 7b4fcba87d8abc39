/*
 * Shows a dialog near the top of the screen naming the account being logged in automatically. It
 * reports to the caller's callback after a short countdown unless the user taps switch account
 * first. The constructor sets up the window and stores the context, result and callback; onCreate
 * builds the views and starts the timer. Both exits go through innerCallBack, which cancels the
 * dialog and passes the stored login result on: code 15 from the timer or 21 from the switch tap.
 * The context must be an Activity, as it is cast to one.
 */
package com.velvonex.sdk.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AutoLoginDialog extends Dialog implements View.OnClickListener {

    private TextView mAccount;
    private TextView mSwitchAccount;
    private TextView mGuest;

    private ApiCallBack<LoginResult> mApiCallBack;
    private LoginResult mLoginResult;
    private Timer timer;

    private Context mContext;

    public AutoLoginDialog(Context context, LoginResult loginResult, ApiCallBack<LoginResult> apiCallBack) {
        super(context, R.style.velvonex_auto_login_dialog_style);

        setCanceledOnTouchOutside(false);
        setContentView(R.layout.velvonex_account_auto_login);
        Window window = AutoLoginDialog.this.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Point point = new Point();
            DisplayMetrics metrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            window.getWindowManager().getDefaultDisplay().getSize(point);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // Offsets the dialog 10 dp below the top edge; at density 2.0 that is 20 px.
            layoutParams.y = (int) (10 * metrics.density);
            window.setAttributes(layoutParams);
            window.setWindowAnimations(R.style.velvonex_auto_login_dialog_enter_exit_style);
            window.setGravity(Gravity.TOP);
        }
        mContext = context;
        mApiCallBack = apiCallBack;
        mLoginResult = loginResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initVariable();
        initView();
        initListener();

        schedule();
    }

    /**
     * Ticks at 0, 1 and 2 seconds on the timer thread, and time goes 3 to 2 to 1. The tick that
     * finds 1 has the UI thread cancel the timer and report code 15, about two seconds after
     * creation. The work is posted with runOnUiThread because it dismisses the dialog.
     */
    private void schedule() {
        timer.schedule(new TimerTask() {
            private int time = 3;
            @Override
            public void run() {
                if (time == 1) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timer.cancel();
                            innerCallBack.onFinished(15, mLoginResult);
                        }
                    });
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });

                    --time;
                }
            }
        }, 0, 1000);
    }

    private void initListener() {
        mSwitchAccount.setOnClickListener(this);
    }

    /**
     * The timer is created here, so schedule must run after initVariable; it is a daemon timer.
     */
    private void initVariable() {
        timer = new Timer(true);

        mAccount = findViewById(R.id.account_text);
        mSwitchAccount = findViewById(R.id.account_switch);
        mGuest = findViewById(R.id.guest);
    }

    /**
     * Guests see the guest label, while the switch link is hidden but keeps its space; other users
     * lose the guest label entirely. Either way the passed result's nick name is shown.
     */
    private void initView() {
        if (mLoginResult.getUserInfo().getUserType() == Constants.UserType.GUEST) {
            mSwitchAccount.setVisibility(View.INVISIBLE);
            mGuest.setVisibility(View.VISIBLE);
        } else {
            mGuest.setVisibility(View.GONE);
        }
        mAccount.setText(mLoginResult.getUserInfo().getNickName());
    }

    /**
     * Ignores the result it is handed and always forwards mLoginResult, so the caller gets the
     * same result from both exits.
     */
    private ApiCallBack<LoginResult> innerCallBack = new ApiCallBack<LoginResult>() {
        @Override
        public void onFinished(int code, LoginResult apiResult) {
            cancel();
            mApiCallBack.onFinished(code, mLoginResult);
        }
    };

    /**
     * Left empty so the back key cannot close the dialog; with outside touches also disabled, only
     * the timer or the switch tap ends it.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Stops further timer ticks first. The account type is read from AccountManager's stored user
     * rather than from the dialog's result.
     */
    @Override
    public void onClick(View v) {
        timer.cancel();
        UserInfo userInfo = AccountManager.newInstance(getContext()).getUserInfo();
        // 非游客用户切换帐号时跳转至SwitchAccountActivity界面
        if (userInfo.getUserType() != Constants.UserType.GUEST) {
            // Stored under JUMP_TO_ACTIVITY in velvonex_file for every type except 1.
            FileUtil.saveToSharedPreferences(getContext(), "JUMP_TO_ACTIVITY", SwitchAccountActivity.class.getName(), "velvonex_file");
        }
        // 按帐号类型记录切换帐号的点击
        if (userInfo.getUserType() == Constants.UserType.FACEBOOK) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_ACCOUNT_FACEBOOK, getContext()));
        } else if (userInfo.getUserType() == Constants.UserType.GOOGLE) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_ACCOUNT_GOOGLE, getContext()));
        } else if (userInfo.getUserType() == Constants.UserType.OFFICIAL) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.CHANGE_ACCOUNT_MEMBER, getContext()));
        }
        innerCallBack.onFinished(21, mLoginResult);
    }
}
