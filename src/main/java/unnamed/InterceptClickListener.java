package unnamed;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ralnenor.views.InterceptEditText;

/**
 * A click on an InterceptEditText focuses it with the cursor at the end of its text and
 * shows the keyboard.
 */
public final class InterceptClickListener implements View.OnClickListener {

    final InterceptEditText editText;

    public InterceptClickListener(InterceptEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        editText.requestFocus();
        editText.setSelection(editText.length());
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }
}
