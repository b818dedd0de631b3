package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Track picked for the text entered in mode 2 or 3; the row selects the command byte in data.
 */
class TrackSelectListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    private final int mode;
    private final int[] data;
    private final String input;

    TrackSelectListener(ReaderConnection readerConnection, int mode, int[] data, String input) {
        this.outer = readerConnection;
        this.mode = mode;
        this.data = data;
        this.input = input;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (mode == 2) {
            outer.sendTrackData(data[which], input);
        } else if (mode == 3) {
            outer.sendTrackDataAlt(data[which], input);
        }
        dialog.cancel();
    }
}
