package unnamed;

import android.view.View;

import com.ralnenor.views.CVVEditText;

/**
 * Shows the back of the card while the CVV field has focus.
 */
public final class CVVFocusListener implements View.OnFocusChangeListener {

    final CVVEditText editText;

    public CVVFocusListener(CVVEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            CVVEditText.getCallback(editText).flipToBack();
        }
    }
}
