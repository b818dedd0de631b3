package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.ralnenor.views.CardIcon;

/**
 * Second half of a card icon flip: the side that unfolds is shown.
 */
public final class FlipToBackEndListener extends AnimatorListenerAdapter {

    final CardIcon cardIcon;

    public FlipToBackEndListener(CardIcon cardIcon) {
        this.cardIcon = cardIcon;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        CardIcon.show(CardIcon.getCvcImage(cardIcon));
    }
}
