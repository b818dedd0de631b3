/*
 * Intercepts the back key on the linking wizard and asks for confirmation instead of letting it
 * close. The cancelled flag marks a pending prompt: it is set after the prompt is shown and
 * cleared by either of the prompt's button listeners.
 */
package com.ralnenor.models;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

class WizardKeyListener implements DialogInterface.OnKeyListener
{

    final BluetoothReader reader;
    final AtomicBoolean cancelled;

    WizardKeyListener(BluetoothReader reader, AtomicBoolean cancelled) {

        this.reader = reader;
        this.cancelled = cancelled;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        // For any other key, or while the flag is set, false is returned and the dialog's default
        // key handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelled.get()) {
            AlertDialog alertDialog = new AlertDialog.Builder(reader.context).setTitle("Bluetooth Linking Wizard").setMessage("Linking has not completed. Do you wish to close the wizard?").setNegativeButton("No", new WizardKeyCancelListener(this)).setPositiveButton("Yes", new WizardKeyCloseListener(this)).create();

            // The prompt is not cancelable, so it goes away only through its buttons, and those
            // are what clear the flag.
            alertDialog.setCancelable(false);
            alertDialog.show();

            cancelled.set(true);

            return true;
        }

        return false;
    }
}
