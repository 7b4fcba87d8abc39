/*
 * Each of the two buttons calls handlerResult with its own status code; the result intent holds
 * only "status_code", is sent with RESULT_OK, and the screen then finishes.
 */
package com.velvonex.sdk.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.ui.BaseActivity;

/**
 * Exit prompt opened by ExitAction: exit reports 14, continue reports 15. The back key closes it
 * without a result, so the game gets no callback then.
 */
public class ExitActivity extends BaseActivity implements View.OnClickListener {

    private Button mExitGame;
    private Button mContinueGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velvonex_exit);

        this.initVariable();
        this.initView();
        this.initListener();
    }

    @Override
    public void initVariable() {
        mExitGame = findViewById(R.id.velvonex_exit_game);
        mContinueGame = findViewById(R.id.velvonex_continue_game);
    }

    @Override
    public void initListener() {
        mExitGame.setOnClickListener(this);
        mContinueGame.setOnClickListener(this);
    }

    /**
     * Both buttons come from the layout, so there is nothing to set up here.
     */
    @Override
    public void initView() {

    }

    @Override
    public <T> void handlerResult(int statusCode, T data) {
        Intent intent = new Intent();
        intent.putExtra("status_code", statusCode);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.velvonex_exit_game) {
            handlerResult(14, null);
        } else if (id == R.id.velvonex_continue_game) {
            handlerResult(15, null);
        }
    }
}
