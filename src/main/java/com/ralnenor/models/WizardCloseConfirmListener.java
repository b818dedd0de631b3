/*
 * The "Yes" button of the close-wizard prompt clears the cancelled flag, then closes the wizard
 * through reader.closeBluetoothPrompt.
 */
package com.ralnenor.models;

import android.content.DialogInterface;

class WizardCloseConfirmListener implements DialogInterface.OnClickListener
{

    final WizardNextClickListener owner;

    WizardCloseConfirmListener(WizardNextClickListener owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.cancelled.set(false);

        owner.reader.closeBluetoothPrompt();
    }
}
