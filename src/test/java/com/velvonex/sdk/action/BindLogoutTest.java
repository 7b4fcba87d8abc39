/*
 * Drives the example game through guest login and the SDK's account screens under Robolectric,
 * then checks both the server's account record and the user stored on the device. Each test gets a
 * fresh SDK and server in setUp, and tearDown stops that server through stopAfterAnswers. The
 * tests build on helpers from PlatformLoginTest, such as openIndex, feed, done, owner and
 * floatViews. They also use AutoLoginSwitchTest.login. guestLogin runs a fast login and returns
 * the guest's user name, which later serves as the key for server.account. noteBind opens the bind
 * screen from the logout dialog shown to a guest.
 */
package com.velvonex.sdk.action;

import static com.velvonex.sdk.action.PlatformLoginTest.floatViews;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.account.AccountIndexActivity;
import com.velvonex.sdk.ui.account.SwitchAccountActivity;
import com.velvonex.sdk.ui.account.UpdateAccountActivity;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.sdk.utils.FileUtil;
import com.velvonex.stubserver.StandInServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Update and bind account for a guest (email, Facebook, Google); logout of a guest (note) and of other users. */
@RunWith(RobolectricTestRunner.class)
public class BindLogoutTest {
    /**
     * Replaced for each test in setUp. The assertions read accounts and verification codes from
     * it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included, so a server is never left
        // running into the next test's setUp.
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void guestUpdatesAccountAndBindsEmail() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        // The returned user name is the key that server.account(guest) looks up after the bind.
        String guest = guestLogin(game, PlatformLoginTest.openIndex(game));
        // Logging in again as the stored guest is expected to start UpdateAccountActivity. The
        // wait only peeks at the started intents, so openNext below can still open that screen.
        AutoLoginSwitchTest.login(game);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(game).peekNextStartedActivity();
                return next.getComponent() != null && next.getComponent().getClassName().equals(UpdateAccountActivity.class.getName());
            }
        });
        // openNext opens the update screen. Tapping update_account on it starts the bind screen,
        // which the next openNext returns.
        SdkTestSupport.openNext(game).findViewById(R.id.update_account).performClick();
        final Activity bind = SdkTestSupport.openNext(game);
        bind.findViewById(R.id.velvonex_bind_email).performClick();
        String email = "bound@mail.example";
        ((TextView) bind.findViewById(R.id.edit_email)).setText(email);
        bind.findViewById(R.id.get_verification_code).performClick();
        // The wait ends once get_verification_code is no longer clickable. That is taken as the
        // sign that the code request went out, so server.lastCode(email) has a code for this
        // address.
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !bind.findViewById(R.id.get_verification_code).isClickable();
            }
        });
        ((TextView) bind.findViewById(R.id.edit_code)).setText(server.lastCode(email));
        ((TextView) bind.findViewById(R.id.edit_password)).setText("secret1");
        bind.findViewById(R.id.commit).performClick();
        // done waits for the bind screen to finish and then hands its result to the game.
        PlatformLoginTest.done(game, bind);
        assertEquals(Constants.UserType.OFFICIAL, server.account(guest).type);
        assertEquals(email, server.account(guest).email);
        assertEquals(email, AccountManager.newInstance(game).getUserInfo().getEmail());
        // the stored email account, not the stored guest, logs in next time
        AccountManager.newInstance(game).setUserInfo(null);
        AutoLoginSwitchTest.login(game);
        assertEquals(email, PlatformLoginTest.owner(server, game).email);
    }

    /** The guest's note binds Facebook; no longer a guest, logout clears at once, hides the float, next login switches. */
    @Test
    public void guestLogoutNoteBindsAndOtherUsersLogOutAtOnce() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        String guest = guestLogin(game, PlatformLoginTest.openIndex(game));
        Activity bind = noteBind(game);
        bind.findViewById(R.id.velvonex_bind_facebook).performClick();
        PlatformLoginTest.feed(bind, Activity.RESULT_OK, PlatformLoginTest.facebookResult(bind, "fb-31"));
        PlatformLoginTest.done(game, bind);
        assertEquals("fb-31", server.account(guest).facebookId);
        assertEquals(Constants.UserType.FACEBOOK, AccountManager.newInstance(game).getUserType());

        // Unlike the guest case in noteBind, no dialog tap follows here. The assertions run right
        // after the click.
        game.findViewById(com.pelvero.R.id.example_logout).performClick();
        assertTrue(PlatformLoginTest.shown(game, "logout: 20 "));
        assertNull(AccountManager.newInstance(game).getUserInfo());
        assertEquals(0, floatViews(game));
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        // getNextStartedActivity consumes the intent, unlike the peek used in the first test.
        assertEquals(SwitchAccountActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    /** "Log out anyway" clears the guest, reports 20 and keeps the index as next screen; a new guest binds Google. */
    @Test
    public void guestLogsOutAnywayOrBindsGoogle() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        guestLogin(game, PlatformLoginTest.openIndex(game));
        game.findViewById(com.pelvero.R.id.example_logout).performClick();
        // The logout button on the note dialog is the "log out anyway" choice. update_account on
        // the same dialog leads to binding instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.logout).performClick();
        assertTrue(PlatformLoginTest.shown(game, "logout: 20 "));
        assertNull(AccountManager.newInstance(game).getUserInfo());
        assertEquals(0, floatViews(game));
        // An empty JUMP_TO_ACTIVITY in the velvonex_file preferences goes with the login click
        // below opening AccountIndexActivity.
        assertEquals("", FileUtil.getStringFromSharedPreferences(game, AccountAction.JUMP_TO_ACTIVITY, "velvonex_file"));

        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity index = SdkTestSupport.openNext(game);
        assertEquals(AccountIndexActivity.class, index.getClass());
        // This guest is a new account, so the Google id is checked against this name and not the
        // one that logged out.
        String guest = guestLogin(game, index);
        Activity bind = noteBind(game);
        bind.findViewById(R.id.velvonex_bind_google).performClick();
        PlatformLoginTest.feed(bind, Activity.RESULT_OK, PlatformLoginTest.googleResult("g-32"));
        PlatformLoginTest.done(game, bind);
        assertEquals("g-32", server.account(guest).googleId);
        assertEquals(Constants.UserType.GOOGLE, AccountManager.newInstance(game).getUserType());
    }

    /** Fast (guest) login on the index screen, until the game has shown the float window; the guest's name. */
    static String guestLogin(final GYSplashActivity game, Activity index) throws Exception {
        // fastlogin_img is the guest login button on the index screen.
        index.findViewById(R.id.fastlogin_img).performClick();
        PlatformLoginTest.done(game, index);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The float counts as shown when exactly one window carries FLAG_NOT_TOUCH_MODAL.
                // Counts of 0 and 2 both keep waiting.
                return floatViews(game) == 1;
            }
        });
        return AccountManager.newInstance(game).getUserInfo().getUserName();
    }

    /** Logout, then the note's bind button: the bind screen. */
    private static Activity noteBind(GYSplashActivity game) throws Exception {
        game.findViewById(com.pelvero.R.id.example_logout).performClick();
        // update_account here is the note dialog's bind button, not the button of the same id on
        // UpdateAccountActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_account).performClick();
        return SdkTestSupport.openNext(game);
    }
}
