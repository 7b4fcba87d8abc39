package com.velvonex.sdk.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.adpater.UserCenterAdapter;
import com.velvonex.sdk.event.EventObservable;
import com.velvonex.sdk.event.PayEvent;
import com.velvonex.sdk.event.PayEventObserver;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.iapi.common.IObserver;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.widget.WebViewBase;
import com.velvonex.stubserver.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user center: the float window of the server's items, their web pages and the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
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
    public void afterLoginTheFloatWindowOpensTheItemPagesUntilLogout() throws Exception {
        // The same consent and guest fast login as in NewPlayerLoginTest, with fewer checks.
        GYSplashActivity game = SdkTestSupport.startGame();
        // login as a new guest; the example game then calls onLoginRsp
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity consent = SdkTestSupport.openNext(game);
        ((CheckBox) consent.findViewById(com.velvonex.sdk.fanti.R.id.left_protocol_checkbox)).setChecked(true);
        ((CheckBox) consent.findViewById(com.velvonex.sdk.fanti.R.id.right_protocol_checkbox)).setChecked(true);
        consent.findViewById(com.velvonex.sdk.fanti.R.id.confirm).performClick();
        final Activity index = SdkTestSupport.openNext(game);
        index.findViewById(com.velvonex.sdk.fanti.R.id.fastlogin_img).performClick();
        SdkTestSupport.waitFor(() -> index.isFinishing());
        SdkTestSupport.returnResult(game, index);

        // After login, only the logo is in the window manager besides screens and dialogs.
        List<View> shown = floatWindows(game);
        assertEquals(1, shown.size());
        // The logo is tapped through touch events, since this test opens the menu by a tap and not
        // a click.
        tap(shown.get(0));
        // After the tap, the first float-window view holds the menu's list.
        RecyclerView menu = floatWindows(game).get(0).findViewById(R.id.recycler_view);
        assertEquals(2, menu.getChildCount());
        assertEquals("Account", ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals("Customer service", ((TextView) menu.getChildAt(1)).getText().toString());
        menu.getChildAt(1).performClick();
        Activity web = SdkTestSupport.openNext(game);
        WebViewBase page = (WebViewBase) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The customer service page loads the server's URL with the game's app_id.
        assertEquals(server.baseUrl() + "/uc/service?app_id=10001", shadowOf(page).getLastLoadedUrl());

        // the page's bridge: its answers make a request that the server's sign check accepts
        Object bridge = shadowOf(page).getJavascriptInterface(WebViewBase.JS_OBJECT_NAME);
        // getUser_2 gives the user as JSON; its access_token is a session the server knows.
        JSONObject user = new JSONObject((String) call(bridge, "getUser_2"));
        assertNotNull(server.accountOfSession(user.getString("access_token")));
        // The request joins the answers of several bridge methods under the keys the server reads.
        JSONObject request = new JSONObject().put("user", user)
                .put("device", new JSONObject((String) call(bridge, "getDevice")))
                .put("time", new JSONObject((String) call(bridge, "getTime")))
                .put("game", new JSONObject((String) call(bridge, "getGame")))
                .put("channel_platform", new JSONObject((String) call(bridge, "getChannelPlatform")));
        // The sign is made over the request as it stands without sign, then added to it.
        request.put("sign", call(bridge, "getSign", request.toString()));
        // ret 1 means the server's sign check accepted the request.
        assertEquals(1, post(server.baseUrl() + "/v1/floatingTab/get/", request.toString()).getInt("ret"));

        final List<Integer> events = new ArrayList<>();
        // the pay pages' messages reach the pay observers alone
        IObserver recorder = new PayEventObserver() {
            @Override
            public void update(IObservable observable, EventMessage message) {
                events.add(message.what);
            }
        };
        // The observable is shared, so the recorder is removed in finally even if a call throws.
        EventObservable.getInstance().addObserver(recorder);
        try {
            call(bridge, "onEvent", "record_pv", "");
            call(bridge, "callExit");
            SdkTestSupport.idle();
        } finally {
            EventObservable.getInstance().deleteObserver(recorder);
        }
        // onEvent gives RECORD_PV and callExit gives SEND_EVENT, in that order, and callExit also
        // closes the page.
        assertEquals(Arrays.asList(PayEvent.Code.RECORD_PV, PayEvent.Code.SEND_EVENT), events);
        assertTrue(web.isFinishing());

        // logout (a guest confirms in the note) hides the window, its menu still open
        game.findViewById(com.pelvero.R.id.example_logout).performClick();
        // For a guest, logout waits for the logout button in the dialog.
        ShadowDialog.getLatestDialog().findViewById(com.velvonex.sdk.fanti.R.id.logout).performClick();
        SdkTestSupport.idle();
        // The window is gone even though its menu was open when logout came.
        assertTrue(floatWindows(game).isEmpty());
    }

    @Test
    public void floatWindowShowsOnlyOnceAWholeItemListHasArrived() throws Exception {
        // A plain activity, not the example game, so only the adapter's own requests reach the
        // server.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // in debug mode the helper logs each answer it gets, which tells when one was handled
        VelvonexSDK.newInstance().setDebugModel(true);
        int port = URI.create(server.baseUrl()).getPort();

        // the server is down: show and hide do nothing
        server.stop();
        // With the server down, answered waits until the failed request has been logged too.
        UserCenterAdapter down = answered(new UserCenterAdapter(game));
        down.showFloatWindow();
        down.hideFloatWindow();
        assertTrue(floatWindows(game).isEmpty());

        // The second item has no web_url; the array lets the handler see the reply the test puts
        // in later.
        final String[] reply = {"{\"ret\":1,\"content\":[{\"icon_url\":\"i\",\"text\":\"A\",\"web_url\":\"http://a\"},"
                + "{\"icon_url\":\"i\",\"text\":\"B\"}]}"};
        HttpServer items = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path gets the same JSON, sent with its exact byte length.
        items.createContext("/", (HttpExchange exchange) -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        items.start();
        try {
            // an item without web_url discards the whole list
            answered(new UserCenterAdapter(game)).showFloatWindow();
            assertTrue(floatWindows(game).isEmpty());

            // a whole list: show before it arrives does nothing, after it the logo is added
            reply[0] = "{\"ret\":1,\"content\":[{\"icon_url\":\"i\",\"text\":\"A\",\"web_url\":\"http://a\"}]}";
            // The count is taken before the adapter exists, so even a very fast answer is counted
            // as new.
            int before = answers();
            UserCenterAdapter good = new UserCenterAdapter(game);
            good.showFloatWindow();
            // Until the answer arrives, show adds nothing.
            assertTrue(floatWindows(game).isEmpty());
            answered(good, before).showFloatWindow();
            // With the answer in, the same show call adds the logo.
            assertEquals(1, floatWindows(game).size());
        } finally {
            // Stops at once, with no delay for open exchanges.
            items.stop(0);
        }
    }

    private static UserCenterAdapter answered(UserCenterAdapter adapter) throws Exception {
        return answered(adapter, answers());
    }

    /** Runs the main looper until the item request has been answered and handled. */
    private static UserCenterAdapter answered(UserCenterAdapter adapter, final int before) throws Exception {
        SdkTestSupport.waitFor(() -> answers() > before);
        return adapter;
    }

    /**
     * Counts the VelvonexSDK log lines that mention getUserCenterItem, one for each item answer
     * handled.
     */
    private static int answers() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VelvonexSDK")) {
            if (item.msg.contains("getUserCenterItem")) {
                count++;
            }
        }
        return count;
    }

    /** The float window's views (logo or menu) among the windows; the screens' and dialogs' are DecorViews. */
    private static List<View> floatWindows(Activity game) {
        List<View> views = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (!view.getClass().getName().endsWith("DecorView")) {
                views.add(view);
            }
        }
        return views;
    }

    private static void tap(View view) {
        // Down and up at the same time and point make a tap; idle then runs what the tap posted.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        SdkTestSupport.idle();
    }

    /** Calls the bridge as the page's JavaScript does. */
    private static Object call(Object bridge, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and passes the arguments unchanged, as
        // the page would call it.
        for (Method method : bridge.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        // Fails the test when the bridge lacks the name.
        throw new AssertionError("no bridge method " + name);
    }

    /**
     * Posts the JSON body and parses the answer; HttpURLConnection throws on an error status,
     * which fails the test.
     */
    private static JSONObject post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole answer at once.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
