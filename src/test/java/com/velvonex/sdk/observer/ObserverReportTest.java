package com.velvonex.sdk.observer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.gson.JsonObject;
import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.SdkTestSupport;
import com.velvonex.sdk.VelvonexSDK;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's lifecycle, login, role uploads, tracked event and paid order reach the statistics server, AppsFlyer and
 * Facebook app events. Their servers don't run here: what reaches each library is read from its state and debug log.
 */
@RunWith(RobolectricTestRunner.class)
public class ObserverReportTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
        AppsFlyerLib.getInstance().setDebugLog(true);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
    }

    @Test
    public void gameReportsLifecycleLoginRolesTrackedEventAndPurchase() throws Exception {
        ShadowLog.clear();
        GYSplashActivity game = SdkTestSupport.startGame();
        SdkTestSupport.waitFor(() -> events().contains("active"));
        assertEquals(DeviceInfo.getInstance(game).getDeviceUUID(),
                AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
        assertEquals("SampleAppsFlyerKey", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.AF_KEY));
        // the observer's own activation, not the one Facebook logs on resume with its launch source
        waitForLog("AppEvents", "\"_eventName\":\"fb_mobile_activate_app\"(?!.*fb_mobile_launch_source)");

        // 2 and 3: Facebook's app events answer that they track the activity themselves
        ShadowLog.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        waitForLog("AppEventsLogger", "call deactivateApp,");
        waitForLog("AppEventsLogger", "call activateApp explicitly");

        SdkTestSupport.loginNewGuest(game);
        SdkTestSupport.waitFor(() -> events().contains("login"));
        String guest = value("login", "user", "user_id");
        assertEquals("tourist", value("login", "user", "user_from"));
        waitForLog("AppsFlyer", "sendTrackingWithEvent: af_login");
        waitForLog("AppEvents", "\"_eventName\":\"login_success\"");

        game.findViewById(R.id.example_upload_role).performClick();
        SdkTestSupport.waitFor(() -> events().size() == 3);
        // one at a time, since requests in flight together may arrive in either order; 7 sends nothing
        int[] actions = {Constants.EventCode.ON_ROLE_CREATE, Constants.EventCode.ON_ROLE_UPDATE, Constants.EventCode.ON_CHARGE_REQUEST};
        int[] recorded = {4, 5, 5};
        for (int i = 0; i < actions.length; i++) {
            Bundle data = new Bundle();
            data.putInt("action", actions[i]);
            data.putString("role_id", "10001");
            data.putString("role_rank", "13");
            VelvonexSDK.newInstance().uploadUserData(data);
            final int count = recorded[i];
            SdkTestSupport.waitFor(() -> events().size() == count);
        }
        Thread.sleep(300);
        SdkTestSupport.idle();
        assertEquals("[active, login, enter_game, create_role, role_update]", events().toString());
        for (String event : new String[]{"enter_game", "create_role", "role_update"}) {
            assertEquals(guest + " 10001", value(event, "user", "user_id") + " " + value(event, "role", "role_id"));
        }
        assertEquals("13", value("role_update", "role", "role_level"));

        game.findViewById(R.id.example_track_event).performClick();
        waitForLog("AppsFlyer", "sendTrackingWithEvent: example_tutorial_done");

        // 4: the web pay page reports the order paid; the sample's amount "1" is 0.01
        game.findViewById(R.id.example_pay).performClick();
        // the pay screen, once the server has answered (the game's permission request is no screen)
        SdkTestSupport.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null
                && shadowOf(game).peekNextStartedActivity().getComponent() != null);
        Activity pay = SdkTestSupport.openNext(game);
        Object bridge = shadowOf((WebView) pay.findViewById(com.velvonex.sdk.fanti.R.id.web_view))
                .getJavascriptInterface("velvonex");
        Method notify = bridge.getClass().getMethod("notifyPayResult", String.class);
        notify.setAccessible(true);
        notify.invoke(bridge, "{\"status_code\":1,\"msg\":\"paid\"}");
        waitForLog("AppsFlyer", "sendTrackingWithEvent: af_purchase");
        waitForLog("AppsFlyer", "af_revenue.{0,2}:0\\.01");
        waitForLog("AppEvents", "\"_eventName\":\"fb_mobile_purchase\",");
        waitForLog("AppEvents", "\"_valueToSum\":0\\.01,\"fb_content_type\":\"60 Gems\",\"fb_currency\":\"USD\"");
    }

    @Test
    public void unknownCodesAndOtherActionsReportNothing() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        SdkTestSupport.waitFor(() -> events().contains("active"));
        Bundle data = new Bundle();
        data.putString("role_id", "10001");
        VelvonexSDK.newInstance().uploadUserData(data);
        data.putInt("action", Constants.EventCode.ON_APPLICATION_CREATE);
        VelvonexSDK.newInstance().uploadUserData(data);
        // codes no reporter handles, and 7 (charge request) that the statistics observer only logs
        for (int code : new int[]{0, 6, 7, 10, 13, 42}) {
            ObserverManager.getInstance().notifyObservers(new EventMessage(code, game));
        }
        Thread.sleep(500);
        SdkTestSupport.idle();
        assertEquals("[active]", events().toString());
    }

    /** The statistics records that carry an analysis event (click uploads carry none), and their events. */
    private List<JsonObject> analysis() {
        List<JsonObject> records = new ArrayList<>();
        for (JsonObject record : server.statistics()) {
            if (record.getAsJsonObject("analysis_data").has("event")) {
                records.add(record);
            }
        }
        return records;
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (JsonObject record : analysis()) {
            events.add(record.getAsJsonObject("analysis_data").get("event").getAsString());
        }
        return events;
    }

    private String value(String event, String section, String key) {
        return analysis().get(events().indexOf(event)).getAsJsonObject(section).get(key).getAsString();
    }

    /** Waits for a log line of the tag that the regular expression finds. */
    private static void waitForLog(final String tag, final String text) throws Exception {
        SdkTestSupport.waitFor(() -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.contains(tag) && Pattern.compile(text).matcher(item.msg).find()) {
                    return true;
                }
            }
            return false;
        });
    }
}
