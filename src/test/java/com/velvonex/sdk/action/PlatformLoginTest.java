package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Facebook and Google login from the index screen: the service's sign-in result continues as a platform login. */
@RunWith(RobolectricTestRunner.class)
public class PlatformLoginTest {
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
    public void facebookSignInContinuesAsPlatformLogin() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        Activity index = openIndex(game);

        index.findViewById(com.velvonex.sdk.fanti.R.id.facebook_img).performClick();
        feed(index, Activity.RESULT_CANCELED, null);
        assertEquals("facebook login cancel", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());

        index.findViewById(com.velvonex.sdk.fanti.R.id.facebook_img).performClick();
        feed(index, Activity.RESULT_OK, facebookResult(index, "fb-1001"));
        waitFor(index);
        SdkTestSupport.returnResult(game, index);

        assertTrue(resultText(game).contains("login: 0 "));
        StandInServer.Account account = server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken());
        assertEquals(2, account.type);
        assertEquals("fb-1001", account.facebookId);
        assertEquals(2, AccountManager.newInstance(game).getUserType());
    }

    @Test
    public void googleSignInContinuesAsPlatformLogin() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        Activity index = openIndex(game);

        index.findViewById(com.velvonex.sdk.fanti.R.id.google_img).performClick();
        feed(index, Activity.RESULT_OK, googleError());
        assertEquals("google login fail", ShadowToast.getTextOfLatestToast());
        assertFalse(index.isFinishing());

        index.findViewById(com.velvonex.sdk.fanti.R.id.google_img).performClick();
        feed(index, Activity.RESULT_OK, googleResult("g-2002"));
        waitFor(index);
        SdkTestSupport.returnResult(game, index);

        assertTrue(resultText(game).contains("login: 0 "));
        StandInServer.Account account = server.accountOfSession(AccountManager.newInstance(game).getUserInfo().getTempToken());
        assertEquals(3, account.type);
        assertEquals("g-2002", account.googleId);
        assertEquals("g-2002@gmail.example", account.userName);
    }

    /** Reads the example's text to check the code it showed. */
    static String resultText(GYSplashActivity game) {
        return ((TextView) game.findViewById(R.id.example_result)).getText().toString();
    }

    static Activity openIndex(GYSplashActivity game) throws Exception {
        AccountManager.newInstance(game).confirmProtocol();
        game.findViewById(R.id.example_login).performClick();
        return SdkTestSupport.openNext(game);
    }

    /** Hands the sign-in screen's answer to the screen that started it, as Android does. */
    static void feed(Activity screen, int resultCode, Intent data) {
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(signIn.intent, resultCode, data);
        SdkTestSupport.idle();
    }

    static void waitFor(final Activity screen) throws Exception {
        SdkTestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isFinishing();
            }
        });
    }

    /** The result Facebook's login screen returns: a token for the request it was started with. */
    static Intent facebookResult(Activity screen, String userId) throws Exception {
        Intent started = shadowOf(screen).peekNextStartedActivityForResult().intent;
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        AccessToken token = new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null);
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, token));
    }

    /** The result Google's sign-in screen returns for an account (the library's own JSON form of it). */
    static Intent googleResult(String id) throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"" + id + "\",\"email\":\"" + id
                + "@gmail.example\",\"displayName\":\"G " + id + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"" + id + "\",\"grantedScopes\":[\"email\",\"profile\"]}");
        return new Intent().putExtra("googleSignInAccount", account);
    }

    static Intent googleError() {
        return new Intent().putExtra("googleSignInStatus", new Status(12501));
    }
}
