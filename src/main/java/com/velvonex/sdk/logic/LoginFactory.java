package com.velvonex.sdk.logic;

import com.velvonex.sdk.iapi.account.ILogin;
import com.velvonex.sdk.utils.Constants;

public class LoginFactory {
    /**
     * Types 1, 2 and 3 select VelvonexLogin, FacebookLogin and GoogleLogin; any other type falls
     * back to VelvonexLogin. Each call returns a new instance.
     */
    public static ILogin getLoginInstance(int type) {
        switch (type) {
            case Constants.LoginType.VELVONEX:
                return new VelvonexLogin();

            case Constants.LoginType.FACEBOOK:
                return new FacebookLogin();

            case Constants.LoginType.GOOGLE:
                return new GoogleLogin();
        }
        return new VelvonexLogin();
    }
}
