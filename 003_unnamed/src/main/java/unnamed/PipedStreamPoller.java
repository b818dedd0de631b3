/*
 * Thread body for PipedStreamReceiver: while stopped is false it reads whatever the pipe holds and
 * hands it to the listener, otherwise sleeping 10 ms.
 */
package unnamed;

import java.io.IOException;

final class PipedStreamPoller implements Runnable {
    private PipedStreamReceiver receiver;

    PipedStreamPoller(PipedStreamReceiver receiver){
        this.receiver = receiver;
    }
    @Override
    public final void run(){
        while(!receiver.stopped){
            try {
                int available = receiver.stream.available();
                if (available > 0){
                    byte[] bytes = new byte[available];
                    receiver.stream.read(bytes);
                    receiver.listener.onDataReceived(bytes);
                }else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // An IOException ends polling for good; stopped stays false, so the receiver is
                // not told.
                e.printStackTrace();
                return;
            }
        }
    }
}
