/*
 * Follows a new player from the example game's login button through the consent screen, a guest
 * fast login and its result, and then a second login of the stored guest. Nothing is confirmed in
 * setUp, so the consent screen with its two checkboxes comes first, unlike in EmailAccountTest.
 * Each screen is checked by class, waited on until it finishes, and its result is handed back to
 * the game; the server's records then show a guest account and the uploaded event tags. The second
 * login takes the auto-login path and ends with the update-account prompt that the first login
 * does not show.
 */
package com.velvonex.sdk.ui.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.bean.User;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.ui.widget.AutoLoginDialog;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A new player logs in from the example game as a guest. */
@RunWith(RobolectricTestRunner.class)
public class NewPlayerLoginTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Only a fresh SDK and server; the protocol stays unconfirmed, so the consent screen opens
        // first.
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void guestFastLoginThenAutoLoginNoticeThenUpdatePrompt() throws Exception {
        final GYSplashActivity game = SdkTestSupport.startGame();
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity protocol = SdkTestSupport.openNext(game);
        assertEquals(IndexProtocolActivity.class, protocol.getClass());

        // confirm does nothing until both boxes are ticked
        ((CheckBox) protocol.findViewById(R.id.left_protocol_checkbox)).setChecked(true);
        // One ticked box is not enough, so confirm still takes no clicks.
        assertFalse(protocol.findViewById(R.id.confirm).isClickable());
        ((CheckBox) protocol.findViewById(R.id.right_protocol_checkbox)).setChecked(true);
        protocol.findViewById(R.id.confirm).performClick();

        final Activity index = SdkTestSupport.openNext(game);
        assertEquals(AccountIndexActivity.class, index.getClass());
        // The fast-login picture starts a guest login with no form to fill.
        index.findViewById(R.id.fastlogin_img).performClick();
        // The index screen finishes only once the server has answered.
        SdkTestSupport.waitFor(() -> index.isFinishing());
        SdkTestSupport.returnResult(game, index);

        // the game got 0 and called onLoginRsp with the guest the server made and its session
        TextView shown = game.findViewById(com.pelvero.R.id.example_result);
        // The game's result text must include status 0 for the login.
        assertTrue(shown.getText().toString(), shown.getText().toString().contains("login: 0"));
        User user = AccountManager.newInstance(game).getUser();
        // The guest is looked up on the server by the uid the SDK stored, not by an email.
        StandInServer.Account guest = server.account(user.getUid());
        assertEquals(Constants.UserType.GUEST, guest.type);
        // The SDK's session must belong to that same guest on the server.
        assertEquals(guest.userId, server.accountOfSession(user.getSessionId()).userId);
        // Tags for the terms screen, its agree button and the guest choice and login.
        EmailAccountTest.waitForEvents(server, "LOGIN_TERMS", "LOGIN_AGREE_ENTER", "new_select_guest", "new_login_guest");

        // the auto-login notice shows the guest and closes itself; no update prompt on the first login
        final Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice instanceof AutoLoginDialog);
        // The notice shows the guest's uid as its account text.
        assertEquals(user.getUid(), ((TextView) notice.findViewById(R.id.account_text)).getText().toString());
        SdkTestSupport.waitFor(() -> !notice.isShowing());
        // (what is left is init's permission request)
        assertEquals(null, shadowOf(game).peekNextStartedActivity().getComponent());

        // the next login of the stored guest: auto-login, notice, then the update-account prompt
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        // This time the stored guest logs in through AccountAutoLoginActivity with no index
        // screen.
        final Activity auto = SdkTestSupport.openNext(game);
        assertEquals(AccountAutoLoginActivity.class, auto.getClass());
        SdkTestSupport.waitFor(() -> auto.isFinishing());
        SdkTestSupport.returnResult(game, auto);
        // The second login uploads a tag for a returning guest.
        EmailAccountTest.waitForEvents(server, "old_login_guest");
        final Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof AutoLoginDialog);
        SdkTestSupport.waitFor(() -> !second.isShowing());
        assertEquals(UpdateAccountActivity.class, SdkTestSupport.openNext(game).getClass());
    }
}
