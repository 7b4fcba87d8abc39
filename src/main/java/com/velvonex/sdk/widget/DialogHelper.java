/*
 * Keeps the progress dialog in a static field, so one screen can hide a dialog that another screen
 * showed; it also builds a pay result dialog that closes itself. showProgressDialog first hides
 * any earlier dialog, and hideProgressDialog clears the field even when dismiss fails, so the
 * field holds at most the last dialog shown. The pay result dialog runs its countdown on a
 * main-looper Handler, and both the timeout and the OK button lead to one shared finish step.
 */
package com.velvonex.sdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.velvonex.sdk.utils.Log;

/**
 * The SDK's one progress dialog, and the pay result dialog.
 */
public class DialogHelper {

    /**
     * Length of the countdown; it is also the first text shown, "3s".
     */
    private static final int PAY_RESULT_SECONDS = 3;

    private static ProgressDialog sProgressDialog;

    /**
     * Called when the pay result dialog has closed.
     */
    public interface CountdownListener {
        void onFinished();
    }

    /**
     * Replaces any progress dialog still shown; it cannot be cancelled by the user.
     */
    public static void showProgressDialog(Context context, String message) {
        hideProgressDialog();
        // A finishing Activity cannot host a new window, so no dialog is made for it. The field
        // stays null from the hide above.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog.show();
        sProgressDialog = dialog;
    }

    public static void showProgressDialog(Context context, int resId) {
        showProgressDialog(context, context.getString(resId));
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null) {
            try {
                if (sProgressDialog.isShowing()) {
                    sProgressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // Its window went away with its Activity.
                Log.w("DialogHelper hideProgressDialog, " + e.getMessage());
            }
            // Cleared even after a failed dismiss, so the next call does not try the dead window
            // again.
            sProgressDialog = null;
        }
    }

    /**
     * Shows msg with a success (200) or failure icon and a countdown of three seconds; then, or
     * when OK is pressed, the dialog closes and the listener is called once.
     */
    public static void showPayResultDialog(Context context, int resultCode, String msg,
                                           final CountdownListener listener) {
        // The ticks run on the main thread, where setMessage and dismiss belong.
        final Handler handler = new Handler(Looper.getMainLooper());
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(resultCode == 200 ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
                .setTitle(msg)
                .setMessage(PAY_RESULT_SECONDS + "s")
                .setCancelable(false)
                .create();
        final Runnable finish = new Runnable() {
            private boolean finished;

            @Override
            public void run() {
                // The OK press and the last tick can both reach this point; the flag makes sure
                // the dialog closes and the listener runs only once.
                if (finished) {
                    return;
                }
                finished = true;
                // Drops the pending tick when OK ends the dialog early, so the countdown stops.
                handler.removeCallbacksAndMessages(null);
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (listener != null) {
                    listener.onFinished();
                }
            }
        };
        // The button is added before show(), which AlertDialog needs to lay it out.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish.run();
                    }
                });
        dialog.show();
        handler.postDelayed(new Runnable() {
            private int secondsLeft = PAY_RESULT_SECONDS;

            @Override
            public void run() {
                // Trace with 3: the tick at 1s sets "2s", the tick at 2s sets "1s", and the tick
                // at 3s reaches 0 and finishes.
                secondsLeft--;
                if (secondsLeft <= 0) {
                    finish.run();
                } else {
                    dialog.setMessage(secondsLeft + "s");
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }
}
