package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.ralnenor.views.CardIcon;

/**
 * First half of a card icon flip: once the shown side is folded, it is hidden and the other
 * side unfolds.
 */
public final class FlipToBackStartListener extends AnimatorListenerAdapter {

    final CardIcon cardIcon;
    final Animator next;

    public FlipToBackStartListener(CardIcon cardIcon, Animator next) {
        this.cardIcon = cardIcon;
        this.next = next;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        CardIcon.hide(CardIcon.getCardImage(cardIcon));
        next.start();
    }
}
