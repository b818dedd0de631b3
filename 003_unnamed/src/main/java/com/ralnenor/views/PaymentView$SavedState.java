package com.ralnenor.views;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.ralnenor.models.Card;

import unnamed.SavedStateCreator;

/**
 * Saves the view's expanded flag and card across state restoration.
 */
public class PaymentView$SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new SavedStateCreator();

    boolean expanded;
    Card card;

    PaymentView$SavedState(Parcelable superState) {
        super(superState);
    }

    private PaymentView$SavedState(Parcel in) {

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
    public PaymentView$SavedState(Parcel in, byte unused) {
        this(in);
    }

}
