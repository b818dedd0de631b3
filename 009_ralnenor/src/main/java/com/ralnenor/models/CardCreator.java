/*
 * Lets Android rebuild Card objects from a Parcel by calling Card's Parcel constructor, and make
 * typed Card arrays.
 */
package com.ralnenor.models;

import android.os.Parcel;
import android.os.Parcelable;

final class CardCreator
  implements Parcelable.Creator
{
  public final Object[] newArray(int size)
  {
    return new Card[size];
  }

  public final Object createFromParcel(Parcel parcel) {
    return new Card(parcel);
  }
}
