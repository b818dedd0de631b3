/*
 * Keeps a GatedEditText's readable flag equal to its focus state. The text is exposed while the
 * user edits and hidden once focus leaves.
 */
package com.ralnenor.views;

import android.view.View;

final class FocusStateListener
        implements View.OnFocusChangeListener {
    private GatedEditText editText;

    FocusStateListener(GatedEditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        editText.textReadable = hasFocus;
    }
}
