/*
 * Implements the card entry listener that the card number, expiration, CVV and zip fields call,
 * routing each event to the shared PaymentView. It moves focus, flips the card image, adjusts
 * length limits for the detected card type and forwards card data to the outer cardEntryListener
 * when one is set. All state lives on the PaymentView, whose fields are read and changed directly.
 * Several handlers check isZipCodeShowing() first and skip their work while the zip field is
 * shown.
 */
package com.ralnenor.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.ralnenor.interfaces.CardEntryListener;
import com.ralnenor.util.CardType;
import com.ralnenor.util.CardTypeDetector;
import com.ralnenor.util.Logger;
import com.ralnenor.util.ResourceIds;

/**
 * Payment view callbacks for PaymentView, ValvoNixCardEntry, ExpirationEditText, CVVEditText.
 */
class PaymentViewCallbacks implements CardEntryListener {
    final PaymentView paymentView;

    PaymentViewCallbacks(PaymentView paymentView) {
        this.paymentView = paymentView;
    }

    @Override
    public void onCardKeyed() {
        // The outer listener is optional, so card data is forwarded only when one is registered.
        if (paymentView.cardEntryListener != null) {
            paymentView.cardEntryListener.onCardKeyed(paymentView.getCardData());
        }
    }

    @Override
    public void onFocusCvv() {
        paymentView.cvvField.requestFocus();
    }

    @Override
    public void onCardNumberComplete() {
        if (!paymentView.isZipCodeShowing()) {
            paymentView.focusZipCode(); // focus the zip code
        }
    }

    @Override
    public void onCardUpdated() {
        if (!paymentView.isZipCodeShowing()) {
            // The card field is refreshed before its text is read for type detection.
            paymentView.cardEntry.updateCardField();

            String cardNumber = paymentView.cardEntry.getCardField().getText().toString();
            CardType type = CardTypeDetector.detect(cardNumber);

            // only run if the card type has changed
            if (!paymentView.cardView.isCardType(type)) {
                if (type == CardType.AMERICAN_EXPRESS) {
                    // American Express gets a 17-character card field and a 4-digit CVV, and every
                    // other type gets 19 and 3.
                    paymentView.cardEntry.getCardField().setMaxCardLength(17);
                    paymentView.cvvField.setCVVMaxLength(4);
                } else {
                    paymentView.cardEntry.getCardField().setMaxCardLength(19);
                    paymentView.cvvField.setCVVMaxLength(3);
                }

                paymentView.cardView.setCardType(type);
            }
        }
    }

    @Override
    public void onCardFrontShown() {
        // flip the card to the front and animate
        paymentView.cardView.setSide(CardSide.FRONT);
        AnimatorSet flipToFront = new AnimatorSet();

        paymentView.cardEntry.getCardField().setVisibility(View.VISIBLE);
        // The CVV background fades out over 100 ms and is set GONE only when the fade ends.
        ObjectAnimator hideCVV = ObjectAnimator.ofFloat(paymentView.cardBackground, "alpha", 0).setDuration(100);
        hideCVV.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                paymentView.cardBackground.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        ObjectAnimator showCard = ObjectAnimator.ofFloat(paymentView.cardEntry.getCardField(), "alpha", .5f, 1).setDuration(500);
        // The card entry slides from minus its left offset back to 0 over 500 ms, overshooting
        // before it settles.
        ObjectAnimator flipToCardField = ObjectAnimator.ofFloat(paymentView.cardEntry, "translationX",
                -paymentView.cardEntry.getLeftOffset(), 0).setDuration(500);

        flipToCardField.setInterpolator(new OvershootInterpolator());

        // All three animations run at once rather than in sequence.
        flipToFront.playTogether(hideCVV, showCard, flipToCardField);
        flipToFront.start();
    }

    @Override
    public void onCardBackShown() {
        paymentView.cardView.setSide(CardSide.BACK);
        if (!paymentView.isZipCodeShowing()) {
            paymentView.cvvField.requestFocus();
        }
    }

    @Override
    public void onFocusExpiration() {
        if (!paymentView.isZipCodeShowing()) {
            paymentView.expirationField.requestFocus();
            paymentView.cardView.setSide(CardSide.FRONT);
        }
    }

    @Override
    public void onCardDone() {
        paymentView.cardView.setSide(CardSide.FRONT);

        // When the zip field is showing, focus moves to it and card data is not forwarded yet.
        if (paymentView.zipCodeShowing) onZipCodeEntry();
        if (!paymentView.isZipCodeShowing()) {
            if (paymentView.cardEntryListener != null) {
                paymentView.cardEntryListener.onCardKeyed(paymentView.getCardData());
            }
        }

        if (!paymentView.zipCodeShowing) {
            // The context is cast to Activity, so a non-Activity context makes this throw
            // ClassCastException.
            ResourceIds.hideKeyboard((Activity) paymentView.getContext());
            paymentView.clearFocus();
        }
    }

    @Override
    public void onReset(boolean resetAll) {
        // Fields are cleared only while the zip field shows or when resetAll is true, so
        // onReset(false) otherwise does nothing.
        if (paymentView.isZipCodeShowing() || resetAll) paymentView.resetFields();
    }

    @Override
    public void onZipCodeEntry() {
        Logger.log("onZipCodeEntry()" + paymentView.zipCodeShowing);
        if (paymentView.zipCodeShowing) {
            paymentView.zipField.requestFocus();
        } else {
            // Without a zip field, focus falls back to the payment view itself.
            paymentView.requestFocus();
        }
    }
}
