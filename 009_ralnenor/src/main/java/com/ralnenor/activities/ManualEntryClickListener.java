/*
 * Reads the name, card number, CVV and expiry fields of the ManualEntryActivity form when clicked,
 * and checks them in a fixed order. It stops at the first problem, marking that one field. On
 * success it builds a Card, returns it under "extraCard" with RESULT_OK, and finishes the
 * activity.
 */
package com.ralnenor.activities;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.ralnenor.models.Card;

final class ManualEntryClickListener implements OnClickListener {

	private ManualEntryActivity activity;

	ManualEntryClickListener(ManualEntryActivity activity) {
		this.activity = activity;
	}

	public void onClick(View view) {
		String name = this.activity.nameField.getText().toString();
		// Surrounding whitespace and every inner space are removed, so "1234 5678 " becomes
		// "12345678"; name and CVV are kept as typed.
		String number = this.activity.cardNumberField.getText().toString().trim().replace(" ", "");
		String cvv = this.activity.cvvField.getText().toString();
		String expDate = this.activity.expireDateField.getText().toString();
		String[] dateParts = null;

		if (TextUtils.isEmpty(name)) {
			this.activity.nameField.setError("Please fill name field ");
			return;
		}

		if (TextUtils.isEmpty(number)) {
			this.activity.cardNumberField.setError("Please fill card number field");
			return;
		}

		if (TextUtils.isEmpty(cvv)) {
			this.activity.cvvField.setError("Please fill CVV code field");
			return;
		}

		// Any error message for a bad expiry is left to isValidExpireDate. The split below reads
		// dateParts[1] unchecked, so it relies on that check passing only text with a part after a
		// '/', e.g. "MM/YY" giving "MM" and "YY".
		if ( !this.activity.isValidExpireDate(expDate)) {
			return;
		}

		String expireMonth = (dateParts = expDate.split("/"))[0];
		String expireYear = dateParts[1];

		Card mCard = new Card(name, number, cvv, expireMonth, expireYear);

		Intent resultIntent = new Intent();
		resultIntent.putExtra("extraCard", mCard);
		this.activity.setResult(Activity.RESULT_OK, resultIntent);
		this.activity.finish();
	}
}
