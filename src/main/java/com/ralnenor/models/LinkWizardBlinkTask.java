package com.ralnenor.models;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.TimerTask;

/**
 * Timer task that blinks the device image and restarts device search when the count stays the same
 * for 40 ticks.
 */
class LinkWizardBlinkTask extends TimerTask
{

    final BluetoothReader reader;
    final Handler handler;
    final ImageView imageOn; // One of the two objects have to be visible at a time so that we can make the device painted appear to be blinking
    final ImageView imageOff;
    final WizardState state;
    final List items;
    final LinearLayout layout;
    final TextView statusText;

    // Whether the next tick shows imageOn
    boolean visible = true;

    // Ticks since the device count last changed
    int tick = 0;

    // The last size of the device count detected
    int lastCount = 0;

    LinkWizardBlinkTask(BluetoothReader reader, Handler handler, ImageView imageOn, ImageView imageOff, WizardState state, List items, LinearLayout layout, TextView statusText) {

        this.reader = reader;
        this.handler = handler;
        this.imageOn = imageOn;
        this.imageOff = imageOff;
        this.state = state;
        this.items = items;
        this.layout = layout;
        this.statusText = statusText;
    }

    @Override
    public void run() {

        // The work touches views, so it is posted to the handler instead of running on the timer
        // thread.
        handler.post(new WizardBlinkRunnable(this));
    }
}
