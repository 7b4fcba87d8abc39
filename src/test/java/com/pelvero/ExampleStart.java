package com.pelvero;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvonex.sdk.configuration.CoreConfig;
import com.velvonex.stubserver.StandInServer;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start of the example game (README's start command), not a test: under Robolectric and against the
 * stand-in server it goes through the permission gate into GYSplashActivity, prints what that screen
 * shows, presses login and prints the screen the SDK opens. Surefire leaves it out of the normal run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void start() throws Exception {
        // the stand-in server listens where the SDK's settings point
        int port = URI.create(CoreConfig.getInstance(RuntimeEnvironment.getApplication()).getServerAddress()).getPort();
        // URI.getPort gives -1 when the address names no port.
        StandInServer server = StandInServer.start(port);
        try {
            // Granted before the gate is built, so PermissionActivity finds them already held when
            // it starts.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.RECEIVE_SMS);

            PermissionActivity gate = Robolectric.buildActivity(PermissionActivity.class).setup().get();
            // Robolectric records started Intents instead of launching them, so each next screen
            // is built by hand from the recorded Intent.
            Intent enter = shadowOf(gate).getNextStartedActivity();
            System.out.println("== PermissionActivity: permissions granted, starts "
                    + enter.getComponent().getClassName() + ", finishing = " + gate.isFinishing());

            GYSplashActivity game = Robolectric.buildActivity(GYSplashActivity.class, enter).setup().get();
            // Runs the messages posted to the main looper, so the screen is printed in its settled
            // state.
            idle();
            print(game);

            System.out.println("-- press \"" + ((Button) game.findViewById(R.id.example_login)).getText() + "\"");
            game.findViewById(R.id.example_login).performClick();
            idle();
            Intent next = shadowOf(game).getNextStartedActivity();
            if (next == null) {
                System.out.println("   (no screen started)");
            } else {
                // The class is loaded by name from the Intent; asSubclass throws
                // ClassCastException if it is not an Activity.
                Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(screen, next).setup().get());
            }
        } finally {
            server.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + " shows:");
        printViews(activity.getWindow().getDecorView(), "   ");
    }

    private static void printViews(View view, String indent) {
        // INVISIBLE and GONE views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                // The order matters because CompoundButton extends Button, which extends TextView.
                // For example, a checked box "Remember" prints "[x] Remember", a button "Login"
                // prints "[Login]", and plain text gets the indent repeated after each line break.
                String line = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text
                        : view instanceof Button ? "[" + text + "]" : text.replace("\n", "\n" + indent);
                System.out.println(indent + line);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
