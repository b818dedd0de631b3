/*
 * Writes each payload to a serial output stream after logging it as hex at debug level; unlike
 * StreamSender it does not flush.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

class SerialSender extends DataSender {
    private static final String logTag = SerialSender.class.getName();
    private OutputStream stream;
    protected SerialSender(OutputStream stream) {
        this.stream = stream;
    }
    @Override
    protected final void send(byte[] data) {
        try {
            String hex = HexFormatter.format( data );
            Log.d( logTag, "[DataSenderSerial] " + ("send data : " + hex ) );
            stream.write(data);
        }
        catch (IOException e) {
            // The failure is only printed, so the caller gets no sign that the write failed.
            e.printStackTrace();
        }
    }
}
