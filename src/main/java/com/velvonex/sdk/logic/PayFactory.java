package com.velvonex.sdk.logic;

import com.velvonex.sdk.configuration.PayConfiguration;
import com.velvonex.sdk.iapi.pay.IPay;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.Log;

public class PayFactory {
    /**
     * -999 selects the default pay platform of the settings. Google Play (8) serves it and every
     * platform that has no implementation of its own (Huawei 6, One Store 7). Each call returns a
     * new instance.
     */
    public static IPay getIpayInstance(int channel) {
        if (channel == -999) {
            channel = PayConfiguration.getInstance().getDefaultPayPlatform();
        }
        Log.d("PayFactory getIpayInstance channel = " + channel);
        switch (channel) {
            case Constants.PayType.GOOGLE_PLAY:
            default:
                return new GooglePlayPay();
        }
    }
}
