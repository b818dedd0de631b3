package com.ralnenor.views;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

public class MaskedEditText extends EditText {

	private boolean editable = false;

	public MaskedEditText(Context context) {
		super(context);
	}

	// The text is only exposed while the field is marked editable
	@Override
	public Editable getText() {
		// When locked, callers get a new empty builder, so edits to it never reach the field.
		if (editable) {
			return super.getText();
		}
		return new SpannableStringBuilder("");
	}

	protected final void setEditable(boolean editable) {
		this.editable = editable;
	}

}
