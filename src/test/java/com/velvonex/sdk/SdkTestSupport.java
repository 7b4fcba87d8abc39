package com.velvonex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.pelvero.GYSplashActivity;
import com.velvonex.stubserver.StandInServer;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared by the tests: the stand-in server on the settings' address, a fresh SDK for each test (Robolectric keeps
 * static fields between tests, so the SDK's singletons are cleared), the example game started through its own
 * onCreate, and screens run and their results handed back as Android does.
 */
public final class SdkTestSupport {

    private static final String[] SINGLETONS = {
            "com.velvonex.sdk.VelvonexSDK", "com.velvonex.sdk.action.AccountAction", "com.velvonex.sdk.action.PayAction",
            "com.velvonex.sdk.action.ExitAction", "com.velvonex.sdk.facebooksocial.action.FacebookSocialAction",
            "com.velvonex.sdk.configuration.ActionClassConfiguration", "com.velvonex.sdk.configuration.CoreConfig",
            "com.velvonex.sdk.configuration.PayConfiguration", "com.velvonex.sdk.configuration.InternationalConfig",
            "com.velvonex.sdk.common.SdkInfo", "com.velvonex.sdk.common.DeviceInfo", "com.velvonex.sdk.db.EventDao",
            "com.velvonex.sdk.logic.AccountManager", "com.velvonex.sdk.utils.CacheUtil"};

    private SdkTestSupport() {
    }

    /** Clears the SDK's singletons and starts the stand-in server where the shipped settings point. */
    public static StandInServer freshSdkAndServer() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().isAssignableFrom(type)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("src/main/assets/velvonex_sdk.properties")) {
            settings.load(in);
        }
        return StandInServer.start(URI.create(settings.getProperty("server_address")).getPort());
    }

    /** The example game, entered with its permissions granted: its onCreate inits the SDK. */
    public static GYSplashActivity startGame() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS, Manifest.permission.INTERNET);
        GYSplashActivity game = Robolectric.buildActivity(GYSplashActivity.class).setup().get();
        idle();
        return game;
    }

    /** Runs the main looper until the condition holds (answers of the server arrive on it), at most 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Stops the server once the SDK is quiet, running what is left while this test still runs: work that reached the
     * main looper later would run while Robolectric sets up the next test, with no application. The timers of the
     * screens, views and dialogs are cancelled (their ticks post to the main looper), then the main looper runs until
     * no OkHttp call is in flight twice in a row: one answered has posted its callback first, one just handed to a
     * dispatcher thread shows there as work.
     */
    public static void stopAfterAnswers(StandInServer server) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cancelTimers();
        Thread.sleep(50);
        final int[] quiet = {0};
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                quiet[0] = httpInFlight() ? 0 : quiet[0] + 1;
                return quiet[0] == 2;
            }
        });
        server.stop();
    }

    /** Cancels the Timer fields of the SDK's screens, their views and the dialogs shown. */
    private static void cancelTimers() throws IllegalAccessException {
        List<Object> owners = new ArrayList<Object>(ShadowDialog.getShownDialogs());
        for (Stage stage : Stage.values()) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                owners.add(activity);
                addViews(activity.getWindow().getDecorView(), owners);
            }
        }
        for (Object owner : owners) {
            for (Class<?> type = owner.getClass(); type.getName().startsWith("com.velvonex"); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (field.getType() == Timer.class) {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(owner);
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        }
    }

    private static void addViews(View view, List<Object> owners) {
        if (view.getClass().getName().startsWith("com.velvonex")) {
            owners.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addViews(((ViewGroup) view).getChildAt(i), owners);
            }
        }
    }

    /** OkHttp names a dispatcher thread after the call it runs; an idle one waits in the pool for work. */
    private static boolean httpInFlight() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            String name = thread.getKey().getName();
            boolean waiting = false;
            for (StackTraceElement frame : thread.getValue()) {
                waiting |= frame.getMethodName().equals("getTask");
            }
            if (name.startsWith("OkHttp http") || (name.equals("OkHttp Dispatcher") && !waiting)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen that was started last from the given activity. */
    public static Activity openNext(Activity from) throws Exception {
        Intent next = shadowOf(from).peekNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
        }
        shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished screen's result to the game, as Android does for a screen started for a result. */
    public static void returnResult(Activity game, Activity screen) {
        ShadowActivity shadow = shadowOf(screen);
        Intent started = screen.getIntent();
        shadowOf(game).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** The example game with a new guest logged in through the SDK screens (consent, fast login) and onLoginRsp done. */
    public static GYSplashActivity loggedInGuest() throws Exception {
        GYSplashActivity game = startGame();
        loginNewGuest(game);
        return game;
    }

    /** What the example game shows of its callbacks ("call: code message" lines). */
    public static String shown(Activity game) {
        return ((android.widget.TextView) game.findViewById(com.pelvero.R.id.example_result)).getText().toString();
    }

    /** Logs a new guest in from the game's login button (consent, index, fast login) and hands the result back. */
    public static void loginNewGuest(Activity game) throws Exception {
        game.findViewById(com.pelvero.R.id.example_login).performClick();
        Activity consent = openNext(game);
        ((CompoundButton) consent.findViewById(com.velvonex.sdk.fanti.R.id.left_protocol_checkbox)).setChecked(true);
        ((CompoundButton) consent.findViewById(com.velvonex.sdk.fanti.R.id.right_protocol_checkbox)).setChecked(true);
        consent.findViewById(com.velvonex.sdk.fanti.R.id.confirm).performClick();
        final Activity index = openNext(game);
        index.findViewById(com.velvonex.sdk.fanti.R.id.fastlogin_img).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return index.isFinishing();
            }
        });
        returnResult(game, index);
    }
}
