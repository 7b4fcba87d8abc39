/*
 * Drives PayActivity, the web pay screen, from the example's pay button and plays the part of its
 * page. bridge calls the methods of the "velvonex" JavaScript interface by reflection, and post
 * sends the requests the page's script would send. recorder is added to ObserverManager in setUp
 * and removed in tearDown. It collects each message's what code, so tests can check whether
 * ON_PAY_SUCCESS was sent. The tests cover the paid, declined and quit results, a page load error
 * followed by a reload, two calls to the bridge's pay method, and a refused payments fetch.
 */
package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.observer.ObserverManager;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Web pay from the example's pay button, PayActivity's bridge and its result paths. */
@RunWith(RobolectricTestRunner.class)
public class WebPayTest {
    private StandInServer server;
    private final List<Integer> events = new ArrayList<>();
    /**
     * Keeps only message.what. JUnit makes a new instance for each test, so events starts empty
     * every time.
     */
    private final IObserver recorder = (o, message) -> events.add(message.what);

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        server.addProduct("velvonex.gem.60", "gp_gem_60");
        // ObserverManager is a shared instance, so the recorder is removed in tearDown to keep it
        // out of later tests.
        ObserverManager.getInstance().addObserver(recorder);
    }

    @After
    public void tearDown() throws Exception {
        ObserverManager.getInstance().deleteObserver(recorder);
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void webPayFromPayButtonReports200() throws Exception {
        GYSplashActivity game = SdkTestSupport.loggedInGuest();
        Activity pay = openPay(game);
        WebView web = pay.findViewById(R.id.web_view);
        assertEquals(server.baseUrl() + "/pay/page", shadowOf(web).getLastLoadedUrl());
        Object js = shadowOf(web).getJavascriptInterface("velvonex");
        // the page's order: its model from the bridge, signed by the bridge, accepted by the server
        JSONObject model = new JSONObject();
        // Each pair is a model key and the bridge getter whose JSON string fills that key.
        String[][] parts = {{"user", "getUser_2"}, {"device", "getDevice"}, {"time", "getTime"}, {"game", "getGame"},
                {"role", "getRole"}, {"channel_platform", "getChannelPlatform"}, {"game_product", "getGameProduct"}};
        for (String[] part : parts) {
            model.put(part[0], new JSONObject((String) bridge(js, part[1])));
        }
        // payments_channel is the one part set here and not taken from the bridge.
        model.put("payments_channel", new JSONObject().put("payments_channel_id", "0"));
        assertEquals("Server 1", model.getJSONObject("role").optString("role_server_name"));
        assertTrue(model.getJSONObject("device").has("device_id"));
        // The sign is computed over the model before the sign key is added, just as the page would
        // do.
        model.put("sign", bridge(js, "getSign", model.toString()));
        // A ret of 1 means the server accepted the order and stored it as the first order.
        assertEquals(1, post("/v1/order/create/", model.toString()).getInt("ret"));
        StandInServer.Order made = server.orders().get(0);
        // The order has to belong to the user whose access_token the bridge handed out.
        assertEquals(server.accountOfSession(model.getJSONObject("user").getString("access_token")).userId, made.userId);
        assertEquals("velvonex.gem.60", made.productId);

        server.setWebPayPaid(true);
        // With setWebPayPaid(true), the answer to /pay/web carries a content object, which is
        // passed to notifyPayResult unchanged.
        JSONObject paid = post("/pay/web", new JSONObject().put("order_sn", made.orderSn).toString());
        bridge(js, "notifyPayResult", paid.getJSONObject("content").toString());
        assertEquals("Payment received", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Three seconds on the main looper's clock let the delayed steps run: reporting to the
        // game and finishing the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(SdkTestSupport.shown(game), SdkTestSupport.shown(game).endsWith("pay: 200 Payment received\n"));
        assertTrue(events.contains(Constants.EventCode.ON_PAY_SUCCESS));
        assertTrue(pay.isFinishing());
        SdkTestSupport.returnResult(game, pay);
    }

    /** notifyPayResult other than 1 reports 202 without the pay event; the quit dialog's cancel reports 201. */
    @Test
    public void declinedAndQuitResults() throws Exception {
        GYSplashActivity game = SdkTestSupport.loggedInGuest();
        Activity pay = openPay(game);
        Object js = shadowOf((WebView) pay.findViewById(R.id.web_view)).getJavascriptInterface("velvonex");
        // A status_code of 0 is one of the values other than 1, so it leads to the declined path.
        bridge(js, "notifyPayResult", "{\"status_code\":0,\"msg\":\"Payment declined\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(SdkTestSupport.shown(game).endsWith("pay: 202 Payment declined\n"));
        assertFalse(events.contains(Constants.EventCode.ON_PAY_SUCCESS));
        assertTrue(pay.isFinishing());

        pay = openPay(game);
        pay.findViewById(R.id.close).performClick();
        Dialog quit = ShadowDialog.getLatestDialog();
        // velvonex_confirm only closes the quit dialog and keeps the pay screen open.
        quit.findViewById(R.id.velvonex_confirm).performClick();
        assertFalse(quit.isShowing() || pay.isFinishing());
        // A full back press, key down then key up, opens the quit dialog again. This time its
        // cancel button reports 201 and finishes the screen.
        pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.velvonex_cancel).performClick();
        assertTrue(SdkTestSupport.shown(game).endsWith("pay: 201 \n"));
        assertTrue(pay.isFinishing());
    }

    /** A page error shows the error layout and a tap reloads; pay(platform) starts that platform once within 5 s. */
    @Test
    public void pageErrorAndPlatformPay() throws Exception {
        final GYSplashActivity game = SdkTestSupport.loggedInGuest();
        Activity pay = openPay(game);
        WebView web = pay.findViewById(R.id.web_view);
        View error = pay.findViewById(R.id.error_layout);
        // A dynamic proxy answers getUrl with the server's base URL. Every other method it is
        // asked, isForMainFrame included, answers true, so the error counts as a main-frame error.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> "getUrl".equals(m.getName()) ? Uri.parse(server.baseUrl()) : true);
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame, new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "unreachable";
            }
        });
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        // Tapping the error layout hides it and loads the pay page URL again.
        error.performClick();
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(server.baseUrl() + "/pay/page", shadowOf(web).getLastLoadedUrl());

        Object js = shadowOf(web).getJavascriptInterface("velvonex");
        bridge(js, "pay", Constants.PayType.GOOGLE_PLAY, "{}");
        // The second call comes straight after the first, and only one order may result.
        bridge(js, "pay", Constants.PayType.GOOGLE_PLAY, "{}");
        SdkTestSupport.waitFor(() -> SdkTestSupport.shown(game).contains("pay: 202 Google Play billing is not available"));
        assertEquals(1, server.orders().size());
        // Channel 8 is the same channel that native pay from the pay button records.
        assertEquals("8", server.orders().get(0).channelId);
        assertTrue(pay.isFinishing());
    }

    /** A fetchAllPayments answer other than 210 and 211 shows the server's message and opens nothing. */
    @Test
    public void refusedFetchShowsServerMessage() throws Exception {
        final GYSplashActivity game = SdkTestSupport.loggedInGuest();
        // An unknown session makes the server refuse the payments fetch, and its message is shown
        // as a toast.
        AccountManager.newInstance(game).getUser().setSessionId("expired");
        game.findViewById(com.pelvero.R.id.example_pay).performClick();
        SdkTestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("invalid session, please log in again", ShadowToast.getTextOfLatestToast());
        assertFalse(String.valueOf(shadowOf(game).peekNextStartedActivity()).contains("PayActivity"));
        assertFalse(SdkTestSupport.shown(game).contains("pay:"));
    }

    private static Activity openPay(final GYSplashActivity game) throws Exception {
        game.findViewById(com.pelvero.R.id.example_pay).performClick();
        // init's permission request is among the started screens too
        SdkTestSupport.waitFor(() -> String.valueOf(shadowOf(game).peekNextStartedActivity()).contains("PayActivity"));
        // openNext opens PayActivity, which the wait has just found at the head of the started
        // screens.
        return SdkTestSupport.openNext(game);
    }

    /** Calls the page's JavaScript object as the page would. */
    private static Object bridge(Object js, String name, Object... args) throws Exception {
        // Only public methods are searched, and the first one matching both the name and the
        // argument count is called.
        for (Method method : js.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // setAccessible lets invoke work even when the interface's class is not public.
                return method.invoke(js, args);
            }
        }
        throw new AssertionError("no bridge method " + name);
    }

    /** Posts as the pay page's script does: with the Content-Type that it sets, else as XMLHttpRequest sends a string. */
    private JSONObject post(String path, String body) throws Exception {
        // The page is fetched on every call so that the Content-Type its script sets can be read
        // from it.
        String page = new OkHttpClient().newCall(new Request.Builder().url(server.baseUrl() + "/pay/page").build()).execute().body().string();
        Matcher header = Pattern.compile("setRequestHeader\\('Content-Type', '([^']+)'\\)").matcher(page);
        // For example, if the page contains setRequestHeader('Content-Type', 'application/json'),
        // group 1 is application/json. Without such a line, the type is the one XMLHttpRequest
        // uses for a string body.
        String type = header.find() ? header.group(1) : "text/plain;charset=UTF-8";
        Request request = new Request.Builder().url(server.baseUrl() + path).post(RequestBody.create(MediaType.parse(type), body)).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }
}
