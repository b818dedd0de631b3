package com.ralnenor.models;

import java.util.TimerTask;

/**
 * Periodic check that repeats the current default-settings step when it has not moved since the
 * last run.
 */
class LinkTimeoutTask extends TimerTask
{

    final BluetoothReader reader;

    // Reader's progress count seen on the previous run
    int lastCount = 0;

    LinkTimeoutTask(BluetoothReader reader) {

        this.reader = reader;
    }

    @Override
    public void run() {

        // The first run compares with 0, so a reader still at 0 progress times out on the first
        // tick.
        if (lastCount == reader.btSettingsCounter) {

            reader.runNextDefaultStep();

        } else {

            lastCount = reader.btSettingsCounter;
        }
    }
}
