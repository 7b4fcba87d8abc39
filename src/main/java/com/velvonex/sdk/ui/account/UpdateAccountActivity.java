/*
 * Asks the user to bind the current account. It reads the LoginResult passed under user_info in
 * the action_params extras and posts BIND_NOTICE. The update button opens BindAccountActivity with
 * that same LoginResult and posts BIND_NOW. The remind-later button finishes and posts BIND_LATER.
 * handlerResult sends user_info and status_code back to the caller and then finishes.
 */
package com.velvonex.sdk.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;

public class UpdateAccountActivity extends BaseActivity implements View.OnClickListener {

    private Button mUpdateAccount;
    private Button mRemindLater;

    private LoginResult mLoginResult;

    /**
     * Unlike the login screens, this result intent carries no login_from or auto-login flag.
     */
    @Override
    public <T> void handlerResult(int statusCode, T object) {
        LoginResult loginResult = (LoginResult) object;

        Intent intent = new Intent();
        intent.putExtra("user_info", loginResult);
        intent.putExtra("status_code", statusCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_update_account);

        this.initVariable();
        this.initView();
        this.initListener();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.BIND_NOTICE, this));
    }

    @Override
    public void initVariable() {
        mUpdateAccount = findViewById(R.id.update_account);
        mRemindLater = findViewById(R.id.remind_later);
        // Expects action_params to be present. The LoginResult is kept only to hand on to
        // BindAccountActivity.
        mLoginResult = (LoginResult) getIntent().getBundleExtra("action_params").getSerializable("user_info");
    }

    @Override
    public void initListener() {
        mUpdateAccount.setOnClickListener(this);
        mRemindLater.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.update_account) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("user_info", mLoginResult);
            startActivityForResult(BindAccountActivity.class, bundle);

            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.BIND_NOW, this));
        } else if (id == R.id.remind_later) {
            // finish() only asks for the screen to close, so the BIND_LATER event below is still
            // posted.
            this.finish();

            EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.BIND_LATER, this));
        }
    }
}
