/*
 * Tests SDK init under varied settings by shadowing AssetManager. The settings file can be left as
 * shipped, replaced with edited text, or made to be missing. The first test covers a null context
 * (101), a non-Activity context (ClassCastException), debug_mode=true turning on both debug flags,
 * and a second init answering "already init". The second test runs the example game with no
 * settings file, checks that it shows init 101 and keeps working, then points the exit action at a
 * class that does not load and expects 101 naming that class.
 */
package com.velvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;

import com.pelvero.GYSplashActivity;
import com.pelvero.R;
import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.sdk.iapi.callback.ApiCallBack;
import com.velvonex.sdk.iapi.callback.InitResult;
import com.velvonex.sdk.iapi.common.ISDKInterfaces;
import com.velvonex.sdk.utils.Constants;
import com.velvonex.stubserver.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Init's branches and the configuration's (null or non-Activity context, debug mode, already init, missing file, bad class). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InitConfigTest.SettingsShadow.class)
public class InitConfigTest {
    private StandInServer server;
    /**
     * Holds the latest init callback's code and message; each callback overwrites both slots.
     */
    private final String[] last = new String[2];

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.freshSdkAndServer();
    }

    @After
    public void tearDown() throws Exception {
        SdkTestSupport.stopAfterAnswers(server);
        // Constants.DEBUG and the shadow's settings are static, so they are reset before the next
        // test.
        Constants.DEBUG = false;
        SettingsShadow.settings = null;
    }

    @Test
    public void nullContextDebugModeFromSettingsAndSecondInit() throws Exception {
        ISDKInterfaces sdk = VelvonexSDK.newInstance();
        sdk.init(null, callBack());
        // The code and message are joined so that one comparison checks both.
        assertEquals("101 VelvonexSDK init fail,context can not be null", last[0] + " " + last[1]);
        // not an Activity: the permission request's cast fails and the SDK stays uninitialised
        assertThrows(ClassCastException.class, () -> sdk.init(RuntimeEnvironment.getApplication(), callBack()));

        // The text is the shipped file with one edit, so only debug_mode differs.
        SettingsShadow.settings = shipped().replace("debug_mode=false", "debug_mode=true");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.init(game, callBack());
        assertEquals("100 VelvonexSDK init success", last[0] + " " + last[1]);
        // Debug mode read from the settings turns on both the SDK's flag and the static
        // Constants.DEBUG; setDebugModel(false) clears both.
        assertTrue(sdk.getDebugModel() && Constants.DEBUG);
        sdk.setDebugModel(false);
        assertFalse(sdk.getDebugModel() || Constants.DEBUG);

        sdk.init(game, callBack());
        // A second init still answers 100, with its own message.
        assertEquals("100 VelvonexSDK is already init", last[0] + " " + last[1]);
    }

    @Test
    public void missingSettingsOrUnloadableActionIs101() throws Exception {
        // the example game without the settings file shows the 101 and stays up through pause, exit and a result
        SettingsShadow.settings = "";
        // With settings set to "", opening the asset throws FileNotFoundException, so the game's
        // own init fails.
        ActivityController<GYSplashActivity> started = Robolectric.buildActivity(GYSplashActivity.class).setup();
        GYSplashActivity game = started.get();
        // The exit and login clicks, a result for request code 1000, and a pause and resume all
        // run with no initialised SDK; none of them may finish the game.
        game.findViewById(R.id.example_exit).performClick();
        game.findViewById(R.id.example_login).performClick();
        shadowOf(game).callOnActivityResult(1000, Activity.RESULT_OK, new Intent());
        started.pause().resume();
        String shown = SdkTestSupport.shown(game);
        // The 101 message names the settings file, and the last line is login's answer "1 sdk not
        // init yet".
        assertTrue(shown, shown.startsWith("init: 101 ") && shown.contains(CoreConfig.SETTINGS_FILE));
        assertTrue(shown, shown.endsWith("login: 1 sdk not init yet\n") && !game.isFinishing());
        // a failed init leaves the SDK uninitialised: a second init tries again
        ISDKInterfaces sdk = VelvonexSDK.newInstance();
        sdk.init(game, callBack());
        assertEquals("101", last[0]);

        // Restarting the server also clears the SDK's singletons, so the next init begins from an
        // empty state.
        server.stop();
        server = SdkTestSupport.freshSdkAndServer();
        // Renaming the exit action's class to one that does not load makes init answer 101 with
        // that class name in the message.
        SettingsShadow.settings = shipped().replace("action.ExitAction", "action.NoExitAction");
        VelvonexSDK.newInstance().init(game, callBack());
        assertEquals("101", last[0]);
        assertTrue(last[1], last[1].contains("com.velvonex.sdk.action.NoExitAction"));
    }

    private static String shipped() throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/velvonex_sdk.properties")), StandardCharsets.UTF_8);
    }

    /**
     * data.getMessage() requires every InitResult passed here to be non-null.
     */
    private ApiCallBack<InitResult> callBack() {
        return (code, data) -> {
            last[0] = String.valueOf(code);
            last[1] = data.getMessage();
        };
    }

    /** The app's assets with the settings file replaced: settings null keeps the shipped file, "" removes it. */
    @Implements(AssetManager.class)
    public static class SettingsShadow extends ShadowArscAssetManager14 {
        /**
         * Any other text is served, encoded as UTF-8, as the whole settings file. The field is
         * static, so the test sets it without reaching the shadow instance, and it applies to
         * every AssetManager.
         */
        static String settings;

        @RealObject
        private AssetManager assets;

        @Implementation
        protected InputStream open(String fileName) throws IOException {
            // With no override, or for any other file name, the call goes to AssetManager's real
            // open through the reflector, so only the settings file is altered.
            if (settings == null || !CoreConfig.SETTINGS_FILE.equals(fileName)) {
                return reflector(AssetsReflector.class, assets).open(fileName);
            }
            if (settings.isEmpty()) {
                throw new FileNotFoundException(fileName);
            }
            return new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8));
        }
    }

    @ForType(AssetManager.class)
    interface AssetsReflector {
        @Direct
        InputStream open(String fileName) throws IOException;
    }
}
