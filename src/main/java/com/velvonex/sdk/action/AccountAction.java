/*
 * Drives the account flow of the SDK: it opens the login screens for result, turns their results
 * into observer events and a callback to the game, and wraps the account HTTP requests. One shared
 * instance holds the game Activity context, set through setGameContext, and the login callback
 * from the latest invokeLoginUI. Every screen is started from that context with request code 1000,
 * so its result must be passed back through onActivityResult after isHandleActivityResult matches.
 * Logout and account switching clear the stored user through AccountManager and the Facebook
 * access token, and a non-guest logout also chooses the screen the next login UI opens.
 */
package com.velvonex.sdk.action;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.event.AccountEvent;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.iapi.IAccountAction;
import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.logic.LoginFactory;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.ui.account.IndexProtocolActivity;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.ui.account.UpdateAccountActivity;
import com.velvonex.sdk.ui.widget.AutoLoginDialog;
import com.velvonex.sdk.ui.widget.GuestLogoutNoteDialog;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;

import org.json.JSONObject;

public class AccountAction implements IAccountAction {
    /**
     * Preference key in "velvonex_file" that holds the fully qualified class name of the screen to
     * open when no user is stored. An empty value means the default index screen.
     */
    public static final String JUMP_TO_ACTIVITY = "JUMP_TO_ACTIVITY";

    /**
     * Activity context of the game, kept from setGameContext and used to start every account
     * screen and build the refund dialog, so it must be an Activity.
     */
    private Context mGameContext;
    /**
     * Set by invokeLoginUI and given the status code and LoginResult of each login screen result
     * in handlerResult; a later invokeLoginUI replaces it.
     */
    private ApiCallBack<LoginResult> mLoginCallBack;
    private static AccountAction instance;
    private static final int ACCOUNT_REQUEST_CODE = 1000;


    /**
     * Creates the shared instance on the first call and returns the same one afterwards, so the
     * context and callback fields are shared by all callers.
     */
    public static IAccountAction getInstance() {
        if (instance == null) {
            instance = new AccountAction();
        }
        return instance;
    }
    @Override
    public void invokeLoginUI(Context context , ApiCallBack<LoginResult> loginCallBack) {
        // Stored before any screen starts so the screen's result can reach it through
        // handlerResult.
        mLoginCallBack = loginCallBack;
        Bundle bundle = new Bundle();
        // Screens are chosen in order: until the protocol is confirmed the protocol screen opens,
        // then a stored user gets the auto-login screen, and only with no stored user does the
        // saved jump target decide.
        if (!AccountManager.newInstance(context).isUserConfirmProtocol()) {
            startActivity(bundle,IndexProtocolActivity.class);
            return;
        }
        if(AccountManager.newInstance(context).getUserInfo() != null){
            startActivity(bundle,AccountAutoLoginActivity.class);
            return;
        }
        // An empty preference opens the default index screen; a non-guest logout stores the
        // switch-account screen here, so the next login UI with no user opens that screen instead.
        if (FileUtil.getStringFromSharedPreferences(context, JUMP_TO_ACTIVITY, "velvonex_file")
                .equals("")) {
            startActivity(bundle,AccountIndexActivity.class);
        }else {
            try {
                // The saved name is loaded by reflection; if no such class exists the stack trace
                // is printed, no screen opens and the callback is not called from here.
                startActivity(bundle,Class.forName(FileUtil.getStringFromSharedPreferences(context, JUMP_TO_ACTIVITY, "velvonex_file")));
            } catch (ClassNotFoundException e) {
               e.printStackTrace();
            }
        }

    }

    @Override
    public int getActionRequestCode() {
        return ACCOUNT_REQUEST_CODE;
    }

    @Override
    public boolean isHandleActivityResult(int requestCode) {
        // True only for 1000, the code every account screen is started with.
        if(requestCode == getActionRequestCode()){
            return true;
        }
        return false;
    }

    @Override
    public void setGameContext(Context context) {
        // Once a context is stored, later calls are ignored, so the first Activity passed stays
        // the one screens start from.
        if(this.mGameContext == null) {
            this.mGameContext = context;
        }
    }
    @Override
    public Context getGameContext() {
        return mGameContext;
    }


    @Override
    public ILogin login(Context context, Model model , int loginType, ApiCallBack<LoginResult> apiCallBack) {
        // The factory picks the ILogin for loginType; the login starts before the instance is
        // returned, and its result arrives through apiCallBack.
        ILogin iLogin =  LoginFactory.getLoginInstance(loginType);
        iLogin.login(context,model,apiCallBack);
        return iLogin;
    }

    @Override
    public void logout(Context context,final ApiCallBack<LoginResult> apiCallBack) {
         UserInfo userInfo = AccountManager.newInstance(context).getUserInfo();
        // With no stored user there is nothing to clear, yet the callback still gets 20 with an
        // empty UserInfo, the same result the other two paths give.
        if(userInfo == null){
            apiCallBack.onFinished(20,new LoginResult(new UserInfo(),""));
            return;
        }
        if(userInfo.getUserType()== Constants.UserType.GUEST){
            // A guest first sees a note dialog; logout and the callback run only when that dialog
            // reports back, whatever status code it reports.
            new GuestLogoutNoteDialog(context, new ApiCallBack<LoginResult>() {
                @Override
                public void onFinished(int statusCode, LoginResult data) {
                    logout();
                    apiCallBack.onFinished(20,new LoginResult(new UserInfo(),""));
                }
            }).show();
        }else {
            logout();
            apiCallBack.onFinished(20,new LoginResult(new UserInfo(),""));
        }

    }

    /**
     * Works on the game context, not the caller's, and reads the stored user's type before
     * clearing it, so it runs only while a user is stored.
     */
    private void logout(){
        // Only a non-guest logout saves the switch-account screen as the next jump target; a guest
        // logout leaves the earlier target in place.
        if(AccountManager.newInstance(mGameContext).getUserInfo().getUserType()!=Constants.UserType.GUEST ) {
            FileUtil.saveToSharedPreferences(mGameContext, JUMP_TO_ACTIVITY, SwitchAccountActivity.class.getName(), "velvonex_file");
        }
        // Clears the stored user and guest records, the in-memory UserInfo and User, and the
        // Facebook token, so the next invokeLoginUI finds no user.
        AccountManager.newInstance(mGameContext).clearStoredUserInfo();
        AccountManager.newInstance(mGameContext).clearStoredGuestInfo();
        AccountManager.newInstance(mGameContext).setUserInfo(null);
        AccountManager.newInstance(mGameContext).setUser(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Override
    public void onLoginRsp(User user) {
        // The user is stored before the refund check because that check reads its uid and session
        // id back from AccountManager.
        AccountManager.newInstance(mGameContext).setUser(user);
        EventObservable.getInstance().notifyObservers(new EventMessage(
                AccountEvent.Code.MEMBER_LOGIN_ENTER,mGameContext));
        showViciousRefundDialog();
    }
    @Override
    public void guestLogin(Context context ,Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.guestLogin(context,model, apiCallBack);
    }


    @Override
    public void otherPlatformLogin(Context context ,Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.login(context,model,apiCallBack);
    }

    @Override
    public void register(Context context, Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.regist(context,model,apiCallBack);
    }

    @Override
    public void switchAccount(Context context) {
        // Unlike logout, this keeps the stored guest record and the jump target, and shows no
        // guest dialog.
        AccountManager.newInstance(context).clearStoredUserInfo();
        AccountManager.newInstance(context).setUserInfo(null);
        AccountManager.newInstance(context).setUser(null);
        AccessToken.setCurrentAccessToken(null);
    }

    @Override
    public void requestVerificationCode(Context context,Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.requestVerificationCode(context,model, apiCallBack);
    }


    @Override
    public void changePassword(Context context,Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.changePassword(context,model, apiCallBack);
    }

    @Override
    public void forgetPassword(Context context,Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.forgetPassword(context,model, apiCallBack);
    }


    @Override
    public int getUserType(Context context){
        return AccountManager.newInstance(context).getUserType();
    }

    @Override
    public void bindAccount(Context context, Model model, ApiCallBack<LoginResult> apiCallBack) {
        VelvonexHttpHelper.bindAccount(context,model,apiCallBack);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("AccountAction onActivityResult, requestCode = " + requestCode + ", resultCode = " + resultCode);
        // requestCode is not checked here; the caller routes only results that
        // isHandleActivityResult accepted. A cancelled screen or a result without data gives no
        // event and no callback.
        if (resultCode == Activity.RESULT_OK && null != data) {
            handlerResult(data);
            // The game callback and events have already run by the time the auto-login dialog is
            // shown.
            if (data.getBooleanExtra("show_auto_login_dialog", false)) {
                showAutoLoginDialog(data);
            }
        }
    }
    private void showViciousRefundDialog(){
        Model model = new Model(mGameContext);
        // Sends the logged-in user's uid and session id; a status of 0 from the check shows the
        // refund notice, and any other status shows nothing.
        model.getUser().setUser_id(AccountManager.newInstance(mGameContext).getUser().getUid());
        model.getUser().setAccess_token(AccountManager.newInstance(mGameContext).getUser().getSessionId());
        VelvonexHttpHelper.isMaliciousRefunds(mGameContext, model, new ApiCallBack<JSONObject>() {
            @Override
            public void onFinished(int statusCode, JSONObject data) {
                if(statusCode == 0){
                    // The dialog is built on the game context and closes on the confirm button or
                    // by being cancelled.
                    final Dialog dialog = new Dialog(mGameContext,R.style.velvonex_dialog_pay_quit_style);
                    View view = LayoutInflater.from(mGameContext).inflate(R.layout.velvonex_vicious_refund,null);
                    dialog.setContentView(view);
                    dialog.getWindow().setGravity(Gravity.CENTER);
                    dialog.setCancelable(true);
                    Button button = view.findViewById(R.id.confirm);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void showAutoLoginDialog(final Intent data) {
        final LoginResult loginResult = (LoginResult) data.getSerializableExtra("user_info");
        AutoLoginDialog autoLoginDialog = new AutoLoginDialog(getGameContext(), loginResult, new ApiCallBack<LoginResult>() {
            @Override
            public void onFinished(int statusCode, LoginResult result) {
                // 15 for a guest opens the update-account screen unless the intent set
                // show_update_account_dialog to false; 21 opens the switch-account screen; other
                // codes do nothing.
                switch (statusCode) {
                    case 15:
                        if (result.getUserInfo().getUserType() == Constants.UserType.GUEST
                                && data.getBooleanExtra("show_update_account_dialog", true)) {
                            Bundle bundle = new Bundle();
                            // The dialog's result, not the one from the intent, is handed on as
                            // user_info.
                            bundle.putSerializable("user_info", result);
                            startActivity(bundle,UpdateAccountActivity.class);
                        }
                        break;
                    case 21:
                        startActivity(new Bundle(),SwitchAccountActivity.class);
                        break;
                }
            }
        });
        autoLoginDialog.show();
    }

    private void startActivity(Bundle bundle,Class clz){
        Intent intent = new Intent();
        // Each account screen reads its arguments from this bundle under action_params.
        intent.putExtra("action_params", bundle);
        // The game context must be an Activity for the casts below; request code 1000 sends the
        // result back through onActivityResult, and the zero transition removes the screen
        // animation.
        intent.setClass(getGameContext(), clz);
        ((Activity) getGameContext()).startActivityForResult(intent, getActionRequestCode());
        ((Activity) getGameContext()).overridePendingTransition(0, 0);
    }



    private void handlerResult(Intent data){
        // A missing status_code counts as 1, which reports a login failure. Example: status_code 0
        // posts the matching login event, then SEND_EVENT, then calls the callback with 0.
        int statusCode = data.getIntExtra("status_code", 1);
        final LoginResult loginResult = (LoginResult) data.getSerializableExtra("user_info");
        switch (statusCode){
            case 0:
                saveLoginSuccessEvent(data);
                break;
            case 1:
                EventObservable.getInstance().notifyObservers(new EventMessage(
                        AccountEvent.Code.MEMBER_LOGIN_FAIL, mGameContext));
                break;
        }
        // SEND_EVENT is posted for every status code, including codes other than 0 and 1.
        EventObservable.getInstance().notifyObservers(new EventMessage(
                AccountEvent.Code.SEND_EVENT, this.mGameContext));
        if(mLoginCallBack != null){
            mLoginCallBack.onFinished(statusCode,loginResult);
        }

    }

    /**
     * Maps the user type and the login-from type to one event: type 1 gives the NEW_LOGIN events,
     * 2 the OLD_LOGIN events, and 3 the CHANGE events for Facebook, Google and official accounts.
     * Example: a Google user with type 3 posts CHANGE_GOOGLE, while a guest with type 3 matches no
     * branch and posts nothing.
     */
    private void saveLoginSuccessEvent(Intent data){
        // Both login_from and user_info must be present on a success result, since they are read
        // without null checks.
        LoginFrom loginFrom = (LoginFrom) data.getSerializableExtra("login_from");
        UserInfo userInfo = ((LoginResult)data.getSerializableExtra("user_info")).getUserInfo();
        int userType = userInfo.getUserType();
        if(userType == Constants.UserType.GUEST && loginFrom.getType() == 1){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.NEW_LOGIN_GUEST,mGameContext));
        }else if(userType == Constants.UserType.GOOGLE && loginFrom.getType() == 1){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.NEW_LOGIN_GOOGLE,mGameContext));
        }
        else if(userType == Constants.UserType.FACEBOOK && loginFrom.getType() == 1){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.NEW_LOGIN_FACEBOOK,mGameContext));
        }
        else if(userType == Constants.UserType.OFFICIAL && loginFrom.getType() == 1){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.NEW_LOGIN_MEMBER,mGameContext));
        }
        else if(userType == Constants.UserType.GUEST && loginFrom.getType() == 2){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.OLD_LOGIN_GUEST, mGameContext
            ));
        }
        else if(userType == Constants.UserType.GOOGLE && loginFrom.getType() == 2){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.OLD_LOGIN_GOOGLE, mGameContext
            ));
        }
        else if(userType == Constants.UserType.FACEBOOK && loginFrom.getType() == 2){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.OLD_LOGIN_FACEBOOK, mGameContext
            ));
        }
        else if(userType == Constants.UserType.OFFICIAL && loginFrom.getType() == 2){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.OLD_LOGIN_MEMBER, mGameContext
            ));
        }
        else if(userType == Constants.UserType.FACEBOOK && loginFrom.getType() == 3){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.CHANGE_FACEBOOK, mGameContext
            ));
        }
        else if(userType == Constants.UserType.GOOGLE && loginFrom.getType() == 3){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.CHANGE_GOOGLE, mGameContext
            ));
        }
        else if(userType == Constants.UserType.OFFICIAL && loginFrom.getType() == 3){
            EventObservable.getInstance().notifyObservers(new EventMessage(
                    AccountEvent.Code.CHANGE_EMAIL, mGameContext
            ));
        }

    }
}
