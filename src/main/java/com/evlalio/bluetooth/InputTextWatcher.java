package com.evlalio.bluetooth;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Puts back the previous text when an edit brings in a character the reader uses to frame track
 * data.
 */
class InputTextWatcher implements TextWatcher {
    final ReaderConnection outer;

    private final EditText input;
    private final Context context;
    private String lastText;

    InputTextWatcher(ReaderConnection readerConnection, EditText editText, Context context) {
        this.outer = readerConnection;
        this.input = editText;
        this.context = context;
        this.lastText = editText.getText().toString();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        lastText = s.toString();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString();
        for (int i = 0; i < text.length(); i++) {
            if ("%E?;+".indexOf(text.charAt(i)) >= 0) {
                input.setText(lastText);
                Toast.makeText(context, "Can't input \"% E ? ; +\" characters", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    public void afterTextChanged(Editable s) {
    }
}
