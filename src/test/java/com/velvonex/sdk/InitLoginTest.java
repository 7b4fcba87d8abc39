package com.velvonex.sdk;

import android.app.Activity;

import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.ui.account.IndexProtocolActivity;

import com.velvonex.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** init reads the settings and reports 100; login for a new player opens the protocol consent screen. */
@RunWith(RobolectricTestRunner.class)
public class InitLoginTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void initThenLoginOpensProtocolConsent() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] code = {-1};
        VelvonexSDK.newInstance().init(game, new ApiCallBack<InitResult>() {
            @Override
            public void onFinished(int statusCode, InitResult data) {
                code[0] = statusCode;
            }
        });
        assertEquals(100, code[0]);

        VelvonexSDK.newInstance().login(new ApiCallBack<LoginResult>() {
            @Override
            public void onFinished(int statusCode, LoginResult data) {
                code[0] = statusCode;
            }
        });
        assertEquals(IndexProtocolActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, code[0]);
    }
}
