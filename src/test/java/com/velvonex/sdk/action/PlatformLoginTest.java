/*
 * Checks that results from the Facebook and Google sign-in screens become SDK logins, how
 * onActivityResult turns account results into stored events and callback codes, and what
 * onLoginRsp does. The class also holds static helpers that the other test classes reuse.
 * openIndex confirms the protocol and opens the account index screen. feed hands a made-up sign-in
 * result to the screen that started the sign-in, and done waits for a screen to finish before
 * returning its result to the game. facebookResult and googleResult build the intents those
 * libraries' screens would return. shown, owner and floatViews read the result text, the server
 * account and the window state for assertions.
 */
package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.db.EventBean;
import com.velvonex.sdk.db.EventDao;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Facebook and Google sign-in results continue as platform logins; the account result mapping; onLoginRsp. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {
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
    public void facebookSignInContinuesAsPlatformLogin() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        Activity index = openIndex(game);
        index.findViewById(R.id.facebook_img).performClick();
        // A cancelled Facebook result with no data only shows a toast. The index stays open, so
        // the same screen can take the second click below.
        feed(index, Activity.RESULT_CANCELED, null);
        assertEquals("facebook login cancel", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());

        index.findViewById(R.id.facebook_img).performClick();
        // Java evaluates facebookResult before feed runs, so it peeks at the started intent for
        // its request before feed consumes that intent. Reversing the two would leave
        // facebookResult nothing to read.
        feed(index, Activity.RESULT_OK, facebookResult(index, "fb-1"));
        done(game, index);
        assertTrue(shown(game, "login: 0 "));
        assertEquals("fb-1", owner(server, game).facebookId);
        assertEquals(Constants.UserType.FACEBOOK, AccountManager.newInstance(game).getUserType());
    }

    @Test
    public void googleSignInContinuesAsPlatformLogin() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        Activity index = openIndex(game);
        index.findViewById(R.id.google_img).performClick();
        // A RESULT_OK whose intent carries only a cancelled status still counts as failed, and it
        // is shown as the "google login fail" toast.
        feed(index, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        assertEquals("google login fail", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());

        index.findViewById(R.id.google_img).performClick();
        feed(index, Activity.RESULT_OK, googleResult("g-2"));
        done(game, index);
        assertTrue(shown(game, "login: 0 "));
        assertEquals("g-2", owner(server, game).googleId);
        assertEquals(Constants.UserType.GOOGLE, owner(server, game).type);
    }

    /** A result posts the event of its user type and origin (2 stored user, 3 switch); no status is 1; only RESULT_OK counts. */
    @Test
    public void accountResultsMapToEventsByTypeAndOrigin() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        final List<Integer> codes = new ArrayList<>();
        // A single callback collects every status code the following results deliver, in order.
        VelvonexSDK.newInstance().login(new ApiCallBack<LoginResult>() {
            @Override
            public void onFinished(int statusCode, LoginResult data) {
                codes.add(statusCode);
            }
        });
        // Each pair is a login_from value (2 or 3) followed by a user type (0 to 3). The eight
        // pairs each deliver status 0.
        for (int[] origin : new int[][]{{2, 0}, {2, 1}, {2, 2}, {2, 3}, {3, 0}, {3, 1}, {3, 2}, {3, 3}}) {
            UserInfo user = new UserInfo();
            user.setUserType(origin[1]);
            VelvonexSDK.newInstance().onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("status_code", 0)
                    .putExtra("user_info", new LoginResult(user, "")).putExtra("login_from", new LoginFrom(origin[0])));
        }
        // After the loop, one result with no status_code is sent, and then one with
        // RESULT_CANCELED. Nine codes reach the callback, so the cancelled result adds none.
        VelvonexSDK.newInstance().onActivityResult(1000, Activity.RESULT_OK, new Intent());
        VelvonexSDK.newInstance().onActivityResult(1000, Activity.RESULT_CANCELED, new Intent().putExtra("status_code", 0));

        List<String> names = new ArrayList<>();
        // prepareSendData for the ACCOUNT type returns the stored rows, whose order is compared
        // with the expected names.
        for (EventBean row : EventDao.getInstance(game).prepareSendData(Constants.EventType.ACCOUNT)) {
            names.add(row.getName());
        }
        assertEquals(Arrays.asList("old_login_member", "old_login_guest", "old_login_facebook", "old_login_google",
                "change_email", "change_facebook", "change_google", "member_login_fail"), names);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 1), codes);
    }

    /** The example calls onLoginRsp after login 0: user stored, login reported, float shown; a flagged user gets the notice. */
    @Test
    public void loginRspStoresUserAndShowsRefundNoticeWhenFlagged() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        assertEquals(0, floatViews(game));
        Activity index = openIndex(game);
        index.findViewById(R.id.facebook_img).performClick();
        feed(index, Activity.RESULT_OK, facebookResult(index, "fb-10"));
        done(game, index);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the login statistic has reached the server, and the
                // float is up. This is the state onLoginRsp is then called on top of.
                return server.statistics().toString().contains("\"event\":\"login\"") && floatViews(game) == 1;
            }
        });
        assertEquals("fb-10", AccountManager.newInstance(game).getUser().getUid());
        // The current dialog is kept, so that the wait below can tell when a new dialog has
        // appeared.
        final Dialog before = ShadowDialog.getLatestDialog();

        server.setMaliciousRefund("fb-10", true);
        User user = new User();
        user.setUid("fb-10");
        // The session id is the stored temp token, the value owner also uses to find the server
        // account.
        user.setSessionId(AccountManager.newInstance(game).getUserInfo().getTempToken());
        VelvonexSDK.newInstance().onLoginRsp(user);
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != before;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Tapping confirm on the notice closes it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static Activity openIndex(GYSplashActivity game) throws Exception {
        // Called before the click, and callers then treat the next started screen as the index.
        AccountManager.newInstance(game).confirmProtocol();
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        return SdkTestSupport.openNext(game);
    }

    /** Hands the sign-in screen's answer to the screen that started it, as Android does. */
    static void feed(Activity screen, int resultCode, Intent data) {
        // getNextStartedActivityForResult consumes the intent, so each feed has to follow exactly
        // one click that started a sign-in.
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(signIn.intent, resultCode, data);
        // Runs the posted main-thread work, so toasts and finish calls are visible to the
        // assertions that follow.
        SdkTestSupport.idle();
    }

    /** Waits for the screen to finish and hands its result to the game. */
    static void done(Activity game, final Activity screen) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        SdkTestSupport.returnResult(game, screen);
    }

    static boolean shown(Activity game, String text) {
        // contains is used rather than equals because the result view holds every line shown so
        // far.
        return ((TextView) game.findViewById(com.pelvero.R.id.example_result)).getText().toString().contains(text);
    }

    /** The server's account of the stored user's session. */
    static StandInServer.Account owner(StandInServer server, Activity game) {
        // The stored user's temp token is the session id the server knows this account by.
        return server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken());
    }

    /** The float window's views: the only windows that let touches outside them through. */
    static int floatViews(Activity game) {
        int n = 0;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews()) {
            // A window adds 1 when its flags include FLAG_NOT_TOUCH_MODAL and 0 otherwise. For
            // example, the game's own window without the flag adds nothing, while one float window
            // gives a total of 1.
            n += (((WindowManager.LayoutParams) view.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0 ? 1 : 0;
        }
        return n;
    }

    /** What Facebook's login screen returns: a token for the request it was started with. */
    static Intent facebookResult(Activity screen, String userId) throws Exception {
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        // The result has to answer the same request object the login screen was started with, so
        // that request is read back from the started intent's bundle.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection on LoginClient$Result,
        // with the request's runtime class as the parameter type.
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    /** What Google's sign-in screen returns: the account (from the library's own JSON form). */
    static Intent googleResult(String id) throws Exception {
        // The account is parsed from a JSON string by the library method zaa. expirationTime is
        // given in seconds and set one hour after the current time.
        return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"email\":\""
                + id + "@gmail.example\",\"displayName\":\"G\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"email\",\"profile\"]}"));
    }
}
