/*
 * Stores accounts directly through AccountManager and drives the game's login button to check
 * auto-login. A stored Facebook account logs in through AccountAutoLoginActivity. Its notice's
 * switch button then leads through SwitchAccountActivity to a Google login that the server records
 * as change_google. The second test covers three cases: a stored guest logging in as a guest, a
 * stored Google user being chosen once the current user is cleared, and a refused email account
 * producing a toast and "login: 1". Screens, results and Google answers are driven through helpers
 * shared with PlatformLoginTest and BindLogoutTest.
 */
package com.velvonex.sdk.action;

import static com.velvonex.sdk.action.PlatformLoginTest.owner;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.account.AccountAutoLoginActivity;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.utils.Constants;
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
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void storedFacebookAccountAutoLogsInAndNoticeSwitchesToGoogle() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        AccountManager.newInstance(game).confirmProtocol();
        // With the protocol confirmed and an account saved, the login button opens the auto-login
        // screen rather than the index.
        AccountManager.newInstance(game).saveUserInfo(user(Constants.UserType.FACEBOOK, "fb-7", null));
        assertEquals(AccountAutoLoginActivity.class, login(game).getClass());
        assertTrue(PlatformLoginTest.shown(game, "login: 0 "));
        // The server's owner of the current session carries the Facebook id from the stored
        // account.
        assertEquals("fb-7", owner(server, game).facebookId);

        // Auto-login leaves a notice dialog that shows the account name and offers a switch
        // button.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals("fb-7", ((TextView) notice.findViewById(R.id.account_text)).getText().toString());
        notice.findViewById(R.id.account_switch).performClick();
        // The switch writes the screen to jump to into the "velvonex_file" shared preferences
        // under JUMP_TO_ACTIVITY, and the game then starts that screen.
        assertEquals(SwitchAccountActivity.class.getName(),
                FileUtil.getStringFromSharedPreferences(game, AccountAction.JUMP_TO_ACTIVITY, "velvonex_file"));
        Activity switchScreen = SdkTestSupport.openNext(game);
        assertEquals(SwitchAccountActivity.class, switchScreen.getClass());
        switchScreen.findViewById(R.id.google_img).performClick();
        // feed hands the switch screen a successful Google sign-in result for the id g-8.
        PlatformLoginTest.feed(switchScreen, Activity.RESULT_OK, PlatformLoginTest.googleResult("g-8"));
        PlatformLoginTest.done(game, switchScreen);
        assertEquals("g-8", owner(server, game).googleId);
        assertEquals(Constants.UserType.GOOGLE, AccountManager.newInstance(game).getUserType());
        // The change_google statistic reaches the server asynchronously, so the test polls for it
        // instead of checking once.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.statistics().toString().contains("change_google");
            }
        });
    }

    /** A stored guest logs in as tourist; a stored user goes before the stored guest; a refused login returns 1. */
    @Test
    public void autoLoginByStoredTypeAndUserBeforeGuest() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        BindLogoutTest.guestLogin(game, PlatformLoginTest.openIndex(game));
        login(game);
        // After one guest login, pressing login again auto-logs in as that stored guest.
        assertEquals(Constants.UserType.GUEST, owner(server, game).type);

        AccountManager.newInstance(game).saveUserInfo(user(Constants.UserType.GOOGLE, "g-9@gmail.example", "g-9"));
        // setUserInfo(null) clears the current user while the saved Google account stays stored,
        // so the next login picks the stored user ahead of the stored guest.
        AccountManager.newInstance(game).setUserInfo(null);
        login(game);
        assertEquals("g-9", owner(server, game).googleId);

        UserInfo email = user(Constants.UserType.OFFICIAL, "nobody@mail.example", null);
        email.setEmail("nobody@mail.example");
        // The password is kept in the form generatePassword gives it. The server knows no such
        // account and answers with the wrong-credentials toast.
        email.setPassword(StringUtil.generatePassword("secret1"));
        AccountManager.newInstance(game).saveUserInfo(email);
        login(game);
        assertEquals("wrong email or password", ShadowToast.getTextOfLatestToast());
        assertTrue(PlatformLoginTest.shown(game, "login: 1 "));
    }

    /**
     * openId falls back to the user name when null, and the nick name is always the user name.
     */
    static UserInfo user(int type, String userName, String openId) {
        UserInfo user = new UserInfo();
        user.setUserType(type);
        user.setUserName(userName);
        user.setNickName(userName);
        user.setOpenId(openId == null ? userName : openId);
        return user;
    }

    /** The game's login button; the screen it opens runs to its end and returns its result. */
    static Activity login(GYSplashActivity game) throws Exception {
        // openNext returns whichever screen the login opened, so callers check its class
        // themselves.
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity screen = SdkTestSupport.openNext(game);
        PlatformLoginTest.done(game, screen);
        return screen;
    }
}
