/*
 * Key listener for the wizard dialog. A back press, when dialogShowing is false, opens a
 * non-cancelable prompt asking whether to close the wizard and sets the flag, so further back
 * presses don't stack prompts. The Yes button's WizardKeyCloseListener clears the flag and closes
 * the reader's Bluetooth prompt.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnenor.models.BluetoothReader;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PromptState implements DialogInterface.OnKeyListener {
    final BluetoothReader reader;
    /**
     * Flag shared with the creator of this listener, true while a close prompt is on screen.
     */
    final AtomicBoolean   dialogShowing;

    public PromptState(BluetoothReader reader, AtomicBoolean dialogShowing) {
        this.reader = reader;
        this.dialogShowing = dialogShowing;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Prompt to close
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !dialogShowing.get()) {
            // Built on the reader's context. Any other key, or a back press while a prompt is up,
            // returns false, leaving the event to the dialog.
            AlertDialog prompt = new AlertDialog.Builder(BluetoothReader.getContext(reader))
                    .setTitle("Bluetooth Linking Wizard")
                    .setMessage("Linking has not completed. Do you wish to close the wizard?")
                    .setNegativeButton("No", new DialogDismissListener(this))
                    .setPositiveButton("Yes", new WizardKeyCloseListener(this))
                    .create();

            // User cannot dismiss this one with back button
            prompt.setCancelable(false);
            prompt.show();

            // Prompt is on screen now
            dialogShowing.set(true);

            // Back key handled
            return true;
        }
        else
            return false;
    }
}
