/*
 * Answers "Yes" on the back-key prompt: it clears the cancelled flag, then closes the wizard
 * through reader.closeBluetoothPrompt.
 */
package com.ralnenor.models;

import android.content.DialogInterface;

class WizardKeyCloseListener implements DialogInterface.OnClickListener
{

    final WizardKeyListener owner;

    WizardKeyCloseListener(WizardKeyListener owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.cancelled.set(false);

        owner.reader.closeBluetoothPrompt();
    }
}
