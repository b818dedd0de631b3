/*
 * Keeps a single lazily created instance that builds a Card from two masked input fields, briefly
 * unlocking them so their real text can be read.
 */
package com.ralnenor.views;

import com.ralnenor.models.Card;

public class CustomView {
	private static CustomView instance = null;
	private CardEditText numberInput = null;
	private CardEditText expiryInput = null;
	
	private CustomView() {
	}
	
	public static CustomView getInstance() {
		if (instance == null) {
			instance = new CustomView();
		}
		
		return instance;
	}
	
	public Card generateCard() {
		try {
			// Locked fields return empty text, so both are unlocked before reading. The finally
			// block relocks them even when parsing throws, for example on an expiry without a
			// slash.
			this.numberInput.setEditable(true);
			this.expiryInput.setEditable(true);
			if ((this.numberInput.getText() != null)
					&& (this.expiryInput.getText() != null)) {
				// The expiry reads month/year, for example "04/27".
				String[] date = this.expiryInput.getText().toString().split("/");
				return new Card(this.numberInput.getText().toString(),
						Integer.valueOf(date[0]), Integer.valueOf(date[1]), "");
			}
			return null;
		} finally {
			this.numberInput.setEditable(false);
			this.expiryInput.setEditable(false);
		}
	}

}
