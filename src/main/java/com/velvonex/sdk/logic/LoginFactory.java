package com.velvonex.sdk.logic;

import com.velvonex.sdk.iapi.account.ILogin;

public class LoginFactory {
    /**
     * Types 1, 2 and 3 select VelvonexLogin, FacebookLogin and GoogleLogin; any other type falls
     * back to VelvonexLogin. Each call returns a new instance.
     */
    public static ILogin getLoginInstance(int type) {
        switch (type) {
            case 1:
                return new VelvonexLogin();

            case 2:
                return new FacebookLogin();

            case 3:
                return new GoogleLogin();
        }
        return new VelvonexLogin();
    }
}
