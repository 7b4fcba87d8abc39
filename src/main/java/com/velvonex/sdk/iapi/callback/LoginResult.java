package com.velvonex.sdk.iapi.callback;

import com.velvonex.sdk.common.UserInfo;

import java.io.Serializable;

/**
 * Serializable, so it travels in Intents and Bundles under "user_info".
 */
public class LoginResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private UserInfo userInfo;
    private String message;

    public LoginResult(UserInfo userInfo, String message) {
        this.userInfo = userInfo;
        this.message = message;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The password and token stay out of logs.
        return "LoginResult{userType=" + (userInfo == null ? "" : userInfo.getUserType())
                + ", userName=" + (userInfo == null ? "" : userInfo.getUserName())
                + ", message=" + message + "}";
    }
}
