package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnenor.views.PaymentView;

/**
 * Creator of the saved state of a PaymentView.
 */
public final class SavedStateCreator implements Parcelable.Creator<PaymentView.SavedState> {

    @Override
    public PaymentView.SavedState createFromParcel(Parcel in) {
        return new PaymentView.SavedState(in, (byte) 0);
    }

    @Override
    public PaymentView.SavedState[] newArray(int size) {
        return new PaymentView.SavedState[size];
    }
}
