/*
 * Answers "No" on the prompt opened by the back key by clearing the cancelled flag, so the wizard
 * stays open.
 */
package com.ralnenor.models;

import android.content.DialogInterface;

class WizardKeyCancelListener implements DialogInterface.OnClickListener
{

    final WizardKeyListener owner;

    WizardKeyCancelListener(WizardKeyListener owner) {

        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.cancelled.set(false);
    }
}
