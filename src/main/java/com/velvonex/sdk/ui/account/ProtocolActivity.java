/*
 * Shows the protocol layout with a back arrow. Tapping the arrow calls onBackPressed, so it acts
 * exactly like the system back key. initView runs before initListener here, but initView does
 * nothing.
 */
package com.velvonex.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.ui.BaseActivity;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_protocol);
        this.initVariable();
        this.initView();
        this.initListener();
    }

    @Override
    public void initVariable() {
        mBack = findViewById(R.id.back);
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
        int id = view.getId();
        if (id == R.id.back) {
            this.onBackPressed();
        }
    }
}
