package unnamed;

import android.util.Log;

import java.io.IOException;

/**
 * Polls the serial stream until stopped, logs each chunk in hex, then hands it to the listener.
 */
final class SerialReaderLoop implements Runnable{
    private SerialReceiver receiver;

    SerialReaderLoop(SerialReceiver receiver){
        this.receiver = receiver;
    }

    @Override
    public final void run(){
        while(!receiver.stopped){
            try {
                int available = receiver.stream.available();
                if (available > 0){
                    byte[] bytes = new byte[available];
                    // The read count is ignored; the array keeps the length reported by available.
                    receiver.stream.read(bytes);
                    String hex = HexFormatter.format( bytes );
                    // The log is written before delivery, so the trace lists data in the order the
                    // listener receives it.
                    Log.d( receiver.logTag, "[DataReceiverSerial] " + ("receive data : " + hex ) );
                    receiver.listener.onDataReceived(bytes);
                }else {
                    try {
                        // Waits 10 ms between checks when there is no data.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {}
        }
    }
}
