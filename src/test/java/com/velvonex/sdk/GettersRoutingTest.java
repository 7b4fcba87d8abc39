/*
 * Checks the SDK's getters and its result routing. The first test compares the app id, pay sign
 * and channel with the shipped properties file. It checks the stored IP address and that the
 * device info carries it, then reads the user type before init, after init and after a guest
 * login. The second test inits the SDK on a bare Activity and registers login, exit and Facebook
 * share callbacks. It then feeds onActivityResult the request codes 1001, 1002, 1000 and 64207 to
 * see which callback each reaches.
 */
package com.velvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.NativeProtocol;
import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.common.DeviceInfo;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.logic.AccountManager;
import com.velvonex.sdk.utils.StringUtil;
import com.velvonex.stubserver.StandInServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** The getters, and onActivityResult handing each result to the action of its request code. */
@RunWith(RobolectricTestRunner.class)
public class GettersRoutingTest {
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
    public void gettersFromSettingsDeviceAndAccount() throws Exception {
        ISDKInterfaces sdk = VelvonexSDK.newInstance();
        // The type is -1 before any login; the init done by the game's onCreate leaves it there.
        assertEquals(-1, sdk.getUserType());

        GYSplashActivity game = SdkTestSupport.startGame();
        assertEquals(-1, sdk.getUserType());
        Properties settings = new Properties();
        // This relative path resolves against the working directory, which must be the module
        // directory.
        try (FileInputStream in = new FileInputStream("src/main/assets/velvonex_sdk.properties")) {
            settings.load(in);
        }
        assertEquals(settings.getProperty("app_id"), sdk.getAppId());
        assertEquals(settings.getProperty("pay_sign"), sdk.getPaySign());
        assertEquals(settings.getProperty("channel"), sdk.getChannelId());

        // the host's first IPv4 interface address, else the Wi-Fi one; kept for the device facts requests carry
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A known Wi-Fi address gives a value to compare against when the host supplies no usable
        // interface address.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        sdk.getIPAddress();
        String ip = StringUtil.getStoredIPAddress();
        InetAddress found = InetAddress.getByName(ip);
        // Either the Wi-Fi value came through, or the stored address is a non-loopback one owned
        // by a local interface; which case applies depends on the machine running the test.
        assertTrue(ip, ip.equals("10.1.2.3") || !found.isLoopbackAddress() && NetworkInterface.getByInetAddress(found) != null);
        // The same string must appear as "ip" in the device info built afterwards.
        assertEquals(ip, DeviceInfo.getInstance(game).getDeviceInfoNewAgain().getString("ip"));

        // a guest logs in: the stored account's type
        AccountManager.newInstance(game).confirmProtocol();
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        final Activity index = SdkTestSupport.openNext(game);
        index.findViewById(R.id.fastlogin_img).performClick();
        SdkTestSupport.waitFor(() -> index.isFinishing());
        SdkTestSupport.returnResult(game, index);
        // The expected type is the one the server recorded for the session's account, so the
        // getter must match the server's answer.
        assertEquals(server.accountOfSession(AccountManager.newInstance(game).getUser().getSessionId()).type, sdk.getUserType());
    }

    @Test
    public void resultsGoToTheActionOfTheirRequestCode() throws Exception {
        // Only INTERNET is granted, and init on this bare Activity still calls back 100 before
        // returning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ISDKInterfaces sdk = VelvonexSDK.newInstance();
        final List<String> got = new ArrayList<>();
        sdk.init(game, (code, data) -> got.add("init " + code));
        assertEquals("[init 100]", got.toString());
        got.clear();
        sdk.login((code, data) -> got.add("login " + code));
        sdk.exit((code, data) -> got.add("exit " + code));
        // The share starts Facebook's web dialog for a result; that started intent is taken next
        // to build the cancel reply.
        sdk.facebookShare("https://www.example.com/game", "t", "d", "https://www.example.com/i.png",
                (code, data) -> got.add("share " + code));
        // One result intent with status_code 15 serves every routed code, and each callback
        // reports that value.
        Intent result = new Intent().putExtra("status_code", 15);
        // what Facebook's web dialog hands back when the player closes it
        Intent closed = NativeProtocol.createProtocolResultIntent(shadowOf(game).getNextStartedActivityForResult().intent,
                null, new FacebookOperationCanceledException());

        // Request code 1001 reaches none of the registered callbacks, so nothing is recorded.
        sdk.onActivityResult(1001, Activity.RESULT_OK, result);
        assertEquals("[]", got.toString());
        sdk.onActivityResult(1002, Activity.RESULT_OK, result);
        assertEquals("[exit 15]", got.toString());
        // Request code 1002 went to exit, and 1000 goes to login; both report the 15 from the
        // intent.
        sdk.onActivityResult(1000, Activity.RESULT_OK, result);
        assertEquals("[exit 15, login 15]", got.toString());
        // Request code 64207 routes to the share callback, and the cancelled protocol result comes
        // out as code 301.
        sdk.onActivityResult(64207, Activity.RESULT_CANCELED, closed);
        assertEquals("[exit 15, login 15, share 301]", got.toString());
    }
}
