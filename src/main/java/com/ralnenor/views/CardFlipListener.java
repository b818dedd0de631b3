package com.ralnenor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Removes the overlay from the layout once it has faded out.
 */
class CardFlipListener extends AnimatorListenerAdapter {

    final PaymentViewHandler handler;

    CardFlipListener(PaymentViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        handler.view.overlay.setVisibility(View.GONE);
    }
}
