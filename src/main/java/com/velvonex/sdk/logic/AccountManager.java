/*
 * Keeps the current account in memory and in a shared-preferences file named velvonex_file.
 * Logged-in and guest records are stored as Gson JSON under separate keys, next to boolean flags
 * for protocol confirmation and auto-login. getUserInfo lazily fills a cache from storage and
 * prefers the user record over the guest record, while the save methods write both the cache and
 * storage. newInstance must run before any storage call, since it sets the static context that
 * every FileUtil call uses.
 */
package com.velvonex.sdk.logic;

import android.content.Context;

import com.google.gson.Gson;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.Log;

/*
 * manage all the user data
 */
public class AccountManager {

    /**
     * Set only by the first newInstance call; contexts passed to later calls are ignored.
     */
    protected static Context mContext;
    private static AccountManager mInstance = null;

    private static final String GUEST_INFO = "velvonex_guest_info";
    private static final String USER_INFO = "velvonex_user_info";
    private static final String PROTOCOL_CONFIRM = "protocol_confirm";
    private static final String AUTO_LOGIN_STATUS = "auto_login_status";

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    private UserInfo mUserInfo;

    /**
     * Returns the cache when it is set; otherwise it reads storage on each call, so a null result
     * is not cached and the next call reads storage again.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo != null) {
            return mUserInfo;
        }

        UserInfo userinfo = getStoredUserInfo();

        if (userinfo != null) {
            mUserInfo = userinfo;
        } else {
            mUserInfo = getStoredGuestInfo();
        }

        if (mUserInfo == null) {
            Log.w("AccountManager getUserInfo is null");
        }

        return mUserInfo;
    }

    public void setUserInfo(UserInfo info) {
        mUserInfo = info;
    }

    protected AccountManager() {

    }


    public static AccountManager newInstance(Context context) {
        if (mInstance == null) {
            mContext = context;
            mInstance = new AccountManager();
        }

        return mInstance;
    }

    /*
     * clear store
     */
    public void clearStoredUserInfo() {
        // Removes only the stored entry; mUserInfo keeps its value, so getUserInfo still returns
        // it until setUserInfo or a save replaces it.
        Log.d("clear stored user info");
        FileUtil.removeValueFromSharedPreferences(mContext, USER_INFO, "velvonex_file");
    }

    public void clearStoredGuestInfo() {
        Log.d("clear stored Guest Info");
        FileUtil.removeValueFromSharedPreferences(mContext, GUEST_INFO, "velvonex_file");
    }

    private UserInfo getStoredUserInfo() {
        String storedUserInfoStr = FileUtil.getStringFromSharedPreferences(mContext, USER_INFO, "velvonex_file");

        // An empty string is treated as nothing stored and gives null.
        if (!"".equals(storedUserInfoStr)) {
            return jsonToUserInfo(storedUserInfoStr);
        }

        return null;
    }

    private UserInfo getStoredGuestInfo() {
        String storedUserInfoStr = FileUtil.getStringFromSharedPreferences(mContext, GUEST_INFO, "velvonex_file");

        if (!"".equals(storedUserInfoStr)) {
            return jsonToUserInfo(storedUserInfoStr);
        }

        return null;
    }

    public void saveUserInfo(UserInfo userInfo) {

        // The cache is updated first, so getUserInfo returns this record right away. Because
        // saveGuestInfo sets the same cache, whichever save ran last wins in memory, while after a
        // restart a stored user record wins over a guest one.
        setUserInfo(userInfo);
        String userInfoJson = userInfoToJson(userInfo);
        Log.d("save userInfo to sharedPreferences");
        FileUtil.saveToSharedPreferences(mContext, USER_INFO, userInfoJson, "velvonex_file");
    }

    /*
     * save Guest Info to local
     */
    public void saveGuestInfo(UserInfo guestInfo) {
        setUserInfo(guestInfo);
        String guestInfoJson = userInfoToJson(guestInfo);
        Log.d("save guest userInfo to sharedPreferences");
        FileUtil.saveToSharedPreferences(mContext, GUEST_INFO, guestInfoJson, "velvonex_file");
    }

    public UserInfo jsonToUserInfo(String userInfoJson) {
        Gson gson = new Gson();
        return gson.fromJson(userInfoJson, UserInfo.class);
    }

    public String userInfoToJson(UserInfo userInfo) {
        Gson gson = new Gson();
        return gson.toJson(userInfo);
    }

    /**
     * 获得当前用户状态
     * @return  用户类型，无用户信息时为 -1
     */
    public int getUserType() {
        // Goes through getUserInfo, so it can trigger the storage read and reflects the guest
        // record when no user record exists.
        UserInfo userInfo = getUserInfo();
        if (userInfo == null) {
            return -1;
        }
        return userInfo.getUserType();
    }

    /*
     * is user confirm protocol
     */
    public boolean isUserConfirmProtocol() {
        return FileUtil.getBooleanFromSharedPreferences(mContext, AccountManager.PROTOCOL_CONFIRM, "velvonex_file");
    }

    /*
     * mark the protocol as confirmed by the user
     */
    public void confirmProtocol() {
        FileUtil.saveToSharedPreferences(mContext, AccountManager.PROTOCOL_CONFIRM, true, "velvonex_file");
    }

    /*
     * get the status  auto the login
     */
    public boolean getAutoLoginStatus() {
        return FileUtil.getBooleanFromSharedPreferences(mContext, AccountManager.AUTO_LOGIN_STATUS, "velvonex_file");
    }

    /*
     * user set the status auto the login
     */
    public void setAutoLoginStatus(boolean autoLogin) {
        FileUtil.saveToSharedPreferences(mContext, AccountManager.AUTO_LOGIN_STATUS, autoLogin, "velvonex_file");
    }
}
