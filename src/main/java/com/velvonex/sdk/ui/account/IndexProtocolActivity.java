/*
 * Keeps the account index screen closed until two agreement check boxes are ticked. onCreate posts
 * LOGIN_TERMS and starts with the confirm button unclickable and gray. Each check box change
 * updates its own flag, and the button is yellow and clickable only while both flags are true. A
 * confirm click records acceptance through AccountManager, posts LOGIN_AGREE_ENTER and opens
 * AccountIndexActivity.
 */
package com.velvonex.sdk.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.BaseActivity;

public class IndexProtocolActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    private CheckBox mLeftCheckBox;
    private CheckBox mRightCheckBox;
    private Button mConfirm;

    /**
     * Track the two check box states. Both start false to match the gray, unclickable button set
     * in initView.
     */
    private boolean isLeftChecked = false;
    private boolean isRightChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_index_protocol_activity);

        this.initVariable();
        this.initListener();
        this.initView();

        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.LOGIN_TERMS, this));
    }

    @Override
    public void initVariable() {
        mLeftCheckBox = findViewById(R.id.left_protocol_checkbox);
        mRightCheckBox = findViewById(R.id.right_protocol_checkbox);
        mConfirm = findViewById(R.id.confirm);

    }

    @Override
    public void initListener() {
        mLeftCheckBox.setOnCheckedChangeListener(this);
        mRightCheckBox.setOnCheckedChangeListener(this);
        mConfirm.setOnClickListener(this);
    }

    @Override
    public void initView() {
        mConfirm.setClickable(false);
        mConfirm.setBackgroundResource(R.drawable.velvonex_button_gray);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        // Any box other than the left one updates the right flag. Only these two boxes register
        // this listener.
        if(buttonView.getId() == mLeftCheckBox.getId()){
            isLeftChecked = isChecked;
        }else{
            isRightChecked = isChecked;
        }

        // Worked out again on every change, so unticking either box disables the button again.
        if(isLeftChecked && isRightChecked){
            mConfirm.setClickable(true);
            mConfirm.setBackgroundResource(R.drawable.velvonex_button_yellow);
        }else{
            mConfirm.setClickable(false);
            mConfirm.setBackgroundResource(R.drawable.velvonex_button_gray);
        }
    }


    @Override
    public void onClick(View view) {
        // Only the confirm button registers this click listener, so no id check is needed. The
        // button cannot be clicked until both boxes are ticked.
        AccountManager.newInstance(this).confirmProtocol();
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.LOGIN_AGREE_ENTER, this));
        startActivityForResult(AccountIndexActivity.class, new Bundle());

    }
}
