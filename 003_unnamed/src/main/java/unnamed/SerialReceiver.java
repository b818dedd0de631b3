/*
 * Starts a SerialReaderLoop thread over the given stream and stops it through the volatile stopped
 * flag; start does not reset the flag, so a start after stop gives a loop that exits at once.
 */
package unnamed;

import java.io.InputStream;

class SerialReceiver extends ControllableTask{
    InputStream stream;
    DataListener listener;
    volatile boolean stopped = false;
    static final String logTag = SerialReceiver.class.getName();

    protected SerialReceiver(DataListener listener, InputStream stream){
        this.listener = listener;
        this.stream = stream;
    }

    @Override
    protected final void start() {
        (new Thread(new SerialReaderLoop(this))).start();
    }

    @Override
    protected final void stop() {
        stopped = true;
    }
}
