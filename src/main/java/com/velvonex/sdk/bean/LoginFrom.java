package com.velvonex.sdk.bean;

import java.io.Serializable;

/**
 * Where a login started: 1 index (new user), 2 auto-login (stored user), 3 switch account.
 */
public class LoginFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private int type;

    public LoginFrom(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
