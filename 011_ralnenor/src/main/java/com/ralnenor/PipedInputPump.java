/*
 * Polls a PipedInputStream on a background thread and forwards each batch of available bytes to
 * the listener, sleeping 10 ms between empty polls. stop ends the loop at its next check; an
 * IOException is printed and ends the thread.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.PipedInputStream;

final class PipedInputPump extends InputPump {
    private DataCallback listener;
    private PipedInputStream pipe;
    private volatile boolean stopRequested = false;


    protected PipedInputPump(DataCallback listener, PipedInputStream pipe) {
        this.listener = listener;
        this.pipe = pipe;
    }


    @Override
    protected final void start2() {
        (new Thread(new Runnable() {
            @Override
            public final void run() {
                while (!PipedInputPump.this.stopRequested) {
                    try {
                        int availableBytes = PipedInputPump.this.pipe.available();

                        if (availableBytes > 0) {
                            byte[] readBytes = new byte[availableBytes];
                            // The buffer is passed on whole, sized by what available() reported
                            // just before.
                            PipedInputPump.this.pipe.read(readBytes);
                            PipedInputPump.this.listener.onDataReceived(readBytes);

                            continue;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            // Interrupts are printed and ignored, so only stop or an IOException
                            // ends the loop.
                            ex.printStackTrace();
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        return;
                    }
                }
            }
        })).start();
    }


    @Override
    protected final void stop() {
        this.stopRequested = true;
    }
}
