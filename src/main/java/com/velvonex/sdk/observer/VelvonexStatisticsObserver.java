/*
 * Turns SDK events into statistics records for the Velvonex backend. update dispatches on
 * message.what, and each reporting handler builds a fresh Model from a Context. Depending on the
 * event, it fills in the current account with setUser and the game role with setRole, then sets
 * the event name before sending. Activation carries neither user nor role. Login carries the user
 * only, and role create, server entry and role update carry both. Charge request and payment
 * success are logged locally and never sent. message.obj is a Context for create and login, and
 * for role events a HashMap with "context" and "role_info" entries.
 */
package com.velvonex.sdk.observer;

import android.content.Context;

import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

import java.util.HashMap;

/**
 * Builds a Model for each event and sends it through VelvonexHttpHelper.sendStatistics. Every event
 * sent here carries data version "1.0".
 */
public class VelvonexStatisticsObserver implements IObserver {

    @Override
    public void update(IObservable observable, EventMessage message) {
        switch (message.what) {
            case Constants.EventCode.ON_CREATE:
                onCreate(message);
                break;

            case Constants.EventCode.ON_LOGIN_SUCCESS:
                onLoginSuccess(message);
                break;

            case Constants.EventCode.ON_PAY_SUCCESS:
                onPaySuccess(message);
                break;

            case Constants.EventCode.ON_ROLE_CREATE:
                onRoleCreate(message);
                break;

            case Constants.EventCode.ON_ENTER_SERVER:
                onEnterServer(message);
                break;

            case Constants.EventCode.ON_ROLE_UPDATE:
                onRoleUpdate(message);
                break;

            case Constants.EventCode.ON_CHARGE_REQUEST:
                onChargeRequest(message);
                break;

            default:
                break;
        }
    }

    /**
     * Reads the logged-in account from AccountManager and copies its uid, user name and login
     * source into the model, which it changes in place and returns. The uid becomes "" when no
     * User is stored. user_from is mapped from the user type: GUEST gives "tourist", OFFICIAL
     * "email", FACEBOOK "facebook" and GOOGLE "google"; any other type leaves user_from as the
     * Model set it.
     */
    private Model setUser(Context context,Model model){
        UserInfo userInfo = AccountManager.newInstance(context).getUserInfo();
        User user = AccountManager.newInstance(context).getUser();
        if(user == null){
            // An empty string, not null, is sent as the uid when no user is stored.
            model.getUser().setUser_id("");
        } else {
            model.getUser().setUser_id(user.getUid());
        }
        // The user name comes from a second getUserInfo call rather than the userInfo already read
        // above.
        model.getUser().setUser_name(AccountManager.newInstance(context).getUserInfo().getUserName());
        if(userInfo.getUserType() == Constants.UserType.GUEST){
            model.getUser().setUser_from("tourist");
        } else if(userInfo.getUserType() == Constants.UserType.OFFICIAL){
            model.getUser().setUser_from("email");
        } else if(userInfo.getUserType() == Constants.UserType.FACEBOOK){
            model.getUser().setUser_from("facebook");
        } else if(userInfo.getUserType() == Constants.UserType.GOOGLE){
            model.getUser().setUser_from("google");
        }
        return model;
    }

    /**
     * Copies level, name, server id and role id from RoleInfo into the model's role block; it
     * changes the same Model and returns it.
     */
    private Model setRole(RoleInfo roleInfo,Model model) {
        model.getRole().setRole_level(roleInfo.getRoleLevel());
        model.getRole().setRole_name(roleInfo.getRoleName());
        model.getRole().setRole_server_id(roleInfo.getServerId());
        model.getRole().setRole_id(roleInfo.getRoleId());
        return model;
    }

    /**
     * Event 1 (the game's onCreate through VelvonexSDK.onCreate) expects a Context. The active
     * event carries no user or role data, since it is sent before any login.
     */
    private void onCreate(EventMessage message) {
        Log.d("VelvonexStatisticsObserver invoke onCreate");
        Context context = (Context) message.obj;
        // The Model is built from the Context alone; only the event name and data version are
        // added before sending.
        Model model = new Model(context);
        model.getAnalysis_data().setEvent("active");
        model.getAnalysis_data().setDate_ver("1.0");
        VelvonexHttpHelper.sendStatistics(context, model);
    }

    private void onLoginSuccess(EventMessage message) {
        Log.d("VelvonexStatisticsObserver invoke onLoginSuccess");
        Context context = (Context) message.obj;
        Model model = new Model(context);
        model.getAnalysis_data().setEvent("login");
        model.getAnalysis_data().setDate_ver("1.0");
        // setUser runs inside the login-success handler, when AccountManager is expected to hold
        // the account that just logged in.
        model = setUser(context,model);
        VelvonexHttpHelper.sendStatistics(context, model);
    }

    private void onChargeRequest(EventMessage message) {
        // Only logged; no statistics record is sent for a charge request.
        Log.d("VelvonexStatisticsObserver invoke onChargeRequest");
    }

    private void onPaySuccess(EventMessage message) {
        // Only logged; purchases are not reported through this observer.
        Log.d("VelvonexStatisticsObserver invoke onPaySuccess");
    }

    private void onRoleCreate(EventMessage message) {
        Log.d("VelvonexStatisticsObserver invoke onRoleCreate");
        HashMap<String, Object> params = (HashMap<String, Object>) message.obj;
        Context context = (Context) params.get("context");
        Model model = new Model(context);
        model = setUser(context, model);
        // The RoleInfo comes from the "role_info" map entry; a missing entry makes setRole throw
        // NullPointerException.
        model = setRole((RoleInfo)params.get("role_info"), model);
        model.getAnalysis_data().setEvent("create_role");
        model.getAnalysis_data().setDate_ver("1.0");
        VelvonexHttpHelper.sendStatistics(context, model);
    }

    private void onEnterServer(EventMessage message) {
        Log.d("VelvonexStatisticsObserver invoke onEnterServer");
        HashMap<String, Object> params = (HashMap<String, Object>) message.obj;
        Context context = (Context) params.get("context");
        Model model = new Model(context);
        model = setUser(context, model);
        model = setRole((RoleInfo)params.get("role_info"), model);
        // Entering a server is reported with the event name "enter_game".
        model.getAnalysis_data().setEvent("enter_game");
        model.getAnalysis_data().setDate_ver("1.0");
        // The full model is written to the debug log before it is sent.
        Log.d("model = " + model);
        VelvonexHttpHelper.sendStatistics(context, model);
    }

    private void onRoleUpdate(EventMessage message) {
        Log.d("VelvonexStatisticsObserver invoke onRoleUpdate");
        HashMap<String, Object> params = (HashMap<String, Object>) message.obj;
        Context context = (Context) params.get("context");
        Model model = new Model(context);
        model = setUser(context, model);
        model = setRole((RoleInfo)params.get("role_info"), model);
        // Built like create_role and enter_game, with only the event name "role_update" different.
        model.getAnalysis_data().setEvent("role_update");
        model.getAnalysis_data().setDate_ver("1.0");
        VelvonexHttpHelper.sendStatistics(context, model);
    }
}
