package com.ralnenor.views;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.ralnenor.util.ViewUtil;

class ZipEditorActionListener implements TextView.OnEditorActionListener {

    final ZipCodeEditText editText;

    ZipEditorActionListener(ZipCodeEditText zipCodeEditText) {
        this.editText = zipCodeEditText;
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

        // keyEvent is read only when the action is not done; a keyboard's action key comes with
        // none, and then another action is left to the TextView (Next moves the focus on).
        if (i == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                        keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)){
            editText.clearFocus();
            // Assumes the context is an Activity.
            ViewUtil.hideKeyboard((Activity) editText.getContext());
            return true;
        } else {
            return false;
        }
    }
}
