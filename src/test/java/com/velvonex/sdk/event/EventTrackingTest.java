package com.velvonex.sdk.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.db.DBHelper;
import com.velvonex.sdk.iapi.common.IObservable;
import com.velvonex.sdk.observer.EventMessage;
import com.velvonex.sdk.observer.ObserverManager;
import com.velvonex.sdk.usercenter.ui.WebActivity;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Event rows: account screens' events (type 2, uploaded on 42), pay pages' events (type 3, uploaded on -1) and the
 * Facebook social dialog's events (type 1, reported when it stops), marked sent on the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {
    /**
     * Replaced when the second test restarts the server, so tearDown always stops whichever one is
     * running.
     */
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
    public void screenPageAndDialogRowsAreStoredUploadedAndMarked() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        SdkTestSupport.loginNewGuest(game);
        // Polls until the guest login row reads as sent, which only happens once the server has
        // answered the upload.
        SdkTestSupport.waitFor(() -> rows(2).contains("new_login_guest 1"));
        // the login result's 42 took the screens' rows; onLoginRsp's row came after it and waits
        assertEquals("[LOGIN_TERMS 1, LOGIN_AGREE_ENTER 1, new_login_pv 1, new_select_guest 1, new_login_guest 1,"
                + " member_login_enter 0]", rows(2).toString());
        // The last batch with clicks holds exactly the five sent names, which is why
        // member_login_enter is still at 0.
        assertEquals("[LOGIN_TERMS, LOGIN_AGREE_ENTER, new_login_pv, new_select_guest, new_login_guest]",
                clickTags().toString());
        // The guest's id is read from the user object of the newest statistics record.
        String guest = server.statistics().get(server.statistics().size() - 1).getAsJsonObject("user")
                .get("user_id").getAsString();
        // user() joins uid and user_name, so the guest id appears in both columns of the row.
        assertEquals("[" + guest + " " + guest + "]", user("member_login_enter"));

        game.findViewById(R.id.example_pay).performClick();
        // the pay screen, once the server has answered (the game's permission request is no screen)
        SdkTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null
                && shadowOf(game).peekNextStartedActivity().getComponent() != null);
        Activity pay = SdkTestSupport.openNext(game);
        // The page's script reaches the SDK through the interface registered as "velvonex"; call()
        // invokes its methods by reflection in the same way.
        Object bridge = shadowOf((WebView) pay.findViewById(com.velvonex.sdk.fanti.R.id.web_view))
                .getJavascriptInterface("velvonex");
        call(bridge, "onEvent", "recharge_pv", "");
        call(bridge, "onEvent", "record_pv", "");
        call(bridge, "onEvent", "order_status", "");
        SdkTestSupport.idle();
        // Events from the pay page are stored as type 3 and stay unsent until the pay result
        // arrives.
        assertEquals("[recharge_pv 0, record_pv 0, order_status 0]", rows(3).toString());
        assertEquals("[" + guest + " " + guest + "]", user("order_status"));
        // The pay result uploads the waiting type 3 rows, even with the declined status shown
        // here.
        call(bridge, "notifyPayResult", "{\"status_code\":0,\"msg\":\"declined\"}");
        SdkTestSupport.waitFor(() -> rows(3).toString().equals("[recharge_pv 1, record_pv 1, order_status 1]"));
        assertEquals("[recharge_pv, record_pv, order_status]", clickTags().toString());

        game.findViewById(R.id.example_facebook_dialog).performClick();
        SdkTestSupport.idle();
        // Opening the dialog stores like_pv unsent; dismissing it triggers the report.
        assertEquals("[like_pv 0]", rows(1).toString());
        ShadowDialog.getLatestDialog().dismiss();
        SdkTestSupport.waitFor(() -> rows(1).contains("like_pv 1"));
        // The first report names the event and the logged-in guest.
        JsonObject report = server.reports().get(0);
        assertEquals("like_pv " + guest, report.get("event_name").getAsString() + " " + report.get("user_id").getAsString());
    }

    @Test
    public void rowsKeepTheirTypeUnknownCodesStoreNothingAndAFailedUploadLeavesRowsUnsent() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        // The user-center page is built on its own, outside the game's flow, with only the URL
        // extra set.
        Activity page = Robolectric.buildActivity(WebActivity.class, new Intent()
                .putExtra("user_center_url", server.baseUrl() + "/uc/record")).setup().get();
        // This page's WebView has no id to look up, so it is taken as the first child of the
        // content view.
        Object bridge = shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0))
                .getJavascriptInterface("velvonex");
        call(bridge, "onEvent", "record_pv", "");
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.NEW_LOGIN_PV, game));
        // The social hub's message carries a map with context, user_id and user_name; code 6 gives
        // a share_success row of type 1.
        Map<String, Object> social = new HashMap<>();
        social.put("context", game);
        social.put("user_id", "u1");
        social.put("user_name", "n1");
        com.velvonex.sdk.facebooksocial.event.EventObservable.getInstance().notifyObservers(new EventMessage(6, social));
        // codes no observer records
        for (int code : new int[]{0, 63, 99}) {
            // Posts 0, 63 and 99 to the account hub and 10, 73 and 109 to the social hub; the
            // assertion below shows none of them adds a row.
            EventObservable.getInstance().notifyObservers(new EventMessage(code, game));
            com.velvonex.sdk.facebooksocial.event.EventObservable.getInstance().notifyObservers(new EventMessage(code + 10, social));
        }
        SdkTestSupport.idle();
        assertEquals("[share_success 0] [new_login_pv 0] [record_pv 0]", rows(1) + " " + rows(2) + " " + rows(3));

        // The port is kept so the restarted server answers at the address the SDK already uses.
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        // Each of these three triggers tries an upload while the server is down, and every row
        // stays at 0.
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.SEND_EVENT, game));
        call(bridge, "callExit");
        com.velvonex.sdk.facebooksocial.event.EventObservable.getInstance().notifyObservers(new EventMessage(13, game));
        // Gives the background uploads time to fail before the rows are read.
        Thread.sleep(500);
        SdkTestSupport.idle();
        assertEquals("[share_success 0] [new_login_pv 0] [record_pv 0]", rows(1) + " " + rows(2) + " " + rows(3));

        server = StandInServer.start(port);
        // SEND_EVENT uploads only the type 2 rows; types 1 and 3 stay unsent.
        EventObservable.getInstance().notifyObservers(new EventMessage(AccountEvent.Code.SEND_EVENT, game));
        SdkTestSupport.waitFor(() -> rows(2).contains("new_login_pv 1"));
        assertEquals("[share_success 0] [record_pv 0]", rows(1) + " " + rows(3));
        assertEquals("[new_login_pv]", clickTags().toString());
    }

    @Test
    public void aHubKeptFromBeforeDeleteObserversStillTakesAndNotifiesObservers() {
        // The hub instance is taken before deleteObservers, so the test also checks that clearing
        // it leaves the same instance working.
        for (IObservable hub : new IObservable[]{EventObservable.getInstance(),
                com.velvonex.sdk.facebooksocial.event.EventObservable.getInstance(), ObserverManager.getInstance()}) {
            hub.deleteObservers();
            List<Integer> seen = new ArrayList<>();
            hub.addObserver((observable, message) -> seen.add(message.what));
            hub.notifyObservers(new EventMessage(7, null));
            // The hub's class name is the failure message, so it tells which of the three hubs did
            // not deliver code 7.
            assertEquals(hub.getClass().getName(), "[7]", seen.toString());
        }
    }

    /**
     * Walks the statistics records in order; each record with a non-empty clicks array replaces
     * the list, so the result is the tags of the last such batch, or empty if there is none.
     */
    private List<String> clickTags() {
        List<String> tags = new ArrayList<>();
        for (JsonObject record : server.statistics()) {
            if (record.getAsJsonArray("clicks").size() > 0) {
                tags.clear();
                record.getAsJsonArray("clicks").forEach(c -> tags.add(c.getAsJsonObject().get("event_tag").getAsString()));
            }
        }
        return tags;
    }

    private static String user(String name) {
        return query("select uid, user_name from event where name = ?", name).toString();
    }

    /**
     * Ordering by id keeps insertion order; each entry reads "name is_send".
     */
    private static List<String> rows(int type) {
        return query("select name, is_send from event where type = ? order by id", String.valueOf(type));
    }

    /**
     * Opens a new DBHelper for each query and closes both it and the cursor through
     * try-with-resources; the SQL must take exactly one argument, and each row joins its first two
     * columns with a space.
     */
    private static List<String> query(String sql, String arg) {
        List<String> rows = new ArrayList<>();
        try (DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
             Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[]{arg})) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getString(1));
            }
        }
        return rows;
    }

    /**
     * Finds a public method taking as many Strings as there are arguments; for example, onEvent
     * with "recharge_pv" and "" resolves to onEvent(String, String). It then runs idle so that
     * work the call posted finishes before returning.
     */
    private static void call(Object bridge, String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method method = bridge.getClass().getMethod(name, types);
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
        SdkTestSupport.idle();
    }
}
