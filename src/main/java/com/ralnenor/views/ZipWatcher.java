package com.ralnenor.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.util.ViewUtil;

/**
 * A {@link android.text.TextWatcher} that handles the auto dismiss of the keyboard once the
 * zip code is complete, and the notification to calling views on each change
 */
class ZipWatcher implements TextWatcher {

    final ZipCodeEditText editText;
    int previousLength;

    ZipWatcher(ZipCodeEditText zipCodeEditText) {
        this.editText = zipCodeEditText;
        previousLength = 0;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // At 10 characters the zip code counts as complete, so the keyboard is hidden and focus
        // cleared.
        if (editable.length() == 10){
            ViewUtil.hideKeyboard((Activity) editText.getContext());
            editText.clearFocus();
        }
        // Runs on every change so listeners see the card number with each zip edit.
        editText.viewHandler.notifyCardKeyed();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
