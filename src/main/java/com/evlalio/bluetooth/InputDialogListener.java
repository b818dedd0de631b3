/*
 * Handles the OK button of the text dialog built by ReaderConnection.showInputDialog and acts on
 * the entered text according to the mode the dialog was opened with.
 */
package com.evlalio.bluetooth;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

class InputDialogListener implements DialogInterface.OnClickListener {
    final ReaderConnection outer;

    private final EditText input;
    private final Context context;
    private final int mode;

    InputDialogListener(ReaderConnection readerConnection, EditText editText, int options, Context context) {
        this.outer = readerConnection;
        input = editText;
        mode = options;
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        int[] intArray;
        String value = input.getText().toString();

        // Empty input does nothing, and the dialog is not cancelled here.
        if(value != null && !"".equals(value)){
            switch(mode){
            case 0:
                outer.sendName(value);
                break;
            case 1:
                outer.sendNameAlt(value);
                break;
            case 2 :
                // Modes 2 and 3 first ask for a track. These codes are the track values that
                // sendTrackData (0x34–0x36) and sendTrackDataAlt (0x37–0x39) accept.
                intArray = new int[]{0x34, 0x35, 0x36};
                outer.showTrackDialog(context, value, intArray, mode);
                break;
            case 3 :
                intArray = new int[]{0x37, 0x38, 0x39};
                outer.showTrackDialog(context, value, intArray, mode);
                break;
            case 4:
                // Modes 4 and 5 use only the first character, and showInputDialog limits those
                // modes to one character.
                outer.sendChar(value.charAt(0));
                break;
            case 5:
                outer.setTerminator(value.charAt(0));
                break;
            default:
                break;
            }

            dialog.cancel();
        }
    }
}
