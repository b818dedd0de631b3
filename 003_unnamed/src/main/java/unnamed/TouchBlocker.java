/*
 * Touch listener that consumes every touch by returning true, so the view it is attached to never
 * handles touches itself.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.ralnenor.models.BluetoothReader;

public final class TouchBlocker implements View.OnTouchListener {
    final BluetoothReader reader;

    public TouchBlocker(BluetoothReader reader) {
        this.reader = reader;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
