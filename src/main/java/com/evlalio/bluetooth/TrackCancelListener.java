package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Cancel button of the track dialog: closes it and sends nothing.
 */
class TrackCancelListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    TrackCancelListener(ReaderConnection readerConnection) {
        this.outer = readerConnection;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }
}
