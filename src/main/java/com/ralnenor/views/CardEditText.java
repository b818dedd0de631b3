/*
 * A MaskedEditText that adds only a plain context constructor.
 */
package com.ralnenor.views;

import android.content.Context;

public class CardEditText extends MaskedEditText {

	public CardEditText(Context context) {
		super(context);
	}

}
