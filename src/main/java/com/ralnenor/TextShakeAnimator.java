/*
 * Turns a TextView's text red at once and returns an unstarted 400 ms animator that the caller
 * must start. CycleInterpolator(2) swings translationX up to 16 pixels either side of its start
 * through two cycles and ends back at the start; the original color is restored at the end only
 * when reverseTextColor is true.
 */
package com.ralnenor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public final class TextShakeAnimator {
    public static ObjectAnimator createErrorShake(final TextView textView, final boolean reverseTextColor) {
        final int originalColor = textView.getCurrentTextColor();
        textView.setTextColor(Color.RED);
        ObjectAnimator shake = ObjectAnimator.ofFloat(textView, "translationX", -16f);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(2));
        shake.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (reverseTextColor) {
                    textView.setTextColor(originalColor);
                }
            }
        });
        return shake;
    }
}
