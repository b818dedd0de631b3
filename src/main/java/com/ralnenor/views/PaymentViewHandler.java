/*
 * Receives the form's field callbacks and drives the shared PaymentView: the side and type of the
 * card image, the card and CVV max lengths, focus, the keyboard and the listener. In zip mode,
 * onCardFull, onCardTypeChanged and focusExpiration return without acting, and flipToBack returns
 * after setting the image side, while onFieldsReset always resets. flipToFront plays three
 * animators together.
 */
package com.ralnenor.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.ralnenor.interfaces.CardFormCallbacks;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logger;
import com.ralnenor.util.ViewUtil;

/**
 * A {@link CardFormCallbacks} that:
 *
 * - Updates the card type icon when the number changes
 * - Updates the cvv Length based on the card type being entered
 * - Flips and animates the card view to the front and back
 * - And executes code on the entire form complete
 */
class PaymentViewHandler implements CardFormCallbacks {

    final PaymentView view;

    PaymentViewHandler(PaymentView paymentView) {
        view = paymentView;
    }

    @Override
    public void onCardFull() {
        // A full card number does nothing in zip mode; otherwise the view slides on to the
        // expiration.
        if (view.isZipMode()) return;
        else view.slideToExpiration();
    }

    @Override
    public void onCardTypeChanged() {
        if (view.isZipMode()) return;

        view.cardView.clearError();

        // The type comes from the field's text, spaces included; lengths change only when it
        // differs from the image's type, so repeated calls while typing leave them alone.
        CardType type = CardType.fromNumber(view.cardView.getCardField().getText().toString());
        if (!view.cardImage.isCardType(type)) {
            // Card number lengths include the separating spaces
            if (type == CardType.AMERICAN_EXPRESS) {
                // Amex has 15 digits plus 2 spaces (17) and a 4-digit CVV; other types have 16
                // plus 3 (19) and 3 digits. These must match the gap positions in
                // CardNumInputConnection.
                view.cardView.getCardField().setMaxCardLength(17);
                view.cvvField.setCVVMaxLength(4);
            } else {
                view.cardView.getCardField().setMaxCardLength(19);
                view.cvvField.setCVVMaxLength(3);
            }
            view.cardImage.setCardType(type);
        }
    }

    @Override
    public void flipToFront() {
        view.cardImage.setSide(CardSide.FRONT);

        AnimatorSet animatorSet = new AnimatorSet();

        view.cardView.getCardField().setVisibility(View.VISIBLE);
        // The card field is made visible first because PaymentAnimationListener sets it GONE. The
        // overlay fades out over 100 ms and carries the CardFlipListener, while the field fades in
        // from half alpha and the card slides back from its left offset over 500 ms.
        ObjectAnimator fadeOverlay = ObjectAnimator.ofFloat(view.overlay, "alpha", 0f);
        fadeOverlay.setDuration(100);
        fadeOverlay.addListener(new CardFlipListener(this));

        ObjectAnimator fade = ObjectAnimator.ofFloat(view.cardView.getCardField(), "alpha", .5f, 1f);
        fade.setDuration(500);

        ObjectAnimator slide = ObjectAnimator.ofFloat(view.cardView,
                        "translationX", -view.cardView.getLeftOffset(), 0);

        slide.setInterpolator(new OvershootInterpolator());
        slide.setDuration(500);

        animatorSet.playTogether(fadeOverlay, fade, slide);
        animatorSet.start();
    }

    @Override
    public void flipToBack() {
        // The side is set before the zip check, so zip mode still shows the back.
        view.cardImage.setSide(CardSide.BACK);
        if (view.isZipMode()) return;
        else {
            view.cvvField.requestFocus();
        }
    }

    @Override
    public void onDone() {

        view.cardImage.setSide(CardSide.FRONT);
        // With zip enabled, focus moves to the zip code; otherwise the keyboard hides and focus
        // clears. The cast assumes the view's context is an Activity.
        if (view.zipEnabled) {
            focusZipCode();
        }

        if (!view.isZipMode() && view.listener != null)
            view.listener.onCardKeyed(view.getCardNumber());

        if (!view.zipEnabled) {
            ViewUtil.hideKeyboard((Activity) view.getContext());
            view.clearFocus();
        }
    }

    @Override
    public void focusExpiration() {
        if (view.isZipMode()) return;
        else {
            view.expiration.requestFocus();
            view.cardImage.setSide(CardSide.FRONT);
        }
    }

    @Override
    public void focusZipCode() {

        Logger.log("onZipCodeEntry()" + view.zipEnabled);

        if (view.zipEnabled) {
            view.zipCode.requestFocus();
        } else {
            view.requestFocus();
        }
    }

    @Override
    public void onFieldsReset(boolean focusCardNumber) {
        // CardNumWatcher passes false on any shortening and true once the field is empty, so
        // outside zip mode only an emptied number resets the form.
        if (view.isZipMode() || focusCardNumber) {
            view.resetFields();
        }
    }

    @Override
    public void notifyCardKeyed() {
        // ZipWatcher calls this after every zip change, so the listener receives the card number
        // on each keystroke.
        if (view.listener != null)
            view.listener.onCardKeyed(view.getCardNumber());
    }

    @Override
    public void focusCvv() {
        view.cvvField.requestFocus();
    }
}
