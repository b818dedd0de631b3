/*
 * Rebuilds a Card through its Parcel constructor and allocates Card arrays of the requested size.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CardCreator implements Parcelable.Creator
{

    public final Object createFromParcel(Parcel parcel)
    {
        return new Card(parcel);
    }

    public final Object[] newArray(int i)
    {
        return new Card[i];
    }

}
