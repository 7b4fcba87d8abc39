package com.velvonex.sdk.iapi.common;

/**
 * A screen that shows a progress dialog while it waits.
 */
public interface IDialog {

    void showMyDialog(int strID);
}
