/*
 * Thread body for SerialReceiver: until stopped is set it reads whatever bytes the stream reports
 * available, logs them as hex at debug level and passes them to the listener, sleeping 10 ms when
 * nothing is waiting.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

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
                    // The array is trimmed to the number of bytes actually read.
                    int read = receiver.stream.read(bytes);
                    // A read of -1 yields an empty array, which is still delivered.
                    if (read < available) bytes = Arrays.copyOf(bytes, Math.max(read, 0));
                    String hex = HexFormatter.format( bytes );
                    Log.d( receiver.logTag, "[DataReceiverSerial] " + ("receive data : " + hex ) );
                    receiver.listener.onDataReceived(bytes);
                }else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // The loop then ends for good without setting stopped, so the receiver still looks
                // running.
                Log.e( receiver.logTag, "[DataReceiverSerial] read failed", e );
                break;
            }
        }
    }
}
