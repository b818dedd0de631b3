/*
 * Rebuilds a Card through its protected parcel constructor and makes typed Card arrays.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CardCreator implements Parcelable.Creator {
    public Card createFromParcel(Parcel parcel) {
        return new Card(parcel);
    }

    public Card[] newArray(int size) {
        return new Card[size];
    }
}
