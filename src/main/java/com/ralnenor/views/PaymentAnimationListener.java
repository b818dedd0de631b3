/*
 * When the flip animation ends, this hides the card view's number field and hands the card view to
 * ViewUtil.finishFlip to complete the flip.
 */
package com.ralnenor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.ralnenor.util.ViewUtil;

class PaymentAnimationListener extends AnimatorListenerAdapter {

    final PaymentView view;

    PaymentAnimationListener(PaymentView paymentView) {
        view = paymentView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.cardView.getCardField().setVisibility(View.GONE);
        ViewUtil.finishFlip(view.cardView);
    }
}
