/*
 * Reacts to payment-entry events on the one PaymentView it holds, adjusting field limits, the
 * displayed card side, focus and an entry animation. Card-number changes and completion are
 * ignored while the view's locked flag is set.
 */
package com.ralnenor.views;

import android.view.animation.OvershootInterpolator;

import com.c.a.d;
import com.c.a.q;
import com.ralnenor.interfaces.PaymentViewCallback;
import com.ralnenor.util.CardType;
import com.ralnenor.util.CardTypeDetector;

final class PaymentViewListener implements PaymentViewCallback {
	final PaymentView paymentView;
	
	PaymentViewListener(PaymentView pv) {
		this.paymentView = pv;
	}
	
	@Override
	public final void onCardNumberChanged() {
		if (this.paymentView.locked) {
			return;
		}
		// The card type comes from the field's current text, so the length limits below follow
		// every edit.
		CardType cardType = CardTypeDetector.detect(this.paymentView.cardNumberPanel.getCardNumberField().getText().toString());
		// American Express numbers are shorter and use a four-digit security code
		if (cardType == CardType.AMERICAN_EXPRESS) {
			this.paymentView.cardNumberPanel.getCardNumberField().setMaxLength(17);
			PaymentView.setCvvLength(this.paymentView, 4);
		} else {
			this.paymentView.cardNumberPanel.getCardNumberField().setMaxLength(19);
			PaymentView.setCvvLength(this.paymentView, 3);
		}
		this.paymentView.cardFace.setCardType(CardTypeDetector.detect(this.paymentView.cardNumberPanel.getCardNumberField().getText().toString()));
	}
	
	@Override
	public final void onShowPayment() {
		// If the payment entry is already showing, a repeat request clears the fields and skips
		// the animation.
		if (PaymentView.isPaymentShown(this.paymentView)) {
			this.paymentView.resetFields();
			return;
		}
		this.paymentView.cardFace.showSide(CardSide.FRONT);
		d paymentAnimator = new d();
		this.paymentView.cardNumberPanel.getCardNumberField().setVisibility(0);
		// The hint fades to alpha 0 over 100 ms, and HintFadeListener receives this listener when
		// it fires.
		q hintToCardAnimator = q.a(this.paymentView.hintView, "alpha", 0.0f);
		hintToCardAnimator.a(100L);
		hintToCardAnimator.a(new HintFadeListener(this));
		q cardEntryAnimator = q.a(this.paymentView.cardNumberPanel.getCardNumberField(), "alpha", 0.5f, 1.0f);
		cardEntryAnimator.a(500L);
		// The panel slides from minus its slide offset back to 0 over 500 ms, and the overshoot
		// interpolator makes it pass 0 slightly before settling.
		q slide = q.a(this.paymentView.cardNumberPanel, "translationX", -this.paymentView.cardNumberPanel.getSlideOffset(), 0.0f);
		slide.a(new OvershootInterpolator());
		slide.a(500L);
		paymentAnimator.a(hintToCardAnimator, cardEntryAnimator, slide);
		paymentAnimator.a();
	}

	@Override
	public final void onCardNumberComplete() {
		if (!this.paymentView.locked) {
			PaymentView.focusExpiry(this.paymentView);
		}
	}

	@Override
	public final void onShowCvv() {
		// The card flips to its back so the security code field matches the side shown.
		this.paymentView.cardFace.showSide(CardSide.BACK);
		this.paymentView.cvvField.requestFocus();
	}

	@Override
	public final void onCardEntered() {
		this.paymentView.cardFace.showSide(CardSide.FRONT);
		this.paymentView.requestFocus();
		// No listener is registered when this is null, and the keyed card number is then not
		// passed on.
		if (this.paymentView.keyedListener != null) {
			this.paymentView.keyedListener.onCardKeyed(PaymentView.getCardNumber(this.paymentView));
		}
	}

	@Override
	public final void onShowExpiry() {
		this.paymentView.expiryField.requestFocus();
		this.paymentView.cardFace.showSide(CardSide.FRONT);
	}
}
