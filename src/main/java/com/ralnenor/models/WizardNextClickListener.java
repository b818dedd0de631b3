/*
 * Handles the wizard's Next/Close button. When state.advance() returns true, the pager moves to
 * the new state.position. Otherwise a non-cancelable prompt asks whether to close the unfinished
 * wizard, and the cancelled flag stays set until one of the prompt's buttons clears it.
 */
package com.ralnenor.models;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

class WizardNextClickListener implements View.OnClickListener
{

    final BluetoothReader reader;
    final WizardState state;
    final ViewPager pager;
    final AtomicBoolean cancelled;

    WizardNextClickListener(BluetoothReader reader, WizardState state, ViewPager pager, AtomicBoolean cancelled) {

        this.reader = reader;
        this.state = state;
        this.pager = pager;
        this.cancelled = cancelled;
    }

    @Override
    public void onClick(View v) {

        if (state.advance()) {

            pager.setCurrentItem(state.position);

        } else {

            AlertDialog alertDialog = new AlertDialog.Builder(reader.context).setTitle("Bluetooth Linking Wizard").setMessage("Linking has not completed. Do you wish to close the wizard?").setNegativeButton("No", new WizardCancelListener(this)).setPositiveButton("Yes", new WizardCloseConfirmListener(this)).create();

            alertDialog.setCancelable(false);
            alertDialog.show();

            cancelled.set(true);
        }
    }
}
