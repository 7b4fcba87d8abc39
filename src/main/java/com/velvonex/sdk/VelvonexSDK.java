/*
 * Singleton facade through which a game reaches account, payment, Facebook social and exit
 * features. init must run first. It requests permissions, loads SDK and device info, sets the
 * debug flag, loads the four action implementations from ActionClassConfiguration, builds the user
 * center adapter, and finally stores the context that isSDKInit tests. Most calls delegate to the
 * matching action. Lifecycle, login and user data calls are broadcast as EventMessages through
 * ObserverManager. login, logout, pay, uploadUserData, getIPAddress and getUserType check
 * isSDKInit; the other methods use the fields set by init without checking.
 */
package com.velvonex.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.velvonex.sdk.adpater.UserCenterAdapter;
import com.velvonex.sdk.bean.PayInfo;
import com.velvonex.sdk.bean.RoleInfo;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.common.SdkInfo;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.configuration.ActionClassConfiguration;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.configuration.JHConfigurationException;
import com.velvonex.sdk.iapi.IAction;
import com.velvonex.sdk.iapi.account.ICommonAccountAction;
import com.velvonex.sdk.iapi.account.IExitAction;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.ExitResult;
import com.velvonex.sdk.iapi.callback.FacebookResult;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.iapi.callback.PayResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.iapi.pay.IPayAction;
import com.velvonex.sdk.iapi.social.IFacebookSocialAction;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.observer.ObserverManager;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;
import com.velvonex.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class VelvonexSDK implements ISDKInterfaces {

    private Context mGameContext;
    private DeviceInfo mDeviceInfo;
    private SdkInfo mSdkInfo;

    private ICommonAccountAction accountAction;
    private IPayAction payAction;
    private IFacebookSocialAction facebookSocialAction;
    private IExitAction exitAction;

    /**
     * Holds the four actions in the order account, pay, social, exit; onActivityResult walks it in
     * that order. It is null until readConfiguration runs.
     */
    private ArrayList<IAction> actions;

    private UserCenterAdapter userCenterAdapter;

    /**
     * Static, so the SDK state lives for the whole process; newInstance creates it on the first
     * call and returns the same object afterwards.
     */
    private static ISDKInterfaces instance;

    private VelvonexSDK(){

    }

    public static ISDKInterfaces newInstance(){
        if(instance == null){
            instance = new VelvonexSDK();
        }
        return instance;
    }

    /**
     * mGameContext is assigned last in init, so it decides the result. For example, after
     * readConfiguration throws, mSdkInfo and mDeviceInfo are set but mGameContext is null, so this
     * returns false.
     */
    private boolean isSDKInit(){
        boolean result;
        if(mGameContext == null){
            result = false;
        }else if(mSdkInfo == null){
            result = false;
        }else if(mDeviceInfo == null){
            result = false;
        }else{
            result = true;
        }
        return result;
    }

    @Override
    public void init(Context context,final ApiCallBack<InitResult> apiCallBack) {
        if(context == null){
            Log.e("VelvonexSDK init fail,context can not be null");
            apiCallBack.onFinished(101,new InitResult("VelvonexSDK init fail,context can not be null"));
            return;
        }

        if(apiCallBack == null){
            Log.e("VelvonexSDK init fail,ApiCallBack can not be null");
            // With no callback there is nowhere to report the failure, so it throws instead.
            throw new RuntimeException("VelvonexSDK init fail, ApiCallBack can not be null");
        }

        // Only the first successful call does the work. Later calls report 100 without re-reading
        // anything, even if they pass a different context.
        if(mGameContext == null){
            try {
                Log.d("VelvonexSDK init");

                Log.d("VelvonexSDK init permission");
                // The context is cast to Activity, so init must be given one. The request returns
                // before the user answers, so init carries on without knowing whether permissions
                // were granted.
                requestSelfPermission(context);

                Log.d("VelvonexSDK init common Info");
                initCommonInfo(context);

                Log.d("VelvonexSDK init debug mode");
                // Depends on initCommonInfo above, which creates mSdkInfo.
                Constants.DEBUG = mSdkInfo.getDebugModel();

                Log.d("VelvonexSDK Constants.DEBUG = " + Constants.DEBUG);

                Log.d("VelvonexSDK init read configuration");
                // Only this step declares JHConfigurationException; the catch below turns it into
                // result code 101 with the exception's message.
                readConfiguration(context);

                initUserCenter(context);

                // Set last: an init that fails on the way leaves the SDK uninitialised, so the
                // other calls report "not init" and a new init tries again.
                this.mGameContext = context;

                // 100 means initialised and 101 means failed, both here and for a repeated call.
                apiCallBack.onFinished(100,new InitResult("VelvonexSDK init success"));

                Log.d("VelvonexSDK init success");

            } catch (JHConfigurationException e) {
                e.printStackTrace();
                apiCallBack.onFinished(101,new InitResult(e.getMessage()));
            }
        }else{
            Log.d("VelvonexSDK is already init");
            apiCallBack.onFinished(100,new InitResult("VelvonexSDK is already init"));
        }
    }

    private void initUserCenter(Context context){
        userCenterAdapter = new UserCenterAdapter(context);
    }

    //request permissions  READ_PHONE_STATE | WRITE_EXTERNAL_STORAGE | RECEIVE_SMS
    private void requestSelfPermission(Context context){
        String [] permissions = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_SMS,
        };

        // Results arrive in the host activity's onRequestPermissionsResult under request code 1;
        // nothing in this class handles them.
        ActivityCompat.requestPermissions((Activity) context, permissions, 1);
    }

    private void initCommonInfo(Context context){
        //get mSdkInfo and mDeviceInfo
        this.mSdkInfo = SdkInfo.newInstance(context);
        this.mDeviceInfo = DeviceInfo.getInstance(context);
    }

    /**
     * Each action gets the game context before it is added to the list. The order of the adds sets
     * the dispatch order in onActivityResult.
     */
    private void readConfiguration(Context context) throws JHConfigurationException {
        //read configuration
        this.actions = new ArrayList<>();

        ActionClassConfiguration configuration = ActionClassConfiguration.newInstance();
        configuration.init(context);
        accountAction = configuration.getAccountAction();
        accountAction.setGameContext(context);
        actions.add(accountAction);

        payAction = configuration.getPayAction();
        payAction.setGameContext(context);
        actions.add(payAction);

        facebookSocialAction = configuration.getFacebookSocialAction();
        facebookSocialAction.setGameContext(context);
        actions.add(facebookSocialAction);

        exitAction = configuration.getExitAction();
        exitAction.setGameContext(context);
        actions.add(exitAction);
    }

    @Override
    public void login(final ApiCallBack<LoginResult> apiCallBack) {

        if(apiCallBack == null){
            throw new RuntimeException("ApiCallBack can not be null.");
        }

        if(isSDKInit()){
            // The login UI uses the context stored by init, not one passed by the caller.
            accountAction.invokeLoginUI(mGameContext, apiCallBack);
        }else{
            Log.e("VelvonexSDK not init yet");
            // Code 1 reports "not initialised" for login and logout; pay uses 202 for the same
            // case.
            apiCallBack.onFinished(1,new LoginResult(new UserInfo(),"sdk not init yet"));
        }
    }

    @Override
    public void logout(final ApiCallBack<LoginResult> apiCallBack) {

        if(apiCallBack == null){
            throw new RuntimeException("ApiCallBack can not be null.");
        }

        if(isSDKInit()){

            // Wraps the caller's callback: result code 20 also hides the float window, and every
            // result is then forwarded unchanged.
            accountAction.logout(mGameContext, new ApiCallBack<LoginResult>() {
                @Override
                public void onFinished(int resultCode, LoginResult result) {
                    if(resultCode == 20){
                        userCenterAdapter.hideFloatWindow();
                    }
                    apiCallBack.onFinished(resultCode,result);
                }
            });
        }else{
            Log.e("VelvonexSDK not init yet");
            apiCallBack.onFinished(1,new LoginResult(new UserInfo(),"sdk not init yet"));
        }
    }

    @Override
    public void onLoginRsp(User user) {
        // Runs the account action first, then broadcasts ON_LOGIN_SUCCESS with the context, then
        // shows the float window that a logout with code 20 hides. It has no init check, so
        // accountAction and userCenterAdapter must already exist.
        if(user == null){
            throw new RuntimeException("user can not be null.");
        }

        Log.d("VelvonexSDK onLoginRsp, user = " + user);

        accountAction.onLoginRsp(user);

        ObserverManager.getInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_LOGIN_SUCCESS, mGameContext));

        userCenterAdapter.showFloatWindow();
    }

    @Override
    public void pay(PayInfo payInfo, final ApiCallBack<PayResult> apiCallBack) {

        if(apiCallBack == null){
            throw new RuntimeException("ApiCallBack can not be null.");
        }

        if(isSDKInit()){
            payAction.invokePayUI(payInfo, apiCallBack);
        }else{
            Log.e("VelvonexSDK not init yet");
            apiCallBack.onFinished(202,new PayResult(new JSONObject(),"sdk not init yet"));
        }
    }


    @Override
    public void exit(ApiCallBack<ExitResult> apiCallBack) {
        if(apiCallBack == null){
            throw new RuntimeException("ApiCallBack can not be null.");
        }
        // There is no isSDKInit check here; exitAction is set only by readConfiguration during
        // init.
        exitAction.invokeExitUI(apiCallBack);
    }

    @Override
    public void uploadUserData(Bundle data) {

        if(isSDKInit()){
            // getInt gives 0 for a missing key. An action that matches none of the three cases
            // builds the RoleInfo but sends nothing.
            int action = data.getInt("action");
            Log.d("VelvonexSDK uploadUserData, action = " + action);
            RoleInfo roleInfo = new RoleInfo();
            roleInfo.setRoleLevel(data.getString("role_rank"));
            roleInfo.setRoleName(data.getString("role_name"));
            roleInfo.setRoleId(data.getString("role_id"));
            roleInfo.setServerId(data.getString("server_id"));
            EventMessage eventMessage = new EventMessage();
            // Observers find the role under "role_info" and the context under "context".
            HashMap<String ,Object> hashMap = new HashMap<>();
            hashMap.put("role_info", roleInfo);
            hashMap.put("context", mGameContext);
            eventMessage.obj = hashMap;
            // the action code is forwarded as the event type
            switch (action){
                case Constants.EventCode.ON_ENTER_SERVER:
                    // Only entering a server also asks the social action for the inviter, before
                    // the observers are notified.
                    facebookSocialAction.getInviterUid(roleInfo);
                    eventMessage.what = Constants.EventCode.ON_ENTER_SERVER;
                    ObserverManager.getInstance().notifyObservers(eventMessage);
                    break;
                case Constants.EventCode.ON_ROLE_CREATE:
                    eventMessage.what = Constants.EventCode.ON_ROLE_CREATE;
                    ObserverManager.getInstance().notifyObservers(eventMessage);
                    break;
                case Constants.EventCode.ON_ROLE_UPDATE:
                    eventMessage.what = Constants.EventCode.ON_ROLE_UPDATE;
                    ObserverManager.getInstance().notifyObservers(eventMessage);
                    break;
                default:
                    break;
            }


        }else{
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void facebookInvite(String appLinkUrl, String previewImageUrl) {
        // The Facebook methods pass straight through to facebookSocialAction without an init
        // check.
        facebookSocialAction.invite(appLinkUrl, previewImageUrl);

    }

    @Override
    public void facebookShare(String url, String title, String description, String imageUrl,ApiCallBack<FacebookResult> apiCallBack) {
        facebookSocialAction.share(url, title, description, imageUrl, apiCallBack);
    }

    @Override
    public void getInvitableFriends(ApiCallBack<FacebookResult> apiCallBack) {
        facebookSocialAction.getInvitableFriends(apiCallBack);
    }

    @Override
    public void inviteFriend(String message, String contentUrl, ApiCallBack<FacebookResult> apiCallBack) {
        // This overload sends null as the list of recipient ids.
        facebookSocialAction.inviteFriend(message, contentUrl,null,apiCallBack);
    }

    @Override
    public void inviteFriend(String message, String contentUrl, ArrayList<String> toUserId, ApiCallBack<FacebookResult> apiCallBack) {
        facebookSocialAction.inviteFriend(message, contentUrl, toUserId, apiCallBack);
    }

    @Override
    public void showFacebookSocialDialog(RoleInfo roleInfo, ApiCallBack<FacebookResult> apiCallBack) {
        facebookSocialAction.showFacebookSocialDialog(roleInfo, apiCallBack);
    }

    @Override
    public void getIPAddress() {
        if(isSDKInit()){
            StringUtil.getIPAddress(mGameContext);
        }else{
            Log.e("VelvonexSDK not init yet");
        }
    }

    @Override
    public void trackEvent(String event) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.what = Constants.EventCode.ON_TRACK_EVENT;
        HashMap<String,Object> eventInfo = new HashMap<>();
        // The context is null if init has not completed; the event name goes under "event_name".
        eventInfo.put("context", mGameContext);
        eventInfo.put("event_name", event);
        eventMessage.obj = eventInfo;
        ObserverManager.getInstance().notifyObservers(eventMessage);
    }

    @Override
    public int getUserType(){
        // -1 signals that init has not completed.
        return isSDKInit() ? accountAction.getUserType(mGameContext) : -1;
    }

    @Override
    public String getAppId() {
        // CoreConfig is fetched with the stored context on each call, the same way for the app id,
        // pay sign and channel.
        return CoreConfig.getInstance(mGameContext).getAppId();
    }

    @Override
    public String getPaySign() {
        return CoreConfig.getInstance(mGameContext).getPaySign();
    }

    @Override
    public String getChannelId() {
        return CoreConfig.getInstance(mGameContext).getVelvonexChannel();
    }

    @Override
    public boolean getDebugModel() {
        // DEBUG is a shared static. init overwrites it from SdkInfo, so a setDebugModel call made
        // before the first init is lost.
        return Constants.DEBUG;
    }

    @Override
    public void setDebugModel(boolean isDebug) {
        Constants.DEBUG = isDebug;
    }


    /**
     * These mirror the host activity's lifecycle. onCreate broadcasts ON_CREATE with the context,
     * then has the social action read the target URL from the inbound intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventMessage eventMessage = new EventMessage();
        eventMessage.what = Constants.EventCode.ON_CREATE;
        eventMessage.obj = mGameContext;
        ObserverManager.getInstance().notifyObservers(eventMessage);

        facebookSocialAction.getTargetUrlFromInboundIntent();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        // onPause and onResume only broadcast their event with the context.
        ObserverManager.getInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_PAUSE, mGameContext));
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume() {
        ObserverManager.getInstance().notifyObservers(new EventMessage(Constants.EventCode.ON_RESUME, mGameContext));
    }


    @Override
    public void onDestroy() {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("velvonexSDK onActivityResult, requestCode = " + requestCode);

        // Every action whose isHandleActivityResult accepts the code gets the result, so several
        // may handle the same one. The user center adapter always receives it afterwards.
        for(IAction action : actions){
            if(action.isHandleActivityResult(requestCode)){
                action.onActivityResult(requestCode, resultCode, data);
            }
        }

        userCenterAdapter.onActivityResult(requestCode, resultCode, data);
    }

}
