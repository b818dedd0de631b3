package com.evlalio.bluetooth;

import android.content.DialogInterface;

/**
 * Row picked in a settings menu; mode is the code of the query that opened it and data[which] the
 * value sent. The "Others" row (2) of the terminator menus asks for a character instead.
 */
class ChoiceSelectListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    private final int mode;
    private final int[] data;

    ChoiceSelectListener(ReaderConnection readerConnection, int mode, int[] data) {
        this.outer = readerConnection;
        this.mode = mode;
        this.data = data;
    }

    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 6:
            outer.setFormat(data[which]);
            break;
        case 10:
            outer.setEncryption(data[which]);
            break;
        case 8:
            outer.setKeyType(data[which]);
            break;
        case 2:
            outer.setTrackSelection(data[which]);
            break;
        case 3:
            if (which == 2) { outer.showInputDialog(4); }
            else { outer.sendChar((char) data[which]); }
            break;
        case 7:
            if (which == 2) { outer.showInputDialog(5); }
            else { outer.setTerminator(data[which]); }
            break;
        default:
            break;
        }
        dialog.cancel();
    }
}
