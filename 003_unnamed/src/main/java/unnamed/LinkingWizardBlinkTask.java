/*
 * A TimerTask whose run, on the timer's background thread, posts a LinkingWizardTick to the
 * handler, so view changes happen on the handler's thread. The task itself only holds state for
 * the tick: the views, the wizard page holder, the device list, and the counters each tick reads
 * and updates.
 */
package unnamed;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnenor.models.BluetoothReader;

import java.util.List;
import java.util.TimerTask;

public final class LinkingWizardBlinkTask extends TimerTask {
    final BluetoothReader reader;
    final Handler         handler;
    final ImageView       imageOn;
    final ImageView       imageOff;
    final ReaderPagerAdapter wizardState;
    final List            devices;
    final LinearLayout    searchLayout;
    final TextView        statusText;
    /**
     * Chooses the image the next tick shows: true shows imageOn.
     */
    boolean blinkOn     = true;
    /**
     * Counts ticks on page 1 since the device list size last changed.
     */
    int     tick        = 0;
    /**
     * Device list size recorded at the last change, compared on each tick.
     */
    int     deviceCount = 0;

    public LinkingWizardBlinkTask(BluetoothReader reader, Handler handler, ImageView imageOn, ImageView imageOff, ReaderPagerAdapter wizardState,
                                  List devices, LinearLayout searchLayout, TextView statusText) {
        this.reader = reader;
        this.handler = handler;
        this.imageOn = imageOn;
        this.imageOff = imageOff;
        this.wizardState = wizardState;
        this.devices = devices;
        this.searchLayout = searchLayout;
        this.statusText = statusText;
    }

    @Override
    public final void run() {
        handler.post(new LinkingWizardTick(this));
    }
}
