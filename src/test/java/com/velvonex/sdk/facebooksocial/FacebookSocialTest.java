package com.velvonex.sdk.facebooksocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.NativeProtocol;
import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.facebooksocial.adapter.InviteListViewAdapter;
import com.velvonex.sdk.facebooksocial.adapter.LikeListViewAdapter;
import com.velvonex.sdk.facebooksocial.adapter.MyPagerAdapter;
import com.velvonex.sdk.facebooksocial.adapter.ShareListViewAdapter;
import com.velvonex.sdk.facebooksocial.wiget.ErrorView;
import com.velvonex.sdk.facebooksocial.wiget.ViewPagerIndicator;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Facebook social calls from the example game's buttons, a guest logged in first. Facebook's screens' results are fed to the game's
 * onActivityResult, its Graph answers to the requests' callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSocialTest {
    /**
     * next() asserts these request codes on each screen the game starts for a result, so a wrong
     * Facebook screen fails at once.
     */
    private static final int FB_LOGIN = 64206, FB_SHARE = 64207, FB_GAME_REQUEST = 64210;
    private StandInServer server;
    private GYSplashActivity game;
    /**
     * The executor Facebook's SDK had at setup; it is restored after each test, and while swapped
     * it still runs work that is not a Graph request.
     */
    private Executor facebookExecutor;
    /**
     * The screen most recently answered by press; params(started) reads the arguments it was
     * opened with.
     */
    private IntentForResult started;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        game = SdkTestSupport.startGame();
        // Each test starts with no Facebook login and sets one with token() where it needs it.
        AccessToken.setCurrentAccessToken(null);
        facebookExecutor = FacebookSdk.getExecutor();
        game.findViewById(R.id.example_login).performClick();
        // The terms screen opens first and only lets the player go on once both boxes are checked.
        Activity protocol = SdkTestSupport.openNext(game);
        ((CheckBox) protocol.findViewById(R.id.left_protocol_checkbox)).setChecked(true);
        ((CheckBox) protocol.findViewById(R.id.right_protocol_checkbox)).setChecked(true);
        protocol.findViewById(R.id.confirm).performClick();
        final Activity index = SdkTestSupport.openNext(game);
        // The fast login image logs in as a guest; its result goes back to the game once the
        // screen is finishing.
        index.findViewById(R.id.fastlogin_img).performClick();
        SdkTestSupport.waitFor(() -> index.isFinishing());
        SdkTestSupport.returnResult(game, index);
        // Drains every remaining started-for-result entry so that next() later meets only
        // Facebook's screens.
        while (shadowOf(game).getNextStartedActivityForResult() != null) {
            // the account screens, done with
        }
    }

    @After
    public void tearDown() throws Exception {
        // FacebookSdk's executor is static, so a swapped one would otherwise leak into later
        // tests.
        FacebookSdk.setExecutor(facebookExecutor);
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void dialogLoadsTabsAndSharesThroughFacebook() throws Exception {
        Dialog dialog = openDialog();
        // Checks the title of the first row of the like list.
        assertEquals("Like our page", text(adapter(dialog, LikeListViewAdapter.class), R.id.velvonex_activity_title));
        assertEquals(2, adapter(dialog, ShareListViewAdapter.class).getCount());

        // Tab 1 is the share page, the only one whose share button should be visible.
        tab(dialog, 1);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.facebook_share_button).getVisibility());
        dialog.findViewById(R.id.facebook_share_button).performClick();
        // no Facebook token: Facebook's login, then the guest gets this Facebook account bound
        IntentForResult login = next(FB_LOGIN);
        // Answers the login screen with a token for fb-1, which is then bound to the guest.
        feed(login, Activity.RESULT_OK, loginResult(login.intent, "fb-1"));

        // the game's callback gets the result too
        assertEquals("showFacebookSocialDialog: 300 {\"post_id\":\"p-1\"}", press(null, FB_SHARE, null, "post_id", "p-1"));
        assertTrue(params(started).getString("link").endsWith("/fb/share"));
        // the activity notified, the lists are loaded again
        SdkTestSupport.waitFor(() -> text(adapter(dialog, ShareListViewAdapter.class), R.id.velvonex_activity_progress)
                .contains("done 1/1"));
        assertEquals("Shared on Facebook.", ShadowToast.getTextOfLatestToast());
        assertEquals("share", server.activityNotices().get(0).get("activity_type"));
        // Shows that the login bound the Facebook id to the guest's account on the server.
        assertEquals("fb-1", server.account(AccountManager.newInstance(game).getUser().getUid()).facebookId);
    }

    @Test
    public void missingSectionLeavesTheRestAndFailedLoadShowsErrorPage() throws Exception {
        // share left out: the like rows stay, share and invite (parsed after it) stay empty
        server.leaveOutSection("share");
        Dialog dialog = openDialog();
        // A single like row is still parsed even though the share section is missing.
        assertEquals(1, adapter(dialog, LikeListViewAdapter.class).getCount());
        assertEquals(0, adapter(dialog, ShareListViewAdapter.class).getCount());
        tab(dialog, 2);
        assertEquals(0, adapter(dialog, InviteListViewAdapter.class).getCount());
        dialog.dismiss();

        int port = new java.net.URL(server.baseUrl()).getPort();
        // The server is down while the dialog loads, so its first page is an error page.
        server.stop();
        dialog = openDialog();
        // Restarted on the same port before the refresh, so the retry reaches it.
        server = StandInServer.start(port);
        View error = ((ViewGroup) dialog.findViewById(R.id.view_pager)).getChildAt(0);
        assertTrue(error instanceof ErrorView);
        error.findViewById(R.id.refresh_button).performClick();
        // Refresh reloads the lists; waiting for a ListView confirms the error page was replaced.
        waitForPage(dialog, ListView.class);
        assertEquals(2, adapter(dialog, ShareListViewAdapter.class).getCount());
    }

    @Test
    public void accountCheckAndResultCodesInTheDialog() throws Exception {
        Dialog dialog = openDialog();
        tab(dialog, 1);
        dialog.findViewById(R.id.facebook_share_button).performClick();
        // A cancelled login shows a toast and opens no share screen.
        feed(next(FB_LOGIN), Activity.RESULT_CANCELED, null);
        assertEquals("Facebook login failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).peekNextStartedActivityForResult());

        // a Facebook token already there: bound to the guest, then shared; a cancel or an error: no toast, no notice
        AccessToken.setCurrentAccessToken(token("fb-1"));
        press(dialog.findViewById(R.id.facebook_share_button), FB_SHARE, new FacebookOperationCanceledException());

        // Swiping rather than tapping a tab checks that the pager's drag also moves to the invite
        // page.
        swipeToNextPage(dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.facebook_invite_button).getVisibility());
        // The share button becomes INVISIBLE, not GONE, once the invite page is current.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.facebook_share_button).getVisibility());
        press(dialog.findViewById(R.id.facebook_invite_button), FB_GAME_REQUEST, new FacebookException("no network"));
        assertEquals("Come and play", params(started).getString("message"));
        // The only toast so far is the login failure; the cancelled share and the failed invite
        // added none.
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(server.activityNotices().isEmpty());
        // A successful game request with one recipient is recorded as an invite and notified as an
        // activity.
        press(dialog.findViewById(R.id.facebook_invite_button), FB_GAME_REQUEST, null, "request", "r-1", "to[0]",
                "fb-2");
        SdkTestSupport.waitFor(() -> server.invites().size() == 1 && server.activityNotices().size() == 1);
        assertEquals("Invitation sent.", ShadowToast.getTextOfLatestToast());
        assertEquals("invite", server.activityNotices().get(0).get("activity_type"));
        // The invite goes from the bound Facebook id fb-1 to fb-2, with the example role 10001.
        assertEquals("fb-1 fb-2 10001", record(server.invites().get(0)));

        // another Facebook account than the bound one: only a toast
        AccessToken.setCurrentAccessToken(token("fb-9"));
        // No token check against the bound account passes, so only a toast appears and no screen
        // opens.
        dialog.findViewById(R.id.facebook_invite_button).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This Facebook account is not the one bound"));
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void facadeShareAndInviteResultCodes() throws Exception {
        AccessToken.setCurrentAccessToken(token("fb-1"));
        View share = game.findViewById(R.id.example_share), invite = game.findViewById(R.id.example_invite_friend);
        // Through the facade, share gives 301 with empty data on cancel, 302 with a message on
        // error, and 300 with the post id on success.
        assertEquals("facebookShare: 301 {}", press(share, FB_SHARE, new FacebookOperationCanceledException()));
        assertTrue(press(share, FB_SHARE, new FacebookException("x")).startsWith("facebookShare: 302 {\"message\""));
        assertEquals("facebookShare: 300 {\"post_id\":\"p-2\"}", press(share, FB_SHARE, null, "post_id", "p-2"));
        assertEquals("https://www.example.com/game", params(started).getString("link"));

        // Invite codes follow the same pattern: 310 on cancel, 309 on error, and 308 on success,
        // where the reply's to[0] and to[1] keys come back as a JSON array.
        assertEquals("inviteFriend: 310 {}", press(invite, FB_GAME_REQUEST, new FacebookOperationCanceledException()));
        assertTrue(press(invite, FB_GAME_REQUEST, new FacebookException("x")).startsWith("inviteFriend: 309"));
        assertEquals("inviteFriend: 308 {\"request_id\":\"r-2\",\"to\":[\"fb-2\",\"fb-3\"]}",
                press(invite, FB_GAME_REQUEST, null, "request", "r-2", "to[0]", "fb-2", "to[1]", "fb-3"));
        // The success above records one invite for each recipient, so two are expected.
        SdkTestSupport.waitFor(() -> server.invites().size() == 2);
        // Called with a recipient list and no callback, the game request receives the ids joined
        // with commas as its "to" argument.
        VelvonexSDK.newInstance().inviteFriend("Come and play", "https://www.example.com/game",
                new ArrayList<>(Arrays.asList("fb-2", "fb-3")), null);
        assertEquals("fb-2,fb-3", params(next(FB_GAME_REQUEST)).getString("to"));

        // the app invite needs the Facebook app (its web fallback is off in this SDK version): nothing opens
        game.findViewById(R.id.example_facebook_invite).performClick();
        // Nothing is started for a result, so no screen opens.
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void invitableFriendsAndInviterThroughGraphRequests() throws Exception {
        final List<GraphRequest> sent = new ArrayList<>();
        // Graph request tasks are held in sent instead of running, so the test answers them
        // itself; any other task goes to the saved executor.
        FacebookSdk.setExecutor(task -> {
            GraphRequest request = graphRequestOf(task);
            if (request == null) {
                facebookExecutor.execute(task);
            } else {
                sent.add(request);
            }
        });
        game.findViewById(R.id.example_invitable_friends).performClick();
        // Without a Facebook token the call fails at once with 307 and sends no Graph request.
        assertEquals("getInvitableFriends: 307 {\"message\":\"no facebook access token\"}", lastResult());

        AccessToken.setCurrentAccessToken(token("fb-1"));
        game.findViewById(R.id.example_invitable_friends).performClick();
        answer(take(sent, "/me/invitable_friends"), "{\"data\":[{\"id\":\"f-7\",\"name\":\"Ann\"}]}", null);
        assertEquals("getInvitableFriends: 306 {\"data\":[{\"id\":\"f-7\",\"name\":\"Ann\"}]}", lastResult());
        game.findViewById(R.id.example_invitable_friends).performClick();
        // A Graph error turns into 307 with a message.
        answer(take(sent, "/me/invitable_friends"), null, new FacebookRequestError(-1, "IOException", "unreachable"));
        assertTrue(lastResult().startsWith("getInvitableFriends: 307 {\"message\""));

        // the role enters the game (8): Facebook's requests to this player name the inviter, recorded and then deleted
        game.findViewById(R.id.example_upload_role).performClick();
        // The answer lists one request from fb-4; the SDK then issues a DELETE whose path is that
        // request's id.
        answer(take(sent, "/me/apprequests"), "{\"data\":[{\"id\":\"r-5_fb-1\",\"from\":{\"id\":\"fb-4\"}}]}", null);
        assertEquals(HttpMethod.DELETE, take(sent, "r-5_fb-1").getHttpMethod());
        SdkTestSupport.waitFor(() -> server.invites().size() == 1);
        // The inviter fb-4 is recorded as having invited this player, fb-1, for role 10001.
        assertEquals("fb-4 fb-1 10001", record(server.invites().get(0)));
        // an invite through the facade then carries that role
        press(game.findViewById(R.id.example_invite_friend), FB_GAME_REQUEST, null, "request", "r-6", "to[0]", "fb-5");
        SdkTestSupport.waitFor(() -> server.invites().size() == 2);
        assertEquals("fb-1 fb-5 10001", record(server.invites().get(1)));
    }

    @Test
    public void pageSelectedBeforeTheTabsAreAddedIsShownOnThem() {
        // The indicator sits in the game's content so it gets a layout pass when idle runs.
        ViewPagerIndicator indicator = new ViewPagerIndicator(game);
        game.addContentView(indicator, new ViewGroup.LayoutParams(300, 50));
        ViewPager pager = new ViewPager(game);
        pager.setAdapter(new MyPagerAdapter(game, Arrays.asList(new View(game), new View(game), new View(game))));
        indicator.setViewPager(pager);
        // Page 1 is selected before idle lets the tabs be laid out; afterwards the share tab
        // (index 1) must carry the select colour and the like tab the normal one.
        pager.setCurrentItem(1);
        SdkTestSupport.idle();
        assertEquals(game.getResources().getColor(R.color.velvonex_tab_select_color),
                ((TextView) indicator.findViewById(R.id.velvonex_share)).getCurrentTextColor());
        assertEquals(game.getResources().getColor(R.color.velvonex_tab_normal_color),
                ((TextView) indicator.findViewById(R.id.velvonex_like)).getCurrentTextColor());
    }

    /**
     * Clicks the game's dialog button, takes the newest dialog and waits until its first page is
     * either a list or an error page.
     */
    private Dialog openDialog() throws Exception {
        game.findViewById(R.id.example_facebook_dialog).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitForPage(dialog, ErrorView.class);
        return dialog;
    }

    /** Waits for a list (or the given other page) as first page. */
    private static void waitForPage(Dialog dialog, Class<?> or) throws Exception {
        ViewGroup pager = dialog.findViewById(R.id.view_pager);
        // Only the pager's first child is checked, since that is where the first page or the error
        // view sits.
        SdkTestSupport.waitFor(() -> pager.getChildAt(0) instanceof ListView || or.isInstance(pager.getChildAt(0)));
    }

    /** The rows of the attached page (current or next) whose list has this adapter. */
    private static ListAdapter adapter(Dialog dialog, Class<?> type) {
        ViewGroup pager = dialog.findViewById(R.id.view_pager);
        // ViewPager keeps only the current page and its neighbours attached, so a page may be
        // found only after moving to a tab near it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof ListView && type.isInstance(((ListView) page).getAdapter())) {
                return ((ListView) page).getAdapter();
            }
        }
        throw new AssertionError("no page with " + type.getSimpleName());
    }

    private static String text(ListAdapter adapter, int id) {
        // Builds the view of row 0 with no parent and reads one TextView from it; this fails if
        // the list is empty.
        return ((TextView) adapter.getView(0, null, null).findViewById(id)).getText().toString();
    }

    private static void tab(Dialog dialog, int index) {
        ((ViewGroup) dialog.findViewById(R.id.indicator)).getChildAt(index).performClick();
        SdkTestSupport.idle();
    }

    /** A finger dragged from right to left across the pager. */
    private static void swipeToNextPage(Dialog dialog) {
        View pager = dialog.findViewById(R.id.view_pager);
        long down = SystemClock.uptimeMillis();
        int y = pager.getHeight() / 2;
        // x runs 300, 260 … 20: DOWN at 300, MOVE at each of the six steps in between, UP at 20,
        // with event times from 0 to 280 ms after the start.
        for (int x = 300; x >= 20; x -= 40) {
            int action = x == 300 ? MotionEvent.ACTION_DOWN : x == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 300 - x, action, x, y, 0));
        }
        SdkTestSupport.idle();
    }

    private static AccessToken token(String userId) {
        // The token string is "token-" plus the user id, under the SDK's app id and with the two
        // permissions listed.
        return new AccessToken("token-" + userId, FacebookSdk.getApplicationId(), userId,
                Arrays.asList("public_profile", "user_friends"), null, null, null, null, null);
    }

    /** Presses the button (if any), answers the Facebook screen that opens; gives what the game shows then. */
    private String press(View button, int requestCode, FacebookException error, String... results) throws Exception {
        // A null button means the screen is already opening, as after Facebook's login.
        if (button != null) {
            button.performClick();
        }
        SdkTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivityForResult() != null);
        started = next(requestCode);
        // An error is sent with RESULT_CANCELED and no result bundle; otherwise the result bundle
        // comes back with RESULT_OK.
        feed(started, error == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, reply(started, error, results));
        return lastResult();
    }

    private IntentForResult next(int requestCode) {
        // Removes the next started-for-result entry; if none was started, reading its request code
        // throws.
        IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /** Hands the screen's result to the game's onActivityResult, as Android does. */
    private void feed(IntentForResult screen, int resultCode, Intent data) {
        shadowOf(game).receiveResult(screen.intent, resultCode, data);
        SdkTestSupport.idle();
    }

    /**
     * Reads the "params" bundle from the method arguments that Facebook's protocol intent carries.
     */
    private static Bundle params(IntentForResult started) {
        return NativeProtocol.getMethodArgumentsFromIntent(started.intent).getBundle("params");
    }

    /** What Facebook's dialog screen sends back to its caller: an error, or results (key, value...). */
    private static Intent reply(IntentForResult started, FacebookException error, String... results) {
        Bundle bundle = new Bundle();
        // The results come as key/value pairs, so their count must be even or the index runs past
        // the end.
        for (int i = 0; i < results.length; i += 2) {
            bundle.putString(results[i], results[i + 1]);
        }
        return NativeProtocol.createProtocolResultIntent(started.intent, error == null ? bundle : null, error);
    }

    /** What Facebook's login screen sends back: a token for its request. */
    private static Intent loginResult(Intent started, String userId) throws Exception {
        // The login screen's request is read from its extras so the result matches it;
        // createTokenResult is not public, hence the reflection.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        Object result = create.invoke(null, request, token(userId));
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result);
    }

    /** The Graph request whose AsyncTask this executor task is, or null for other work. */
    @SuppressWarnings("unchecked")
    private static GraphRequest graphRequestOf(Runnable task) {
        try {
            // The executor task keeps its enclosing AsyncTask in this$0; for a
            // GraphRequestAsyncTask, the first request of its batch is returned.
            Field outer = task.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Object owner = outer.get(task);
            Method requests = GraphRequestAsyncTask.class.getDeclaredMethod("getRequests");
            requests.setAccessible(true);
            return owner instanceof GraphRequestAsyncTask ? ((List<GraphRequest>) requests.invoke(owner)).get(0) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static GraphRequest take(List<GraphRequest> sent, String path) {
        for (GraphRequest request : sent) {
            // Matches the graph path exactly and removes the first match, returning at once so the
            // list is not changed during further iteration.
            if (path.equals(request.getGraphPath())) {
                sent.remove(request);
                return request;
            }
        }
        throw new AssertionError(path + " not sent");
    }

    /** Graph's answer (JSON or an error) to the request's callback, as Facebook's SDK hands it. */
    private static void answer(GraphRequest request, String json, FacebookRequestError error) throws Exception {
        // GraphResponse has no public constructor; the response is built with no connection and no
        // array, from the raw JSON, its parsed object and the error, then handed to the callback
        // on the test thread.
        java.lang.reflect.Constructor<GraphResponse> create = GraphResponse.class.getDeclaredConstructor(
                GraphRequest.class, java.net.HttpURLConnection.class, String.class, JSONObject.class, JSONArray.class,
                FacebookRequestError.class);
        create.setAccessible(true);
        JSONObject object = json == null ? null : new JSONObject(json);
        request.getCallback().onCompleted(create.newInstance(request, null, json, object, null, error));
        SdkTestSupport.idle();
    }

    /** The last line the example game shows (call: code data). */
    private String lastResult() {
        // Trimming drops the trailing newline, so the last entry is the newest line the game
        // printed.
        String[] lines = ((TextView) game.findViewById(R.id.example_result)).getText().toString().trim().split("\n");
        return lines[lines.length - 1];
    }

    private static String record(Map<String, String> invite) {
        // Gives "from to role", the form the invite assertions compare against.
        return invite.get("from_open_id") + " " + invite.get("to_open_id") + " " + invite.get("role_id");
    }
}
