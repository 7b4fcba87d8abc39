package com.velvonex.sdk.ui.account;

import static org.junit.Assert.*;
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
import com.velvonex.sdk.common.UserInfo;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.callback.LoginResult;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.Constants;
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

/** Email register and login, wrong password, forgot and modify password, contact and protocol pages. */
@RunWith(RobolectricTestRunner.class)
public class EmailAccountTest {
    /**
     * Typed into every email field, and used as the key for server.account and server.lastCode.
     */
    private static final String EMAIL = "player@example.com";
    /**
     * A new server per test, from freshSdkAndServer, stopped again in tearDown.
     */
    private StandInServer server;
    private GYSplashActivity game;

    /**
     * Without this confirmation the login button opens IndexProtocolActivity first, as
     * NewPlayerLoginTest shows.
     */
    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        game = SdkTestSupport.startGame();
        AccountManager.newInstance(game).confirmProtocol();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void registerThenLogIn() throws Exception {
        // Registering already ends in a login, which is why the tags below include login events
        // before this test clicks login itself.
        View login = registerThenLoginTab();
        // The tags may arrive in any order and across any number of records.
        waitForEvents(server, "member_register_pv", "member_register_get", "member_register_submit",
                "member_register_success", "member_login_success", "new_login_member", "member_login_pv");
        // The registered email account is stored as an official account, not a guest.
        assertEquals(Constants.UserType.OFFICIAL, server.account(EMAIL).type);
        set(login, R.id.edit_password, "wrong12");
        // With the wrong password the screen stays open and only shows a toast.
        click(login, R.id.login);
        waitForToast("wrong email or password");
        set(login, R.id.edit_password, "secret1");
        click(login, R.id.login);
        // Now the right password closes the screen with status 0.
        finishAndReturn((Activity) login.getContext());
        // The session the SDK keeps after login must belong to the account the server registered
        // for EMAIL.
        assertEquals(server.account(EMAIL).userId,
                server.accountOfSession(AccountManager.newInstance(game).getUser().getSessionId()).userId);
    }

    @Test
    public void forgotPasswordThenLogInWithTheNewOne() throws Exception {
        click(registerThenLoginTab(), R.id.forget_password);
        // The forgot screen is opened from the login tab, so its email field already holds EMAIL.
        final Activity forgot = open(ForgetPasswordActivity.class);
        View form = forgot.getWindow().getDecorView();
        assertEquals(EMAIL, ((TextView) form.findViewById(R.id.edit_email)).getText().toString());
        click(form, R.id.get_verification_code);
        // Both conditions: the server has made a code for EMAIL and the button stopped taking
        // clicks after the request.
        SdkTestSupport.waitFor(() -> server.lastCode(EMAIL) != null && !forgot.findViewById(R.id.get_verification_code).isClickable());
        set(form, R.id.edit_password, "newpass2");
        set(form, R.id.edit_code, "1234");
        click(form, R.id.commit);
        // A made-up code is refused with a toast, and the form stays open for another try.
        waitForToast("wrong verification code");
        set(form, R.id.edit_code, server.lastCode(EMAIL));
        click(form, R.id.commit);
        finishAndReturn(forgot);
        waitForEvents(server, "member_login_forgot", "forgot_pv", "forgot_success");
        // The server keeps the password in the form generatePassword gives, so the new one is
        // compared in that form.
        assertEquals(StringUtil.generatePassword("newpass2"), server.account(EMAIL).password);
    }

    @Test
    public void modifyPasswordThenLogIn() throws Exception {
        click(registerThenLoginTab(), R.id.modify_password);
        Activity modify = open(ModifyPasswordActivity.class);
        View form = modify.getWindow().getDecorView();
        // The old-password field starts with the password of the login done in
        // registerThenLoginTab.
        assertEquals("secret1", ((TextView) form.findViewById(R.id.velvonex_old_password)).getText().toString());
        set(form, R.id.velvonex_old_password, "wrong12");
        set(form, R.id.velvonex_new_password, "newpass2");
        click(form, R.id.commit);
        // A wrong old password gives the same toast as a failed login.
        waitForToast("wrong email or password");
        set(form, R.id.velvonex_old_password, "secret1");
        click(form, R.id.commit);
        finishAndReturn(modify);
        waitForEvents(server, "member_login_change", "change_pv", "change_success");
        assertEquals(StringUtil.generatePassword("newpass2"), server.account(EMAIL).password);
    }

    @Test
    public void contactUsAndProtocolPagesAndTheirWayBack() throws Exception {
        // Tab 0 is the login tab; its contact link opens ContactUsActivity.
        click(tab(accountScreen(), 0), R.id.contact_us);
        // Back from the contact page starts the account screen again, rather than only closing.
        click(open(ContactUsActivity.class).getWindow().getDecorView(), R.id.back);
        Activity screen = open(AccountLoginAndRegistActivity.class);
        // Type 1 is the same login source finishAndReturn expects from an email login.
        assertEquals(1, ((AccountLoginAndRegistActivity) screen).getLoginFrom().getType());

        click(tab(screen, 0), R.id.forget_password);
        click(open(ForgetPasswordActivity.class).getWindow().getDecorView(), R.id.contact_us);
        // The system back key on the contact page leads back to the forgot screen, the same as its
        // back button does elsewhere.
        open(ContactUsActivity.class).onBackPressed();
        click(open(ForgetPasswordActivity.class).getWindow().getDecorView(), R.id.back);
        click(tab(open(AccountLoginAndRegistActivity.class), 0), R.id.modify_password);
        click(open(ModifyPasswordActivity.class).getWindow().getDecorView(), R.id.back);
        screen = open(AccountLoginAndRegistActivity.class);

        // the protocol page opens over the register tab, ticks its box and closes on back
        screen.findViewById(R.id.velvonex_regist_tab).performClick();
        // Tab 1 is the register tab once its tab button has been clicked.
        View regist = tab(screen, 1);
        ((CheckBox) regist.findViewById(R.id.protocol_checkbox)).setChecked(false);
        // With the protocol box unticked, the register button takes no clicks.
        assertFalse(regist.findViewById(R.id.regist).isClickable());
        click(regist, R.id.protocol_text);
        // Tapping the protocol text ticks the box again and starts the protocol page.
        assertTrue(regist.findViewById(R.id.regist).isClickable());
        // The protocol page is started by the account screen, so it is read from that screen and
        // not from the game.
        Activity protocol = SdkTestSupport.openNext(screen);
        assertEquals(ProtocolActivity.class, protocol.getClass());
        protocol.findViewById(R.id.back).performClick();
        assertTrue(protocol.isFinishing());

        // back from the account screen returns to the index screen that opened it first
        screen.findViewById(R.id.back).performClick();
        // Passes only if the next screen started is the index screen.
        open(AccountIndexActivity.class);
    }

    /**
     * The checks run in a fixed order (empty email, bad email, code, empty password, password
     * length), so each case fills just enough to reach the next message.
     */
    @Test
    public void eachInputCheckShowsItsMessage() throws Exception {
        Activity screen = accountScreen();
        View login = tab(screen, 0);
        expect(login, R.id.login, R.string.velvonex_email_null_limit);
        set(login, R.id.edit_email, "player@");
        // "player@" has no domain part, so it fails the format check; later "player.example.com"
        // (no at sign) and "player@example" (no dot after it) fail the same way.
        expect(login, R.id.login, R.string.velvonex_email_illegal_limit);
        set(login, R.id.edit_email, EMAIL);
        expect(login, R.id.login, R.string.velvonex_password_null_limit);

        View regist = tab(screen, 1);
        expect(regist, R.id.get_verification_code, R.string.velvonex_email_null_limit);
        set(regist, R.id.edit_email, "player.example.com");
        expect(regist, R.id.regist, R.string.velvonex_email_illegal_limit);
        set(regist, R.id.edit_email, EMAIL);
        expect(regist, R.id.regist, R.string.velvonex_verification_code_null_limit);
        set(regist, R.id.edit_code, "12a4");
        // "12a4" holds a letter; on the forgot screen "12" is too short, while "123456" and "1234"
        // pass the code check.
        expect(regist, R.id.regist, R.string.velvonex_verification_code_error);
        set(regist, R.id.edit_code, "123456");
        expect(regist, R.id.regist, R.string.velvonex_password_null_limit);
        set(regist, R.id.edit_password, "12345");
        // A 5-character password is too short, as is "abc" below, and the 21 letters on the modify
        // screen are too long; "secret1" and "newpass2" pass elsewhere.
        expect(regist, R.id.regist, R.string.velvonex_password_length_limit);

        click(login, R.id.forget_password);
        View forgot = open(ForgetPasswordActivity.class).getWindow().getDecorView();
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

        // Back from the forgot screen starts the account screen again.
        click(forgot, R.id.back);
        click(tab(open(AccountLoginAndRegistActivity.class), 0), R.id.modify_password);
        View modify = open(ModifyPasswordActivity.class).getWindow().getDecorView();
        set(modify, R.id.edit_email, "");
        expect(modify, R.id.commit, R.string.velvonex_email_null_limit);
        set(modify, R.id.edit_email, EMAIL);
        expect(modify, R.id.commit, R.string.velvonex_password_null_limit);
        set(modify, R.id.velvonex_old_password, "secret1");
        set(modify, R.id.velvonex_new_password, "abcdefghijklmnopqrstu");
        expect(modify, R.id.commit, R.string.velvonex_password_length_limit);
    }

    /** A click whose input check fails shows the message and asks the server nothing. */
    private void expect(View parent, int button, int message) {
        // Clears the last toast so a message left from an earlier check cannot match.
        ShadowToast.reset();
        click(parent, button);
        assertEquals(game.getString(message), ShadowToast.getTextOfLatestToast());
        // No code for EMAIL reached the server, which would only happen if the click's request got
        // through.
        assertEquals(null, server.lastCode(EMAIL));
    }

    /** The email account screen, from the index screen that the game's login button opens. */
    private Activity accountScreen() throws Exception {
        // The game's own login button, with the protocol already confirmed, opens the index
        // screen.
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        click(open(AccountIndexActivity.class).getWindow().getDecorView(), R.id.account_login);
        return open(AccountLoginAndRegistActivity.class);
    }

    /** Registers EMAIL (code, register, login) for the game, switches account, types it on the login tab. */
    private View registerThenLoginTab() throws Exception {
        Activity screen = accountScreen();
        screen.findViewById(R.id.velvonex_regist_tab).performClick();
        final View regist = tab(screen, 1);
        set(regist, R.id.edit_email, EMAIL);
        // Asks the server to mail a code for EMAIL.
        click(regist, R.id.get_verification_code);
        SdkTestSupport.waitFor(() -> server.lastCode(EMAIL) != null && !regist.findViewById(R.id.get_verification_code).isClickable());
        set(regist, R.id.edit_code, server.lastCode(EMAIL));
        set(regist, R.id.edit_password, "secret1");
        click(regist, R.id.regist);
        // Registration closes the account screen with a login result that the game receives.
        finishAndReturn(screen);

        // Switching account lets accountScreen open the index screen again from the game's login
        // button.
        AccountAction.getInstance().switchAccount(game);
        View login = tab(accountScreen(), 0);
        set(login, R.id.edit_email, EMAIL);
        set(login, R.id.edit_password, "secret1");
        return login;
    }

    /** Checks the screen's account result and hands it to the game, which shows 0. */
    private void finishAndReturn(final Activity screen) throws Exception {
        // The screen only finishes once the server has answered, so this waits.
        SdkTestSupport.waitFor(() -> screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // -1 is the fallback, so a missing status extra fails just like a wrong status would.
        assertEquals(0, result.getIntExtra("status_code", -1));
        assertEquals(1, ((LoginFrom) result.getSerializableExtra("login_from")).getType());
        UserInfo user = ((LoginResult) result.getSerializableExtra("user_info")).getUserInfo();
        // Both email and user name must equal EMAIL, joined into one string so one assertion shows
        // both.
        assertEquals(EMAIL + " " + EMAIL, user.getEmail() + " " + user.getUserName());
        // Defaults to false, so the extra must be present and true.
        assertTrue(result.getBooleanExtra("show_auto_login_dialog", false));
        SdkTestSupport.returnResult(game, screen);
        String shown = ((TextView) game.findViewById(com.pelvero.R.id.example_result)).getText().toString();
        // The game appends each result to its text view; only the newest line must read "login:
        // 0".
        assertTrue(shown, shown.endsWith("login: 0 \n"));
    }

    /** The SDK uploaded these account events (AccountAction posts 42 after each result). */
    static void waitForEvents(final StandInServer server, final String... tags) throws Exception {
        // Gathers the event_tag of every click in every statistics record, then checks that all
        // wanted tags are among them.
        SdkTestSupport.waitFor(() -> {
            List<String> sent = new ArrayList<>();
            for (JsonObject record : server.statistics()) {
                for (JsonElement click : record.getAsJsonArray("clicks")) {
                    sent.add(click.getAsJsonObject().get("event_tag").getAsString());
                }
            }
            // containsAll ignores order and repeats, so extra or duplicate tags do not matter.
            return sent.containsAll(Arrays.asList(tags));
        });
    }

    private static void waitForToast(final String text) throws Exception {
        // Only the newest toast counts, so an earlier matching toast is not enough.
        SdkTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity open(Class<? extends Activity> expected) throws Exception {
        // Every screen is taken as the next one started from the game, and its class must match.
        Activity screen = SdkTestSupport.openNext(game);
        assertEquals(expected, screen.getClass());
        return screen;
    }

    private static View tab(Activity screen, int index) {
        // Children of the content view, where index 0 is the login tab and index 1 the register
        // tab.
        return ((ViewGroup) screen.findViewById(R.id.velvonex_content)).getChildAt(index);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    private static void set(View parent, int id, String value) {
        ((TextView) parent.findViewById(id)).setText(value);
    }
}
