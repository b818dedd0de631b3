package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Cancel button of the input dialog: closes it and sends nothing.
 */
class DialogCancelListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    DialogCancelListener(ReaderConnection readerConnection) {
        this.outer = readerConnection;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
