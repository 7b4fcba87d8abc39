/*
 * Asks a guest who is logging out to either upgrade the account or log out anyway. Creating the
 * dialog posts a page-view event, and each button posts its own event. Upgrade starts
 * BindAccountActivity for a result; logout reports code 20 with an empty user to the callback.
 * Either button closes the dialog afterwards, and the context must be an Activity, as it is cast
 * to one.
 */
package com.velvonex.sdk.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.account.BindAccountActivity;

public class GuestLogoutNoteDialog extends Dialog implements View.OnClickListener {

    private Button mUpdate;
    private Button mLogout;

    private Context mContext;
    private ApiCallBack<LoginResult> mApiCallBack;

    public GuestLogoutNoteDialog(Context context, ApiCallBack<LoginResult> logoutCallBack) {
        super(context, R.style.velvonex_guest_logout_note_dialog_style);

        // Outside touches do not close it; the buttons do.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.velvonex_guest_logout_note);
        mContext = context;
        this.mApiCallBack = logoutCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initVariable();
        initView();
        initListener();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.LOGOUT_PV, getContext()));
    }

    private void initVariable() {
        mUpdate = findViewById(R.id.update_account);
        mLogout = findViewById(R.id.logout);
    }

    private void initListener() {
        mUpdate.setOnClickListener(this);
        mLogout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.update_account) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.LOGOUT_UPGRADE, getContext()));

            Intent intent = new Intent();
            Bundle data = new Bundle();
            // Passes the stored user, wrapped in a LoginResult with an empty message, together
            // with a flag naming this dialog as the source, in one Bundle under action_params.
            data.putSerializable("user_info",
                    new LoginResult(AccountManager.newInstance(mContext).getUserInfo(), ""));
            data.putBoolean("from_logout_note_dialog", true);
            intent.putExtra("action_params", data);
            intent.setClass(getContext(), BindAccountActivity.class);

            ((Activity) mContext).startActivityForResult(intent, AccountAction.getInstance().getActionRequestCode());
            ((Activity) mContext).overridePendingTransition(0, 0);
        } else if (id == R.id.logout) {
            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.LOGOUT_LOGOUT, getContext()));
            // Hands the callback a fresh empty UserInfo, not the stored user.
            mApiCallBack.onFinished(20, new LoginResult(new UserInfo(), ""));
        }
        // Runs after either button, so the dialog closes even while BindAccountActivity is
        // starting.
        cancel();
    }

    private void initView() {
    }
}
