/*
 * Rebuilds Card objects from a Parcel through Card's Parcel constructor, and supplies typed Card
 * arrays whose elements start as null.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.models.Card;

public final
class CardParcelCreator
  implements Parcelable.Creator<Card>
{
  public final Card[] newArray(int paramInt)
  {
    return new Card[paramInt];
  }

  public final Card createFromParcel(Parcel paramParcel) {
    return new Card(paramParcel);
  }
}
