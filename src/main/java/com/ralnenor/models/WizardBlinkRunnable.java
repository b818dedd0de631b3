/*
 * One tick of the linking wizard, posted to a Handler by LinkWizardBlinkTask. It swaps which of
 * the two images is visible. On wizard page 1 it also counts ticks in which owner.items keeps the
 * same size, and restarts reader discovery on the 40th such tick.
 */
package com.ralnenor.models;

import android.view.View;

import com.ralnenor.util.Logger;

class WizardBlinkRunnable implements Runnable
{

    final LinkWizardBlinkTask owner;

    WizardBlinkRunnable(LinkWizardBlinkTask owner) {

        this.owner = owner;
    }

    @Override
    public void run() {

        if (owner.visible) {

            owner.imageOn.setVisibility(View.VISIBLE);
            owner.imageOff.setVisibility(View.GONE);

            owner.visible = false;

        } else {

            owner.imageOn.setVisibility(View.GONE);
            owner.imageOff.setVisibility(View.VISIBLE);

            owner.visible = true;
        }

        if (owner.state.position == 1) {

            owner.tick++;

            if (owner.lastCount == owner.items.size()) {

                // Trace with no change in size: ticks 1 to 39 do nothing, tick 40 restarts the
                // search, and tick 41 resets the count to 0. A silent search therefore restarts
                // every 41 ticks.
                if (owner.tick > 40) {

                    owner.tick = 0;

                } else if (owner.tick == 40) {

                    Logger.log("Resetting linking wizard");

                    owner.layout.setVisibility(View.VISIBLE);
                    owner.statusText.setText("Searching for Bluetooth Reader...");

                    owner.reader.discoveredReaders.clear();
                    owner.reader.startDiscovery();
                }

            } else {

                owner.lastCount = owner.items.size();
                owner.tick = 0;
            }
        }
    }
}
