/*
 * Base class for the SDK's account screens. onCreate fetches the account action from
 * ActionClassConfiguration, and subclasses fill in three init hooks. Progress dialogs are shown
 * and hidden through DialogHelper. startActivityForResult launches the next screen from the game's
 * Activity so that the result returns there, then closes this screen. finish turns off the exit
 * animation.
 */
package com.velvonex.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.common.IDialog;
import com.velvonex.sdk.widget.DialogHelper;

public abstract class BaseActivity extends Activity implements IDialog {
    protected IAction action;
    protected static final String ACTION_PARAMS = "action_params";

    public abstract void initView();

    public abstract void initVariable();

    public abstract void initListener();

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate first so that action is set before they use it.
        action = ActionClassConfiguration.newInstance().getAccountAction();
    }

    /**
     * Does nothing by default; subclasses override it to turn a result into setResult and finish.
     */
    public <T> void handlerResult(final int statusCode, final T data) {
    }

    /**
     * Starts the target from the game's Context, which must be an Activity for the cast to work.
     * The request code comes from the account action, so the result goes to the game Activity and
     * not to this screen, which finishes straight after.
     */
    public void startActivityForResult(final Class targetClass, final Bundle params) {
        Context gameContext = ActionClassConfiguration.newInstance().getAccountAction().getGameContext();
        Intent intent = new Intent();
        intent.setClass(gameContext, targetClass);
        intent.putExtra(ACTION_PARAMS, params);
        ((Activity) gameContext).startActivityForResult(intent, action.getActionRequestCode());
        finish();//结束当前的Activity
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showMyDialog(final String message) {
        DialogHelper.showProgressDialog(this, message);
    }

    @Override
    public void showMyDialog(final int strID) {
        DialogHelper.showProgressDialog(this, strID);
    }

    public void hideMyDialog() {
        DialogHelper.hideProgressDialog();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations, right after super.finish, closes the screen with no
        // transition.
        overridePendingTransition(0, 0);
    }
}
