/*
 * Presses the example game's exit button three times, each time opening a fresh ExitActivity, and
 * checks what the game shows and whether it finishes. Continue appends an "exit: 15" line. Back
 * adds nothing and leaves the game up. Exit appends "exit: 14" and finishes the game. Each
 * screen's result reaches the game only through returnResult, which passes the screen's result
 * code and intent to the game's shadow.
 */
package com.velvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelvero.GYSplashActivity;
import com.velvonex.sdk.fanti.R;
import com.velvonex.sdk.ui.account.ExitActivity;
import com.velvonex.stubserver.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The example's exit button opens ExitActivity; continue gives 15, back nothing, exit 14. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    /**
     * Started before each test and stopped in tearDown once no HTTP call is in flight.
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
    public void continueBackAndExit() throws Exception {
        GYSplashActivity game = SdkTestSupport.startGame();
        TextView shown = game.findViewById(com.pelvero.R.id.example_result);

        Activity exit = pressExit(game);
        exit.findViewById(R.id.velvonex_continue_game).performClick();
        SdkTestSupport.returnResult(game, exit);
        // The assertion message is the whole shown text, so a failure prints every line the game
        // has written.
        assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("exit: 15 \n"));

        exit = pressExit(game);
        exit.onBackPressed();
        assertTrue(exit.isFinishing());
        String before = shown.getText().toString();
        SdkTestSupport.returnResult(game, exit);
        // Back must yield no line at all: the text before and after the returned result has to
        // match exactly.
        assertEquals(before, shown.getText().toString());
        assertFalse(game.isFinishing());

        exit = pressExit(game);
        exit.findViewById(R.id.velvonex_exit_game).performClick();
        SdkTestSupport.returnResult(game, exit);
        assertTrue(shown.getText().toString(), shown.getText().toString().endsWith("exit: 14 \n"));
        assertTrue(game.isFinishing());
    }

    /**
     * Clicks exit, builds the screen the game started last, and fails unless that screen is
     * ExitActivity.
     */
    private static Activity pressExit(GYSplashActivity game) throws Exception {
        game.findViewById(com.pelvero.R.id.example_exit).performClick();
        Activity exit = SdkTestSupport.openNext(game);
        assertEquals(ExitActivity.class, exit.getClass());
        return exit;
    }
}
