package com.bbpos.comm;

import android.util.Log;

import java.io.InputStream;

/**
 * Receives bytes from a stream on its own thread and forwards each chunk to the link.
 */
class SerialDataReceiver extends ReceiverBase
{

    CommLink link;
    InputStream input;
    /**
     * Read by the loop thread without locking; it is volatile, so the loop sees a stop request on
     * its next pass.
     */
    volatile boolean stopped;
    static final String tag = SerialDataReceiver.class.getName();

    protected SerialDataReceiver(CommLink link, InputStream input)
    {
        stopped = false;
        this.link = link;
        this.input = input;
    }

    @Override
    protected final void startReceiving()
    {
        (new Thread(new SerialReceiveLoop(this))).start();
    }

    @Override
    protected final void stopReceiving()
    {
        stopped = true;
    }

    void log(String message)
    {
        Log.d(tag, (new StringBuilder("[DataReceiverSerial] ")).append(message).toString());
    }

}
