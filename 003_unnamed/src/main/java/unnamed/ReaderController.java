package unnamed;

import android.content.Context;

/** Controller wrapping an AudioReader.
 */
public final class ReaderController {
    public AudioReader reader;

    public ReaderController(Context context, ReaderDevice delegate) {
        reader = new AudioReader(context, delegate);
    }

    /** Stops the reader; fails if the reader is still idle.
     */
    public final void ensureRunning() {
        // An idle reader throws instead of doing nothing; any other state stops the reader.
        ReaderState2 state = reader.state;

        if (state == ReaderState2.STATE_IDLE) {
            throw new IllegalStateException("ReaderController is not running, still in IDLE state");
        } else {
            reader.stop();
        }
    }
}
