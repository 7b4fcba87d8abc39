package com.velvonex.sdk.iapi;

import android.content.Context;
import android.content.Intent;

/**
 * An action loaded from the configuration. It keeps the game context and claims the activity
 * results of its own request codes.
 */
public interface IAction {

    int getActionRequestCode();

    Context getGameContext();

    void setGameContext(Context context);

    boolean isHandleActivityResult(int requestCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
