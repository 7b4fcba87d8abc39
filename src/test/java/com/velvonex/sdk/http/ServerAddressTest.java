package com.velvonex.sdk.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests go to the settings' server address, where the stand-in answers from what they carry. */
@RunWith(RobolectricTestRunner.class)
public class ServerAddressTest {
    private StandInServer server;
    private final Object[] last = new Object[2];

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void guestAccountThenWrongAndRightPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(CoreConfig.getInstance(context).getServerAddress(), server.baseUrl());

        VelvonexHttpHelper.guestLogin(context, new Model(context), this::answer);
        SdkTestSupport.waitFor(() -> last[0] != null);
        assertEquals(3, last[0]);
        LoginResult guest = (LoginResult) last[1];
        String name = guest.getUserInfo().getUserName();
        assertEquals(1, server.account(name).type);

        login(context, name, StringUtil.generatePassword("wrong"));
        assertEquals(1, last[0]);
        assertEquals("wrong user name or password", ((LoginResult) last[1]).getMessage());

        login(context, name, StringUtil.generatePassword(guest.getUserInfo().getPassword()));
        assertEquals(0, last[0]);
        assertEquals(name, server.accountOfSession(((LoginResult) last[1]).getUserInfo().getTempToken()).userName);
    }

    private void login(Context context, String name, String password) throws Exception {
        Model model = new Model(context);
        model.getUser().setUser_from("tourist");
        model.getUser().setUser_type(1);
        model.getUser().setUser_name(name);
        model.getUser().setPassword(password);
        last[0] = null;
        VelvonexHttpHelper.login(context, model, this::answer);
        SdkTestSupport.waitFor(() -> last[0] != null);
    }

    private void answer(int code, LoginResult result) {
        last[0] = code;
        last[1] = result;
    }
}
