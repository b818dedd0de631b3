/*
 * Watches the zip field and forwards every text change to the payment callbacks as a card-keyed
 * event. It closes the keyboard once the text reaches 10 characters.
 */
package com.ralnenor.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.ralnenor.util.ResourceIds;

/**
 * Watcher/Formatter for ZipCodeEditText type EditText.
 */
class ZipCodeWatcher implements TextWatcher {
    final ZipCodeEditText zipField; int lastLength;

    ZipCodeWatcher(ZipCodeEditText zipField) {
        this.zipField = zipField;
        this.lastLength = 0;
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {}

    @Override
    public void afterTextChanged(Editable editable) {
        // Ten characters exactly is the only length that dismisses the keyboard, and the Activity
        // cast needs an Activity context.
        if (editable.length() == 10) {
            ResourceIds.hideKeyboard((Activity) zipField.getContext());
            zipField.clearFocus();
        }
        zipField.callbacks.onCardKeyed();
    }
}
