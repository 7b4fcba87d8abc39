package com.velvonex.sdk.iapi.account;

import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;

public interface IExitAction extends IAction {

    /**
     * Reports 14 to exit the game or 15 to continue.
     */
    void invokeExitUI(ApiCallBack<ExitResult> exitCallBack);
}
