package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.ralnenor.views.CardIcon;

/**
 * Second half of a card icon flip: the side that unfolds is shown.
 */
public final class FlipToFrontEndListener extends AnimatorListenerAdapter {

    final CardIcon cardIcon;

    public FlipToFrontEndListener(CardIcon cardIcon) {
        this.cardIcon = cardIcon;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        CardIcon.show(CardIcon.getCardImage(cardIcon));
    }
}
