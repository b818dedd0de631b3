package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Cancel button of the choice dialog: closes it and sends nothing.
 */
class ChoiceCancelListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    ChoiceCancelListener(ReaderConnection readerConnection) {
        this.outer = readerConnection;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
