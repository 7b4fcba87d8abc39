/*
 * Shows a contact screen and routes the user back from it. onCreate loads the layout, reads the
 * optional src_activity class name and login_from value from the action_params extras, wires the
 * back arrow and posts a SERVICE_PV event. The arrow and the system back key both go through
 * back(). back() reopens the named source screen with login_from, or finishes when no source was
 * passed.
 */
package com.velvonex.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;

public class ContactUsActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBack;

    private String srcActivity;
    private LoginFrom loginFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_contact_us);

        this.initVariable();
        this.initListener();
        this.initView();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.SERVICE_PV, this));
    }

    @Override
    public void initVariable() {
        mBack = findViewById(R.id.back);

        // The extras bundle is optional. Without it, both fields stay null and back() just
        // finishes.
        if (getIntent().getBundleExtra("action_params") != null) {
            srcActivity = getIntent().getBundleExtra("action_params").getString("src_activity");
            loginFrom = (LoginFrom) getIntent().getBundleExtra("action_params").getSerializable("login_from");
        }
    }

    @Override
    public void initListener() {
        mBack.setOnClickListener(this);
    }

    @Override
    public void initView() {

    }

    @Override
    public void onClick(View view) {
        this.back();
    }

    @Override
    public void onBackPressed() {
        this.back();
    }

    /**
     * 返回来源页面，没有来源页面时直接关闭
     */
    private void back() {
        // The class name comes from the caller. For example, ForgetPasswordActivity puts its own
        // getClass().getName() here. If the class cannot be loaded, the exception is only printed
        // and this screen stays open.
        if (srcActivity != null) {
            try {
                Class targetActivity = Class.forName(srcActivity);
                Bundle bundle = new Bundle();
                // login_from is passed on unchanged so the reopened screen can read it from its
                // own extras. It may be null.
                bundle.putSerializable("login_from", loginFrom);
                startActivityForResult(targetActivity, bundle);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            finish();
        }
    }
}
