package com.velvonex.sdk.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.action.AccountAction;
import com.velvonex.sdk.bean.LoginFrom;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.stubserver.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: email register and login, wrong password, forgot and modify password, contact and protocol pages. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    private static final String EMAIL = "player@example.com";
    private StandInServer server;
    private GYSplashActivity game;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        game = SdkTestSupport.startGame();
        AccountManager.newInstance(game).confirmProtocol();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        register("secret1");
        waitForEvents("member_register_pv", "member_register_get", "member_register_submit", "member_register_success",
                "member_login_success", "new_login_member");
        assertEquals(0, server.account(EMAIL).type);
        assertEquals(0, AccountManager.newInstance(game).getUserType());

        AccountAction.getInstance().switchAccount(game);
        Activity screen = accountScreen();
        View login = tab(screen, 0);
        set(login, R.id.edit_email, EMAIL);
        set(login, R.id.edit_password, "wrong12");
        login.findViewById(R.id.login).performClick();
        SdkTestSupport.waitFor(() -> "wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        set(login, R.id.edit_password, "secret1");
        login.findViewById(R.id.login).performClick();
        finishAndReturn(screen);
        waitForEvents("member_login_pv");
        assertEquals(server.account(EMAIL).userId,
                server.accountOfSession(AccountManager.newInstance(game).getUser().getSessionId()).userId);
    }

    @Test
    public void forgotPasswordThenLogInWithTheNewOne() throws Exception {
        register("secret1");
        AccountAction.getInstance().switchAccount(game);
        View login = tab(accountScreen(), 0);
        set(login, R.id.edit_email, EMAIL);
        login.findViewById(R.id.forget_password).performClick();
        final Activity forgot = SdkTestSupport.openNext(game);
        assertEquals(ForgetPasswordActivity.class, forgot.getClass());
        assertEquals(EMAIL, text(forgot, R.id.edit_email));
        forgot.findViewById(R.id.get_verification_code).performClick();
        SdkTestSupport.waitFor(() -> server.lastCode(EMAIL) != null && !forgot.findViewById(R.id.get_verification_code).isClickable());
        set(forgot.getWindow().getDecorView(), R.id.edit_code, server.lastCode(EMAIL));
        set(forgot.getWindow().getDecorView(), R.id.edit_password, "newpass2");
        forgot.findViewById(R.id.commit).performClick();
        finishAndReturn(forgot);
        waitForEvents("member_login_forgot", "forgot_pv", "forgot_success");
        assertEquals(StringUtil.generatePassword("newpass2"), server.account(EMAIL).password);
    }

    @Test
    public void modifyPasswordThenLogIn() throws Exception {
        register("secret1");
        AccountAction.getInstance().switchAccount(game);
        View login = tab(accountScreen(), 0);
        set(login, R.id.edit_email, EMAIL);
        set(login, R.id.edit_password, "secret1");
        login.findViewById(R.id.modify_password).performClick();
        Activity modify = SdkTestSupport.openNext(game);
        assertEquals(ModifyPasswordActivity.class, modify.getClass());
        set(modify.getWindow().getDecorView(), R.id.velvonex_new_password, "newpass2");
        modify.findViewById(R.id.commit).performClick();
        finishAndReturn(modify);
        waitForEvents("member_login_change", "change_pv", "change_success");
        assertEquals(StringUtil.generatePassword("newpass2"), server.account(EMAIL).password);
    }

    @Test
    public void contactUsAndProtocolPagesAndTheirWayBack() throws Exception {
        Activity screen = accountScreen();
        tab(screen, 0).findViewById(R.id.contact_us).performClick();
        Activity contact = SdkTestSupport.openNext(game);
        assertEquals(ContactUsActivity.class, contact.getClass());
        contact.findViewById(R.id.back).performClick();
        screen = SdkTestSupport.openNext(game);
        assertEquals(1, ((AccountLoginAndRegistActivity) screen).getLoginFrom().getType());

        tab(screen, 0).findViewById(R.id.forget_password).performClick();
        Activity forgot = SdkTestSupport.openNext(game);
        forgot.findViewById(R.id.contact_us).performClick();
        contact = SdkTestSupport.openNext(game);
        contact.onBackPressed();
        forgot = SdkTestSupport.openNext(game);
        assertEquals(ForgetPasswordActivity.class, forgot.getClass());
        forgot.findViewById(R.id.back).performClick();
        screen = SdkTestSupport.openNext(game);
        assertEquals(AccountLoginAndRegistActivity.class, screen.getClass());

        tab(screen, 0).findViewById(R.id.modify_password).performClick();
        SdkTestSupport.openNext(game).findViewById(R.id.back).performClick();
        screen = SdkTestSupport.openNext(game);
        assertEquals(AccountLoginAndRegistActivity.class, screen.getClass());

        // the protocol page opens over the register tab, ticks its box and closes on back
        screen.findViewById(R.id.velvonex_regist_tab).performClick();
        View regist = tab(screen, 1);
        ((CheckBox) regist.findViewById(R.id.protocol_checkbox)).setChecked(false);
        assertFalse(regist.findViewById(R.id.regist).isClickable());
        regist.findViewById(R.id.protocol_text).performClick();
        assertTrue(regist.findViewById(R.id.regist).isClickable());
        Activity protocol = SdkTestSupport.openNext(screen);
        assertEquals(ProtocolActivity.class, protocol.getClass());
        protocol.findViewById(R.id.back).performClick();
        assertTrue(protocol.isFinishing());

        // back from the account screen returns to the index screen that opened it first
        screen.findViewById(R.id.back).performClick();
        assertEquals(AccountIndexActivity.class, SdkTestSupport.openNext(game).getClass());
    }

    @Test
    public void eachInputCheckShowsItsMessage() throws Exception {
        Activity screen = accountScreen();
        View login = tab(screen, 0);
        expect(login, R.id.login, R.string.velvonex_email_null_limit);
        set(login, R.id.edit_email, "player@");
        expect(login, R.id.login, R.string.velvonex_email_illegal_limit);
        set(login, R.id.edit_email, EMAIL);
        expect(login, R.id.login, R.string.velvonex_password_null_limit);

        View regist = tab(screen, 1);
        expect(regist, R.id.get_verification_code, R.string.velvonex_email_null_limit);
        set(regist, R.id.edit_email, "player.example.com");
        expect(regist, R.id.get_verification_code, R.string.velvonex_email_illegal_limit);
        expect(regist, R.id.regist, R.string.velvonex_email_illegal_limit);
        set(regist, R.id.edit_email, EMAIL);
        expect(regist, R.id.regist, R.string.velvonex_verification_code_null_limit);
        set(regist, R.id.edit_code, "12a4");
        expect(regist, R.id.regist, R.string.velvonex_verification_code_error);
        set(regist, R.id.edit_code, "123456");
        expect(regist, R.id.regist, R.string.velvonex_password_null_limit);
        set(regist, R.id.edit_password, "12345");
        expect(regist, R.id.regist, R.string.velvonex_password_length_limit);

        login.findViewById(R.id.forget_password).performClick();
        View forgot = SdkTestSupport.openNext(game).getWindow().getDecorView();
        assertEquals(EMAIL, ((TextView) forgot.findViewById(R.id.edit_email)).getText().toString());
        set(forgot, R.id.edit_email, "");
        expect(forgot, R.id.commit, R.string.velvonex_email_null_limit);
        set(forgot, R.id.edit_email, "player@example");
        expect(forgot, R.id.get_verification_code, R.string.velvonex_email_illegal_limit);
        set(forgot, R.id.edit_email, EMAIL);
        expect(forgot, R.id.commit, R.string.velvonex_verification_code_null_limit);
        set(forgot, R.id.edit_code, "12");
        expect(forgot, R.id.commit, R.string.velvonex_verification_code_error);
        set(forgot, R.id.edit_code, "1234");
        expect(forgot, R.id.commit, R.string.velvonex_password_null_limit);
        set(forgot, R.id.edit_password, "abc");
        expect(forgot, R.id.commit, R.string.velvonex_password_length_limit);

        forgot.findViewById(R.id.back).performClick();
        tab(SdkTestSupport.openNext(game), 0).findViewById(R.id.modify_password).performClick();
        View modify = SdkTestSupport.openNext(game).getWindow().getDecorView();
        set(modify, R.id.edit_email, "");
        expect(modify, R.id.commit, R.string.velvonex_email_null_limit);
        set(modify, R.id.edit_email, EMAIL);
        expect(modify, R.id.commit, R.string.velvonex_password_null_limit);
        set(modify, R.id.velvonex_old_password, "secret1");
        set(modify, R.id.velvonex_new_password, "abcdefghijklmnopqrstu");
        expect(modify, R.id.commit, R.string.velvonex_password_length_limit);
        assertEquals(null, server.account(EMAIL));
    }

    /** A click whose input check fails shows the message and sends nothing. */
    private void expect(View parent, int button, int message) {
        ShadowToast.reset();
        parent.findViewById(button).performClick();
        assertEquals(game.getString(message), ShadowToast.getTextOfLatestToast());
        assertEquals(null, server.lastCode(EMAIL));
    }

    /** Email account screen from the index screen, reached by the game's login button. */
    private Activity accountScreen() throws Exception {
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity index = SdkTestSupport.openNext(game);
        index.findViewById(R.id.account_login).performClick();
        Activity screen = SdkTestSupport.openNext(game);
        assertEquals(AccountLoginAndRegistActivity.class, screen.getClass());
        return screen;
    }

    /** Registers EMAIL on the register tab (code, register, login) and hands the result to the game. */
    private void register(String password) throws Exception {
        Activity screen = accountScreen();
        screen.findViewById(R.id.velvonex_regist_tab).performClick();
        final View regist = tab(screen, 1);
        assertEquals(View.VISIBLE, regist.getVisibility());
        set(regist, R.id.edit_email, EMAIL);
        regist.findViewById(R.id.get_verification_code).performClick();
        SdkTestSupport.waitFor(() -> server.lastCode(EMAIL) != null && !regist.findViewById(R.id.get_verification_code).isClickable());
        set(regist, R.id.edit_code, server.lastCode(EMAIL));
        set(regist, R.id.edit_password, password);
        regist.findViewById(R.id.regist).performClick();
        finishAndReturn(screen);
    }

    /** Waits for the screen's result, checks the account result intent and hands it to the game. */
    private void finishAndReturn(final Activity screen) throws Exception {
        SdkTestSupport.waitFor(() -> screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(0, result.getIntExtra("status_code", -1));
        assertEquals(1, ((LoginFrom) result.getSerializableExtra("login_from")).getType());
        LoginResult loginResult = (LoginResult) result.getSerializableExtra("user_info");
        assertEquals(EMAIL, loginResult.getUserInfo().getEmail());
        assertEquals(EMAIL, loginResult.getUserInfo().getUserName());
        assertTrue(result.getBooleanExtra("show_auto_login_dialog", false));
        SdkTestSupport.returnResult(game, screen);
        TextView shown = game.findViewById(com.pelvero.R.id.example_result);
        assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("login: 0 \n"));
        assertNotNull(AccountManager.newInstance(game).getUser());
    }

    /** The account events the SDK uploaded (AccountAction posts 42 after each result) include these. */
    static void waitForEvents(final StandInServer server, final String... tags) throws Exception {
        SdkTestSupport.waitFor(() -> {
            List<String> sent = new ArrayList<>();
            for (JsonObject record : server.statistics()) {
                for (JsonElement click : record.getAsJsonArray("clicks")) {
                    sent.add(click.getAsJsonObject().get("event_tag").getAsString());
                }
            }
            return sent.containsAll(Arrays.asList(tags));
        });
    }

    private void waitForEvents(String... tags) throws Exception {
        waitForEvents(server, tags);
    }

    private static View tab(Activity screen, int index) {
        return ((ViewGroup) screen.findViewById(R.id.velvonex_content)).getChildAt(index);
    }

    private static void set(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
