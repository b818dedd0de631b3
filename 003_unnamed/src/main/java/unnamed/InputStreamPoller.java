/*
 * Runs on the thread started by InputStreamReceiver.start, polling the stream every 10 ms until
 * stopped is set and passing each batch of available bytes to the listener.
 */
package unnamed;

import java.io.IOException;

final class InputStreamPoller implements Runnable {
    private InputStreamReceiver receiver;

    InputStreamPoller(InputStreamReceiver receiver){
        this.receiver = receiver;
    }
    @Override
    public final void run(){
        while(!receiver.stopped){
            try {
                byte[] bytes;
                int available = receiver.stream.available();
                if (available > 0){
                    byte[] buffer = new byte[available];
                    int read = receiver.stream.read(buffer);
                    // read may return fewer bytes than available, so only those are copied out.
                    bytes = new byte[read];
                    System.arraycopy( buffer, 0, bytes, 0, read );

                    receiver.listener.onDataReceived(bytes);
                }else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // An IOException ends the thread without setting stopped.
                e.printStackTrace();
                return;
            }
        }
    }
}
