package com.ralnenor.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenor.interfaces.CardKeyedListener;
import com.ralnenor.models.Card;

import org.json.JSONObject;

import unnamed.SavedStateCreator;
import unnamed.ShakeAnimations;

/**
 * Card entry view: card number, expiration, CVV and zip code in one line, with the card icon
 * in front. Once the card number is complete it slides aside, leaving its last four digits;
 * the keyed card goes to the {@link CardKeyedListener}.
 */
public class PaymentView extends LinearLayout {

    CardIcon cardImage;
    ValvoNixCardEntry cardView;
    TextView overlay;
    ExpirationEditText expiration;
    CVVEditText cvvField;
    ZipCodeEditText zipCode;
    boolean zipEnabled = true;
    CardKeyedListener listener;

    public PaymentView(Context context) {
        this(context, null);
    }

    public PaymentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        PaymentViewHandler viewHandler = new PaymentViewHandler(this);

        cardImage = new CardIcon(context, null);
        cardView = new ValvoNixCardEntry(context);
        overlay = new TextView(context);
        overlay.setVisibility(GONE);
        expiration = new ExpirationEditText(context);
        cvvField = new CVVEditText(context);
        zipCode = new ZipCodeEditText(context);

        cardView.getCardField().setCallback(viewHandler);
        expiration.setCallback(viewHandler);
        cvvField.setCallback(viewHandler);
        zipCode.setCallback(viewHandler);
        cvvField.setCVVMaxLength(3);
        cardView.getCardField().setInputType(InputType.TYPE_CLASS_NUMBER);
        expiration.setInputType(InputType.TYPE_CLASS_NUMBER);
        cvvField.setInputType(InputType.TYPE_CLASS_NUMBER);

        FrameLayout numberFrame = new FrameLayout(context);
        numberFrame.addView(cardView);
        numberFrame.addView(overlay);
        addView(cardImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(numberFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3f));
        addView(expiration, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(cvvField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(zipCode, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setCardKeyedListener(CardKeyedListener listener) {
        this.listener = listener;
    }

    /**
     * @return true while the zip code is being entered
     */
    boolean isZipMode() {
        return zipEnabled && zipCode.hasFocus();
    }

    /**
     * The card number is complete: a valid number slides aside for the expiration, an
     * invalid one shakes and stays
     */
    void slideToExpiration() {
        CardNumEditText cardField = cardView.getCardField();
        String number = cardField.getText().toString();
        if (!new Card(number, 0, 0, "", "").validateNumber()) {
            ShakeAnimations.shake(cardField, false).start();
            return;
        }
        overlay.setText(number.substring(number.length() - 4));
        overlay.setAlpha(0f);
        overlay.setVisibility(VISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(overlay, "alpha", 1f).setDuration(100),
                ObjectAnimator.ofFloat(cardField, "alpha", 1f, .5f).setDuration(500),
                ObjectAnimator.ofFloat(cardView, "translationX", 0, -cardView.getLeftOffset()).setDuration(500));
        animatorSet.addListener(new PaymentAnimationListener(this));
        animatorSet.start();
        expiration.requestFocus();
    }

    /**
     * Empty all fields and show the card number again
     */
    void resetFields() {
        cardView.getCardField().setText("");
        expiration.setText("");
        cvvField.setText("");
        zipCode.setText("");
        cardView.getCardField().setAlpha(1f);
        cardView.getCardField().setVisibility(VISIBLE);
        cardView.setTranslationX(0f);
        overlay.setVisibility(GONE);
        cardImage.setSide(CardSide.FRONT);
        cardView.getCardField().requestFocus();
    }

    /**
     * @return the card as entered so far
     */
    public Card getCardNumber() {
        return new Card(cardView.getCardField().getText().toString(), toInt(expiration.getMonth()),
                toInt(expiration.getYearAbv()), cvvField.getText().toString(), zipCode.getText().toString());
    }

    private static int toInt(String digits) {
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.expanded = cardView.getCardField().getVisibility() == VISIBLE;
        state.card = getCardNumber();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        SavedState state = (SavedState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        Card card = state.card;
        JSONObject data = card.toJson();
        cardView.getCardField().setText(data.optString("card_number"));
        if (card.getExpirationMonth() > 0)
            expiration.setText(String.format("%02d/%02d", card.getExpirationMonth(), card.getExpirationYear()));
        cvvField.setText(data.optString("cvv"));
        zipCode.setText(card.getZipCode());
        if (!state.expanded) {
            overlay.setText(card.getLast4());
            overlay.setVisibility(VISIBLE);
            cardView.getCardField().setVisibility(GONE);
        }
    }

    /**
     * Saves the view's expanded flag and card across state restoration.
     */
    public static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();

        boolean expanded;
        Card card;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {

            super(in);
            // Fields must be read in the same order writeToParcel writes them: the expanded int first,
            // then the card.
            this.expanded = in.readInt() == 1;
            this.card = in.readParcelable(Card.class.getClassLoader());

        }

        @Override
        public void writeToParcel(Parcel out, int flags) {

            super.writeToParcel(out, flags);
            // A boolean is stored as an int, 1 for true and 0 for false.
            out.writeInt(this.expanded ? 1 : 0);
            out.writeParcelable(this.card, 0);

        }

        /**
         * An extra constructor that delegates to the private parcel constructor. The byte parameter is
         * ignored.
         */
        public SavedState(Parcel in, byte unused) {
            this(in);
        }

    }
}
