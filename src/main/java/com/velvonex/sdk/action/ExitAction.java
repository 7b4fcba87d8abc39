/*
 * Shows the exit screen and relays its result to the game. invokeExitUI stores the callback and
 * starts ExitActivity from the game context with request code 1002; the host passes results back
 * through onActivityResult once isHandleActivityResult matches, and only an OK result carrying
 * data reaches the callback.
 */
package com.velvonex.sdk.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.iapi.account.IExitAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.ui.account.ExitActivity;
import com.velvonex.sdk.utils.Log;

public class ExitAction implements IExitAction {

    public static final int EXIT_REQUEST_CODE = 1002;
    private static ExitAction mInstance;
    private ApiCallBack<ExitResult> mExitCallBack;
    private Context mGameContext;

    private ExitAction(){

    }

    @Override
    public void setGameContext(Context context) {
        // Unlike the account and pay actions, each call replaces the stored context.
        this.mGameContext = context;
    }

    @Override
    public Context getGameContext() {
        return this.mGameContext;
    }

    public static ExitAction getInstance() {
        if(mInstance == null){
            mInstance = new ExitAction();
        }
        return mInstance;
    }

    private void handlerResult(int statusCode,ExitResult data) {
        // No callback is stored until invokeExitUI runs, so results arriving before that are
        // dropped.
        if(mExitCallBack != null){
            mExitCallBack.onFinished(statusCode,data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ExitAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (resultCode == Activity.RESULT_OK && null != data) {
            // A missing status_code is passed on as 15; the ExitResult carries nothing from the
            // intent.
            int statusCode = data.getIntExtra("status_code", 15);
            handlerResult(statusCode,new ExitResult());
        }
    }


    @Override
    public void invokeExitUI(ApiCallBack<ExitResult> exitCallBack) {
        this.mExitCallBack = exitCallBack;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtra("action_params", bundle);
        // mGameContext must be an Activity set through setGameContext before this call, since it
        // is cast below.
        intent.setClass(mGameContext, ExitActivity.class);
        ((Activity) mGameContext).startActivityForResult(intent, getActionRequestCode());
        ((Activity) mGameContext).overridePendingTransition(0, 0);
    }


    @Override
    public int getActionRequestCode() {
        return EXIT_REQUEST_CODE;
    }

    @Override
    public boolean isHandleActivityResult(int requestCode) {
        if(requestCode == getActionRequestCode()){
            return true;
        }
        return false;
    }
}
