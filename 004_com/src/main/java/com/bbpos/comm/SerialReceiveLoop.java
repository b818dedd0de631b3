/*
 * Polls the receiver's input stream on a thread of its own and forwards each chunk of bytes to the
 * link's onDataReceived. It stops only when the receiver's stopped flag is set or a read throws
 * IOException.
 */
package com.bbpos.comm;

import java.io.IOException;
import java.util.Arrays;

final class SerialReceiveLoop
    implements Runnable
{

    private SerialDataReceiver receiver;

    SerialReceiveLoop(SerialDataReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public final void run()
    {
        // Poll the stream until the receiver is stopped
        do
        {
            if(receiver.stopped)
                return;
            try
            {
                int available = receiver.input.available();
                if(available > 0)
                {
                    byte buffer[] = new byte[available];
                    int read = receiver.input.read(buffer);
                    // read may return fewer bytes than available reported, or -1 at end of stream.
                    // The buffer is cut to the real count: 8 available and 5 read gives 5 bytes,
                    // and -1 gives an empty array that is still forwarded.
                    if(read < available)
                        buffer = Arrays.copyOf(buffer, Math.max(read, 0));
                    receiver.log((new StringBuilder("receive data : ")).append(buffer.length).append(" bytes").toString());
                    receiver.link.onDataReceived(buffer);
                    continue;
                }
                try
                {
                    // With no data the loop waits 10 ms before polling again. An interrupt is only
                    // printed and does not end the loop.
                    Thread.sleep(10L);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            catch(IOException e)
            {
                receiver.log((new StringBuilder("receive error : ")).append(e.getMessage()).toString());
                return;
            }
        } while(true);
    }
}
