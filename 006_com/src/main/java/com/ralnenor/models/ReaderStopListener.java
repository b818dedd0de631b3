/*
 * Callback whose onEvent only calls walker.stopReader.
 */
package com.ralnenor.models;

import com.ralnenor.util.Callback;

class ReaderStopListener implements Callback
{

    final WalkerReader walker;

    ReaderStopListener(WalkerReader walker) {

        this.walker = walker;
    }

    @Override
    public void onEvent() {

        walker.stopReader();
    }
}
