package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.http.Model;
import com.velvonex.sdk.http.VelvonexHttpHelper;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.stubserver.StandInServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Auto-login of a stored account, the notice's switch and the switch-account screen. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginSwitchTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storedFacebookAccountAutoLogsInAndNoticeSwitchesToGoogle() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        AccountManager.newInstance(game).confirmProtocol();
        AccountManager.newInstance(game).saveUserInfo(user(2, "fb-7", "Seven", null));

        Activity auto = login(game);
        assertEquals(AccountAutoLoginActivity.class, auto.getClass());
        assertTrue(PlatformLoginTest.resultText(game).contains("login: 0 "));
        assertEquals("fb-7", server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken()).facebookId);

        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("Seven", ((TextView) notice.findViewById(com.velvonex.sdk.fanti.R.id.account_text)).getText().toString());
        notice.findViewById(com.velvonex.sdk.fanti.R.id.account_switch).performClick();
        assertEquals(SwitchAccountActivity.class.getName(),
                FileUtil.getStringFromSharedPreferences(game, AccountAction.JUMP_TO_ACTIVITY, "velvonex_file"));

        Activity switchScreen = SdkTestSupport.openNext(game);
        assertEquals(SwitchAccountActivity.class, switchScreen.getClass());
        switchScreen.findViewById(com.velvonex.sdk.fanti.R.id.google_img).performClick();
        PlatformLoginTest.feed(switchScreen, Activity.RESULT_OK, PlatformLoginTest.googleResult("g-8"));
        PlatformLoginTest.waitFor(switchScreen);
        SdkTestSupport.returnResult(game, switchScreen);
        assertEquals(3, AccountManager.newInstance(game).getUserType());
        assertEquals("g-8", server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken()).googleId);
        waitForEvent(server, "change_google");
    }

    /** Guest and Google auto-login by their own user_from; a stored user goes before the stored guest; a refused login returns 1. */
    @Test
    public void autoLoginByStoredTypeAndUserBeforeGuest() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        AccountManager.newInstance(game).confirmProtocol();
        final UserInfo[] guest = {null};
        VelvonexHttpHelper.guestLogin(game, new Model(game), new ApiCallBack<LoginResult>() {
            @Override
            public void onFinished(int statusCode, LoginResult data) {
                guest[0] = data.getUserInfo();
            }
        });
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return guest[0] != null;
            }
        });
        UserInfo stored = user(1, guest[0].getUserName(), guest[0].getUserName(), null);
        stored.setPassword(StringUtil.generatePassword(guest[0].getPassword()));
        AccountManager.newInstance(game).saveGuestInfo(stored);
        login(game);
        assertEquals(1, server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken()).type);

        AccountManager.newInstance(game).saveUserInfo(user(3, "g-9@gmail.example", "Nine", "g-9"));
        AccountManager.newInstance(game).setUserInfo(null);
        assertEquals(3, AccountManager.newInstance(game).getUserType());
        login(game);
        assertEquals("g-9", server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken()).googleId);

        UserInfo email = user(0, "nobody@mail.example", "nobody", null);
        email.setEmail("nobody@mail.example");
        email.setPassword(StringUtil.generatePassword("secret1"));
        AccountManager.newInstance(game).saveUserInfo(email);
        login(game);
        assertEquals("wrong email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(PlatformLoginTest.resultText(game).contains("login: 1 "));
    }

    static UserInfo user(int type, String userName, String nickName, String openId) {
        UserInfo user = new UserInfo();
        user.setUserType(type);
        user.setUserName(userName);
        user.setNickName(nickName);
        user.setOpenId(openId == null ? userName : openId);
        return user;
    }

    /** The game's login button; the screen it opens (auto-login here) runs to its end and returns its result. */
    static Activity login(GYSplashActivity game) throws Exception {
        game.findViewById(R.id.example_login).performClick();
        Activity screen = SdkTestSupport.openNext(game);
        PlatformLoginTest.waitFor(screen);
        SdkTestSupport.returnResult(game, screen);
        return screen;
    }

    /** Waits until the account events uploaded to the server include the tag. */
    static void waitForEvent(final StandInServer server, final String tag) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.statistics().toString().contains("\"event_tag\":\"" + tag + "\"");
            }
        });
    }
}
