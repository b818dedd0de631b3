/*
 * Sends a single zero byte on the connection and waits for a reply. It then returns a Runnable:
 * when the first byte is 0x06 (ASCII ACK), the Runnable notifies the callback and queues a
 * SwipeReadTask with argument 10 on the same task queue; any other reply reports an error.
 */
package com.ralnenor;

public class AckWaitTask extends ReaderTask {
    private ReaderCore.Connection connection;
    private final ReaderCallback transport;

    public AckWaitTask(ReaderCore.Connection connection) {
        super(connection.getTaskQueue());
        this.connection = connection;
        this.transport = connection.getCallback();
    }

    @Override
    public Kind getType() {
        return Kind.Command;
    }

    @Override
    protected Runnable buildTask() {

        DebugLog.log(tag, "To Receive ACK for swipe");
        ResponseCollector.Result result = sendAndReceive(new byte[1], 3);
        // A cancelled exchange returns null, so no follow-up Runnable is built.
        if (result.isCancelled()) {
            return null;
        }
        if (result.isTimedOut()) {
            transport.onError("Timeout error. Please try again after 10 seconds.");
        }
        byte[] response;
        // With no reply, the one-zero-byte array fails the 0x06 test, so run takes the error
        // branch.
        if (result.isReceived())
            response = result.frames.get(0);
        else
            response = new byte[1];

        return new Runnable() {
            public void run() {
                if (response[0] == 6) {
                    transport.onAckReceived();
                    connection.getTaskQueue().submit(new SwipeReadTask(connection, 10));
                } else
                    transport.onError("Timeout error. Please try again after 10 seconds.");
            }
        };

    }
}
