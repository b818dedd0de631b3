/*
 * Callback whose onEvent only calls walker.startReader.
 */
package com.ralnenor.models;

import com.ralnenor.util.Callback;

class ReaderStartListener implements Callback
{

    final WalkerReader walker;

    ReaderStartListener(WalkerReader walker) {

        this.walker = walker;
    }

    @Override
    public void onEvent() {

        walker.startReader();
    }
}
