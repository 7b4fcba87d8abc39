package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.ui.account.BindAccountActivity;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.ui.account.UpdateAccountActivity;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.stubserver.StandInServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Update and bind account for a guest (email, Facebook, Google), and logout for guests and other users. */
@RunWith(RobolectricTestRunner.class)
public class BindLogoutTest {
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
    public void guestUpdatesAccountAndBindsEmail() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        guestLogin(game, PlatformLoginTest.openIndex(game));
        String guest = AccountManager.newInstance(game).getUserInfo().getUserName();

        AutoLoginSwitchTest.login(game);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(game).peekNextStartedActivity();
                return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(UpdateAccountActivity.class.getName());
            }
        });
        Activity update = SdkTestSupport.openNext(game);
        update.findViewById(com.velvonex.sdk.fanti.R.id.update_account).performClick();
        final Activity bind = SdkTestSupport.openNext(game);
        bind.findViewById(com.velvonex.sdk.fanti.R.id.velvonex_bind_email).performClick();
        final String email = "bound@mail.example";
        text(bind, com.velvonex.sdk.fanti.R.id.edit_email, email);
        bind.findViewById(com.velvonex.sdk.fanti.R.id.get_verification_code).performClick();
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bind.findViewById(com.velvonex.sdk.fanti.R.id.get_verification_code).isClickable();
            }
        });
        text(bind, com.velvonex.sdk.fanti.R.id.edit_code, server.lastCode(email));
        text(bind, com.velvonex.sdk.fanti.R.id.edit_password, "secret1");
        bind.findViewById(com.velvonex.sdk.fanti.R.id.commit).performClick();
        PlatformLoginTest.waitFor(bind);
        SdkTestSupport.returnResult(game, bind);

        assertEquals(0, server.account(guest).type);
        assertEquals(email, server.account(guest).email);
        assertEquals(email, AccountManager.newInstance(game).getUserInfo().getEmail());
        // the stored email account logs in by itself next time
        AccountManager.newInstance(game).setUserInfo(null);
        AutoLoginSwitchTest.login(game);
        assertEquals(email, server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken()).email);
    }

    /** The guest's note: bind (to Facebook); then, no longer a guest, logout clears at once, hides the float, and login opens the switch screen. */
    @Test
    public void guestLogoutNoteBindsAndOtherUsersLogOutAtOnce() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        guestLogin(game, PlatformLoginTest.openIndex(game));
        String guest = AccountManager.newInstance(game).getUserInfo().getUserName();
        assertEquals(1, LoginRspTest.floatViews(game));

        game.findViewById(R.id.example_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.velvonex.sdk.fanti.R.id.update_account).performClick();
        Activity bind = SdkTestSupport.openNext(game);
        assertEquals(BindAccountActivity.class, bind.getClass());
        bind.findViewById(com.velvonex.sdk.fanti.R.id.velvonex_bind_facebook).performClick();
        PlatformLoginTest.feed(bind, Activity.RESULT_OK, PlatformLoginTest.facebookResult(bind, "fb-31"));
        PlatformLoginTest.waitFor(bind);
        SdkTestSupport.returnResult(game, bind);
        assertEquals("fb-31", server.account(guest).facebookId);
        assertEquals(2, AccountManager.newInstance(game).getUserType());

        game.findViewById(R.id.example_logout).performClick();
        assertTrue(PlatformLoginTest.resultText(game).contains("logout: 20 "));
        assertNull(AccountManager.newInstance(game).getUserInfo());
        assertEquals(0, LoginRspTest.floatViews(game));
        game.findViewById(R.id.example_login).performClick();
        assertEquals(SwitchAccountActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /** "Log out anyway" clears the guest and reports 20, and login opens the index again; a new guest binds Google from the note. */
    @Test
    public void guestLogsOutAnywayOrBindsGoogle() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        guestLogin(game, PlatformLoginTest.openIndex(game));
        game.findViewById(R.id.example_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.velvonex.sdk.fanti.R.id.logout).performClick();
        assertTrue(PlatformLoginTest.resultText(game).contains("logout: 20 "));
        assertNull(AccountManager.newInstance(game).getUserInfo());
        assertEquals("", FileUtil.getStringFromSharedPreferences(game, AccountAction.JUMP_TO_ACTIVITY, "velvonex_file"));

        game.findViewById(R.id.example_login).performClick();
        Activity index = SdkTestSupport.openNext(game);
        assertEquals(AccountIndexActivity.class, index.getClass());
        guestLogin(game, index);
        String guest = AccountManager.newInstance(game).getUserInfo().getUserName();
        game.findViewById(R.id.example_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.velvonex.sdk.fanti.R.id.update_account).performClick();
        Activity bind = SdkTestSupport.openNext(game);
        bind.findViewById(com.velvonex.sdk.fanti.R.id.velvonex_bind_google).performClick();
        PlatformLoginTest.feed(bind, Activity.RESULT_OK, PlatformLoginTest.googleResult("g-32"));
        PlatformLoginTest.waitFor(bind);
        SdkTestSupport.returnResult(game, bind);
        assertEquals(3, server.account(guest).type);
        assertEquals("g-32", server.account(guest).googleId);
        assertEquals(3, AccountManager.newInstance(game).getUserType());
    }

    /** Fast (guest) login on the index screen, its result handed to the game. */
    static void guestLogin(GYSplashActivity game, Activity index) throws Exception {
        index.findViewById(com.velvonex.sdk.fanti.R.id.fastlogin_img).performClick();
        PlatformLoginTest.waitFor(index);
        SdkTestSupport.returnResult(game, index);
        final GYSplashActivity g = game;
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return LoginRspTest.floatViews(g) == 1;
            }
        });
    }

    private static void text(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
