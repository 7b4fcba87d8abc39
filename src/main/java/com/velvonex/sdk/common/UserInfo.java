/*
 * A plain holder of an account's fields, with a getter and setter for each and no checks. No field
 * is transient, so password and tempToken are included both in the Gson JSON and in Java
 * serialization.
 */
package com.velvonex.sdk.common;

import java.io.Serializable;

/**
 * The logged-in account. Stored as JSON with Gson (AccountManager) and Serializable because
 * LoginResult carries it in Intents. userType: 0 email, 1 guest, 2 facebook, 3 google.
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0, which means email, until it is set, because an int field defaults to 0.
     */
    private int userType;
    private String userName;
    private String nickName;
    private String email;
    private String openId;
    private String password;
    /**
     * Short-lived login token. The demo passes it on as the User's session id.
     */
    private String tempToken;

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getTempToken() {
        return tempToken;
    }

    public void setTempToken(String tempToken) {
        this.tempToken = tempToken;
    }
}
