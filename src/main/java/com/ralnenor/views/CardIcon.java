/*
 * Stacks two ImageViews, a card-brand image over a CVC image, and flips between them with a
 * two-stage horizontal scale animation. setCardType picks the brand drawable by name through
 * ResourceIds. setSide shrinks the visible image to zero width and hands the growing animation for
 * the other image to a listener on the shrinking one. cardSide is updated as soon as a flip
 * starts, so a repeated request for the same side is ignored even mid-flip. The static accessors
 * expose both images to those listener classes.
 */
package com.ralnenor.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralnenor.util.CardType;
import com.ralnenor.util.ResourceIds;
import com.ralnenor.util.ViewUtil;

import unnamed.FlipToBackEndListener;
import unnamed.FlipToBackStartListener;
import unnamed.FlipToFrontEndListener;
import unnamed.FlipToFrontStartListener;

public class CardIcon extends FrameLayout {

    private ImageView cardImage;
    private ImageView cvcImage;

    private CardType cardType = CardType.UNKNOWN_CARD;
    private CardSide cardSide = CardSide.FRONT;

    private static final String TAG = CardIcon.class.getSimpleName();

    /**
     * Each half of a flip lasts 125 ms, so a full flip takes 250 ms.
     */
    private static final Long animationDuration = 125L;

    public CardIcon(Context context, AttributeSet attrs) {
        super(context, attrs);

        cardImage = new ImageView(getContext());
        cvcImage = new ImageView(getContext());
        cardImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        cvcImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // cardImage is added after cvcImage, so it draws on top.
        addView(cvcImage, params);
        addView(cardImage, params);

        cvcImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_card_cvc"));

        // The CVC image starts fully transparent, matching the initial FRONT side.
        hideView(cvcImage);

        //Display Unknown Card Icon By Default
        setCardType(CardType.UNKNOWN_CARD);

    }

    /**
     * Any type without its own case, including UNKNOWN_CARD, gets the default card drawable.
     * Changing the type does not flip the side.
     */
    public void setCardType(CardType cardType) {

        this.cardType = cardType;

        switch (cardType) {

            case AMERICAN_EXPRESS:
                cardImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_card_amex"));
                break;
            case MASTERCARD:
                cardImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_card_master"));
                break;
            case VISA:
                cardImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_card_visa"));
                break;
            case DISCOVER:
                cardImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_card_discover"));
                break;
            default:
                cardImage.setImageResource(ResourceIds.getResourceId(getContext(), "drawable", "checkout_default_card"));
                break;

        }

    }

    public final boolean isCardType(CardType cardType) {
        return (cardType == this.cardType);
    }

    private static void hideView(View view) {
        // A zero-duration ObjectAnimator sets the alpha at once while still going through the
        // animation system.
        ObjectAnimator.ofFloat(view, "alpha", 0f).setDuration(0).start();
    }

    public static void hide(View view) {
        hideView(view);
    }

    public static void show(View view) {
        ObjectAnimator.ofFloat(view, "alpha", 1f).setDuration(0).start();
    }

    public CardType getCardType() {
        return this.cardType;
    }

    public final void setSide(CardSide cardSide) {

        // cardSide changes before the animations run, so this check also stops a second request
        // for the same side while a flip is in progress.
        if (this.cardSide == cardSide) {
            //Already showing this side
            return;
        }

        if (cardSide == CardSide.BACK) {

            this.cardSide = cardSide;

            //Prepare Views
            ViewUtil.prepareOut(cardImage);

            //Animations
            ObjectAnimator cardIconAnim = ObjectAnimator.ofFloat(cardImage, "scaleX", 1f, 0f).setDuration(animationDuration);

            ViewUtil.prepareOut(cvcImage);
            ObjectAnimator cvcIconAnim = ObjectAnimator.ofFloat(cvcImage, "scaleX", 0f, 1f)
                    .setDuration(animationDuration);

            cvcIconAnim.addListener(new FlipToBackEndListener(this));
            // Only cardIconAnim is started below; cvcIconAnim is handed to this listener instead
            // of being started here.
            cardIconAnim.addListener(new FlipToBackStartListener(this, cvcIconAnim));

            //Start Animations
            cardIconAnim.start();


        } else {

            this.cardSide = cardSide;

            //Prepare Views
            ViewUtil.prepareOut(cvcImage);

            //Animations
            ObjectAnimator cvcIconAnim = ObjectAnimator.ofFloat(cvcImage, "scaleX", 1f, 0f).setDuration(animationDuration);
            ViewUtil.prepareIn(cardImage);
            // Duration is set on a separate line but matches the 125 ms of the shrinking half.
            ObjectAnimator cardIconAnim = ObjectAnimator.ofFloat(cardImage, "scaleX", 0f, 1f);
            cardIconAnim.setDuration(animationDuration);

            //Animation Listeners
            cardIconAnim.addListener(new FlipToFrontEndListener(this));
            // Mirror of the back flip: only cvcIconAnim starts, and cardIconAnim is passed to its
            // listener.
            cvcIconAnim.addListener(new FlipToFrontStartListener(this, cardIconAnim));

            //Start Animations
            cvcIconAnim.start();

        }

    }

    public static ImageView getCvcImage(CardIcon cardIcon) {
        return cardIcon.cvcImage;
    }

    public static ImageView getCardImage(CardIcon cardIcon) {
        return cardIcon.cardImage;
    }

}
