package com.ralnenor.views;

import android.view.View;

/**
 * A {@link android.view.View.OnFocusChangeListener} that notifies the handler when the
 * zip code field gains focus
 */
class ZipFocusListener implements View.OnFocusChangeListener {

    final ZipCodeEditText editText;

    ZipFocusListener(ZipCodeEditText zipCodeEditText) {
        this.editText = zipCodeEditText;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Losing focus is ignored; only gaining focus routes through the handler.
        if (hasFocus) {
            editText.viewHandler.focusZipCode();
        }
    }
}
