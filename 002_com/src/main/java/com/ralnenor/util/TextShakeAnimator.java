/*
 * Builds a shake animation that flashes a TextView's text red and swings it sideways, restoring
 * the color through a listener; also carries two independent string fields.
 */
package com.ralnenor.util;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.view.animation.CycleInterpolator;
import android.widget.TextView;

public class TextShakeAnimator {

    private String label;
    private String caption;

    // Turns the text red and shakes it horizontally; the listener restores the original color when done.
    public static ObjectAnimator createShakeAnimator(TextView target, boolean shouldVibrate) {
        // Read before the color change so the listener can put this value back.
        int originalColor = target.getCurrentTextColor();
        target.setTextColor(Color.RED);
        // From a translationX of 0, CycleInterpolator(2f) swings it to ±16 px twice over 400 ms
        // and ends back at 0.
        ObjectAnimator validationFailedAnimation = ObjectAnimator.ofFloat(target, "translationX", -16f);
        validationFailedAnimation.setDuration(400);
        validationFailedAnimation.setInterpolator(new CycleInterpolator(2f));
        validationFailedAnimation.addListener(new ShakeAnimatorListener(shouldVibrate, target, originalColor));
        // Returned unstarted; the caller must call start().
        return validationFailedAnimation;
    }

    public String getLabel() {
        return label;
    }

    public String getCaption() {
        return caption;
    }

    public void setLabel(String labelText) {
        this.label = labelText;
    }

    public void setCaption(String captionText) {
        this.caption = captionText;
    }

}
