/*
 * Polls an InputStream on a background thread and copies each batch of available bytes into an
 * array sized to what read returned. It passes that array to the listener and sleeps 10 ms when
 * nothing is available. stop ends the loop at its next check, and an IOException is printed and
 * ends the thread.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.InputStream;

final class StreamInputPump extends InputPump {
    private DataCallback listener;
    private InputStream input;
    /**
     * Set from another thread; volatile so the loop sees the change.
     */
    private volatile boolean stopRequested = false;


    protected StreamInputPump(DataCallback listener, InputStream input) {
        this.listener = listener;
        this.input = input;
    }


    @Override
    protected final void start2() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                while (!StreamInputPump.this.stopRequested) {
                    try {
                        int availableBytes = StreamInputPump.this.input.available();

                        if (availableBytes > 0) {
                            byte[] readBuffer = new byte[availableBytes];
                            int readBytes = StreamInputPump.this.input.read(readBuffer);

                            // The array is trimmed to the count read because read may return fewer
                            // bytes than available() reported, e.g. 3 of 8.
                            byte[] bytesReceived = new byte[readBytes];

                            System.arraycopy(readBuffer, 0, bytesReceived, 0, readBytes);

                            StreamInputPump.this.listener.onDataReceived(bytesReceived);
                            continue;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            // An interrupt only ends the sleep early; the loop keeps polling.
                            ex.printStackTrace();
                        }
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                        return;
                    }
                }
            }
        }).start();
    }


    @Override
    protected final void stop() {
        this.stopRequested = true;
    }
}
