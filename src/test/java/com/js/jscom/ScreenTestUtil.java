package com.js.jscom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Drives BasicDialogBuilder dialogs and waits for the app's background tasks. */
public class ScreenTestUtil {

    /** Runs the main looper until the condition holds (AsyncTasks and DbAdapter's worker run on real threads). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each an idle and a 10 ms sleep that lets the worker threads move;
        // the assert after the loop fails a condition that never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the latest dialog (setItems). */
    public static ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The setItems list is the first child of the dialog's content container.
        return (ListView) ((ViewGroup) dialog.findViewById(R.id.Dialog_ContextContain)).getChildAt(0);
    }

    public static void clickDialogItem(int position) {
        // The position is passed as the row id as well.
        dialogList().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
