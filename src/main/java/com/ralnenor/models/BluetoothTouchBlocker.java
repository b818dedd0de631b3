/*
 * onTouch returns true, which consumes every touch, so the view it is set on never runs its own
 * touch handling.
 */
package com.ralnenor.models;

import android.view.MotionEvent;
import android.view.View;

class BluetoothTouchBlocker implements View.OnTouchListener
{

    final BluetoothReader reader;

    BluetoothTouchBlocker(BluetoothReader reader) {

        this.reader = reader;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return true;
    }
}
