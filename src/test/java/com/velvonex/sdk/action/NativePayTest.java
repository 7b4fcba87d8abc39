/*
 * Runs the native Google Play pay flow of the example game against a server reached through a
 * local HTTP gate, so that tests can make requests fail. setUp reads the port the SDK is set up to
 * call, stops the server on that port, starts a new one on a free port and binds the gate to the
 * old port. The gate's handler pass forwards each request through OkHttp while down is false.
 * While down is true it answers 503 with no body and counts the sdkNotify requests in refused. Pay
 * results are counted from the "pay: " entries in the game's result text. buy stands in for the
 * billing library by calling GooglePlayPay.onPurchasesUpdated directly.
 */
package com.velvonex.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.logic.GooglePlayPay;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Native pay from the example's pay button; the omit order and the confirmation's retries. */
@RunWith(RobolectricTestRunner.class)
public class NativePayTest {
    private StandInServer server;
    /** On the settings' port: passes each request on to the stand-in server, or answers 503 while down (counting confirmations). */
    private HttpServer gate;
    /**
     * volatile because the test thread sets it and the gate's handler thread reads it.
     */
    private volatile boolean down;
    /**
     * Counts only the sdkNotify requests refused while down. The test that holds an order until it
     * is confirmed expects 4.
     */
    private final AtomicInteger refused = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        // The port has to be read before stop, because the SDK keeps calling this address.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        // Port 0 lets the new server take any free port, which leaves the old port free for the
        // gate.
        server = StandInServer.start(0);
        server.addProduct("velvonex.gem.60", "gp_gem_60");
        // The tests here expect the pay button to take the native path, and the first one asserts
        // that no PayActivity starts.
        server.setWebPay(false);
        // A backlog of 0 asks HttpServer for the system default.
        gate = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        gate.createContext("/", this::pass);
        gate.start();
    }

    @After
    public void tearDown() throws Exception {
        // The gate is stopped before the server it forwards to. stop(0) does not wait for
        // exchanges still in progress.
        gate.stop(0);
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void nativePayFromPayButtonIsUnpaid() throws Exception {
        GYSplashActivity game = SdkTestSupport.loggedInGuest();
        pay(game, 1);
        assertTrue(SdkTestSupport.shown(game), SdkTestSupport.shown(game).contains("pay: 202 Google Play billing is not available"));
        StandInServer.Order order = server.orders().get(0);
        assertEquals("8 velvonex.gem.60 created", order.channelId + " " + order.productId + " " + order.status);
        assertFalse(String.valueOf(shadowOf(game).peekNextStartedActivity()).contains("PayActivity"));
        assertFalse(PayAction.getInstance().hasOmitOrder(Constants.PayType.GOOGLE_PLAY));
    }

    /**
     * A paid purchase whose confirmation fails (four requests, then 206) is kept as the omit order; the next
     * pay confirms it first (205 clears it). A purchase confirmed at once reports 200 and keeps nothing.
     */
    @Test
    public void paidPurchaseKeptUntilConfirmed() throws Exception {
        GYSplashActivity game = SdkTestSupport.loggedInGuest();
        pay(game, 1);
        String first = server.orders().get(0).orderSn;
        // Set before buy, so that every confirmation request that buy triggers gets a 503.
        down = true;
        buy("token-a");
        SdkTestSupport.waitFor(() -> {
            // Each poll moves the main looper's clock on by 500 ms, so retries posted with a delay
            // get to run. Without this they would stay queued on the paused clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Two results: the first pay's entry plus the entry for the unconfirmed purchase.
            return results(game) == 2;
        });
        assertTrue(SdkTestSupport.shown(game), SdkTestSupport.shown(game).contains(
                "pay: 202 The payment was made but the order is not confirmed yet (Network error (503)"));
        assertEquals(4, refused.get());
        assertEquals(first, new JSONObject(PayAction.getInstance().getOmitOrder(Constants.PayType.GOOGLE_PLAY)).getString("order_sn"));
        assertEquals("created", server.orders().get(0).status);

        down = false;
        // Three results in all, since this pay adds one entry. The omit order is confirmed before
        // the new order is made, which is why there are two orders afterwards.
        pay(game, 3);
        assertEquals("paid", server.orders().get(0).status);
        assertFalse(PayAction.getInstance().hasOmitOrder(Constants.PayType.GOOGLE_PLAY));
        assertEquals(2, server.orders().size());

        buy("token-b");
        SdkTestSupport.waitFor(() -> results(game) == 4);
        assertTrue(SdkTestSupport.shown(game).endsWith("pay: 200 \n"));
        assertEquals("paid", server.orders().get(1).status);
        assertFalse(PayAction.getInstance().hasOmitOrder(Constants.PayType.GOOGLE_PLAY));
    }

    private static void pay(GYSplashActivity game, int results) throws Exception {
        game.findViewById(R.id.example_pay).performClick();
        SdkTestSupport.waitFor(() -> results(game) == results);
    }

    private static int results(GYSplashActivity game) {
        // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the number
        // of "pay: " entries. For example, "pay: 202 x\npay: 200 \n" splits into 3 pieces, which
        // gives 2.
        return SdkTestSupport.shown(game).split("pay: ", -1).length - 1;
    }

    /** The store's answer: paid, with a purchase of that token. */
    private static void buy(String token) throws Exception {
        // iPay is private, so it is read by reflection from the PayAction singleton and cast to
        // GooglePlayPay.
        Field iPay = PayAction.class.getDeclaredField("iPay");
        iPay.setAccessible(true);
        ((GooglePlayPay) iPay.get(PayAction.getInstance())).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"gp_gem_60\",\"purchaseToken\":\"" + token + "\"}", "")));
    }

    private void pass(HttpExchange exchange) throws java.io.IOException {
        // These defaults are what a refused request gets: 503 and no body.
        int status = 503;
        byte[] reply = new byte[0];
        if (down) {
            // Only paths containing sdkNotify add to refused. Other refused requests add 0.
            refused.addAndGet(exchange.getRequestURI().getPath().contains("sdkNotify") ? 1 : 0);
        } else {
            // getRequestURI carries both path and query, so the forwarded URL keeps both.
            Request.Builder request = new Request.Builder().url(server.baseUrl() + exchange.getRequestURI());
            if ("POST".equals(exchange.getRequestMethod())) {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                // A request without a Content-Type is forwarded with a null media type.
                request.post(okhttp3.RequestBody.create(type == null ? null : MediaType.parse(type),
                        Okio.buffer(Okio.source(exchange.getRequestBody())).readByteArray()));
            }
            try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
                status = response.code();
                reply = response.body().bytes();
                // The server's Content-Type is copied to the reply, and text/plain is used when
                // the server sends none.
                exchange.getResponseHeaders().set("Content-Type", response.header("Content-Type", "text/plain"));
            }
        }
        // For HttpExchange, a length of -1 means no body, while 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
