/*
 * Loads the user-center menu entries once and drives a floating window built from them. init
 * stores the game context and requests the entries over HTTP. The callback turns the reply into
 * UserCenterItem objects and creates the FloatWindowManager from them. showFloatWindow,
 * hideFloatWindow and release pass through to that manager only after the callback has succeeded.
 * Before that, they return without effect, so a failed or pending request leaves the float window
 * unavailable.
 */
package com.velvonex.sdk.usercenter;

import android.content.Context;
import android.content.Intent;

import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.account.IUserCenter;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.usercenter.bean.UserCenterItem;
import com.velvonex.sdk.usercenter.floatwindow.FloatWindowManager;
import com.velvonex.sdk.utils.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter implements IUserCenter {

    /**
     * Set to true only after the item list has been parsed and mFloatWindowManager created. Every
     * public method checks it because the manager is null until then.
     */
    private boolean isInit = false;

    private Context mGameContext;
    private FloatWindowManager mFloatWindowManager;

    @Override
    public void init(Context context) {
        Log.d("UserCenter init");
        mGameContext = context;
        getUserCenterItem();
    }

    /**
     * A code of 0 counts as success. The reply must hold a "content" array whose objects each
     * carry icon_url, text and web_url. A missing key or a wrong type throws JSONException, which
     * drops the whole list: if the second of three entries lacks "text", no manager is built and
     * isInit stays false.
     */
    private void getUserCenterItem() {
        Model model = new Model(mGameContext);
        VelvonexHttpHelper.getUserCenterItem(mGameContext, model, new ApiCallBack<JSONObject>() {
            @Override
            public void onFinished(int code, JSONObject json) {
                if (code == 0) {
                    try {
                        JSONArray array = json.getJSONArray("content");
                        final ArrayList<UserCenterItem> items = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            UserCenterItem item = new UserCenterItem();
                            item.setIconUrl(obj.getString("icon_url"));
                            item.setText(obj.getString("text"));
                            item.setViewUrl(obj.getString("web_url"));
                            items.add(item);
                        }
                        // The manager is created only from a fully parsed list, so it never holds
                        // a partial menu.
                        mFloatWindowManager = new FloatWindowManager(mGameContext, items);
                        isInit = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.e("getUserCenterItem fail");
                }
            }
        });
    }

    @Override
    public void showFloatWindow(Context context) throws Exception {
        // An early call is logged and ignored, not queued, so the caller must call again once
        // loading has finished.
        if (!isInit) {
            Log.w("UserCenter is not init");
            return;
        }
        mFloatWindowManager.show();
        Log.d("UserCenter showFloatWindow");

    }

    @Override
    public void hideFloatWindow(Context context) throws Exception {
        if (!isInit) {
            Log.w("UserCenter is not init");
            return;
        }
        mFloatWindowManager.hide();
        Log.d("UserCenter hideFloatWindow");
    }

    @Override
    public void release() throws Exception {
        // Unlike show and hide, release returns without logging. It only hides the window and
        // leaves isInit set, so a later show works again.
        if (!isInit) {
            return;
        }
        mFloatWindowManager.hide();
        Log.d("UserCenter release");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
