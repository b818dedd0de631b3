/*
 * Polls an InputStream on its own thread and, after passing a hex dump to logData, hands each
 * batch of available bytes to the listener. It sleeps 10 ms when nothing is waiting. The loop ends
 * once stop sets the flag, or silently on the first IOException.
 */
package com.ralnenor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class LoggingInputPump extends InputPump {


    private DataCallback listener;
    private InputStream input;
    /**
     * stop writes this on the caller's thread and the pump thread reads it, hence volatile. It is
     * only checked between polls, so a slow listener delays shutdown.
     */
    private volatile boolean stopRequested = false;

    static {
        LoggingInputPump.class.getName();
    }


    protected LoggingInputPump(DataCallback listener, InputStream input) {
        this.listener = listener;
        this.input = input;
    }


    @Override
    protected final void start2() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                while (!LoggingInputPump.this.stopRequested) {
                    try {
                        int availableBytes = LoggingInputPump.this.input.available();

                        if (availableBytes > 0) {
                            byte[] readBytes = new byte[availableBytes];
                            // The array is trimmed to the number of bytes actually read.
                            int read = LoggingInputPump.this.input.read(readBytes);
                            if (read < availableBytes) readBytes = Arrays.copyOf(readBytes, Math.max(read, 0));

                            logData(LoggingInputPump.this, "receive data : " + HexFormatter.toHexString(readBytes));
                            LoggingInputPump.this.listener.onDataReceived(readBytes);

                            continue;
                        }
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException ex) {
                            // An interrupt only cuts the sleep short; the loop keeps running until
                            // stop is called.
                            ex.printStackTrace();
                        }
                    } catch (IOException ioException) {
                        break;
                    }
                }
            }
        }).start();
    }


    @Override
    protected final void stop() {
        this.stopRequested = true;
    }


    private static void logData(LoggingInputPump pump, String s) {}
}
