/*
 * Sends a command payload over the reader connection, retrying while no reply arrives, and returns
 * a Runnable that passes a result to the callback's onCommandResponse. For command 104 the reply
 * is reduced to 0x06 plus the two bytes after a 0x6F 0x02 marker. For command 103, a reply of
 * exactly 06 EE triggers one connection retry before any result is delivered.
 */
package com.ralnenor;

public class CommandTask extends ReaderTask {
    private ReaderCore.Connection connection;
    private final int commandCode;
    private final byte[] payload;
    /**
     * Static, so the single 06EE retry is shared across instances; it is reset once a 103 result is delivered.
     */
    private static int retryCount = 0;
    private final ReaderCallback transport;

    public CommandTask(ReaderCore.Connection connection, byte[] cmdData, int cmd) {
        super(connection.getTaskQueue());
        this.transport = connection.getCallback();
        this.payload = cmdData;
        this.commandCode = cmd;
        this.connection = connection;
    }

    @Override
    public Kind getType() {
        return Kind.Command;
    }

    @Override
    protected Runnable buildTask() {
        // Command 103 gets one attempt with timeout 10; every other command gets up to three
        // attempts with timeout 4.
        int maxRetries = 103 != commandCode ? 3 : 1;
        double timeout = 103 != commandCode ? 4 : 10;
        ResponseCollector.Result result = null;
        for (int i = 1; i <= maxRetries; i++) {
            result = sendAndReceive(payload, timeout);
            // Cancellation returns null at once, leaving no Runnable to run.
            if (result.isCancelled()) {
                return null;
            }
            if (result.isReceived()) {
                break;
            }
        }
        byte[] response;
        // If no attempt got a reply, response is a single zero byte; the 104 branch reports it as
        // failure, and other commands pass it on as is.
        if (result.isReceived())
            response = result.frames.get(0);
        else
            response = new byte[1];
        return new Runnable() {
            public void run() {
                if (commandCode == 104) {
                    if (response.length > 1) {
                        // The bound i < length - 3 keeps i + 3 inside the array; for 06 6F 02 12
                        // 34 the marker sits at index 1 and the delivered data is 06 12 34.
                        byte respA = 0, respB = 0;

                        // Look for the 0x6F 0x02 marker and take the two bytes after it
                        for (int i = 0; i < response.length - 3; i++) {
                            if (response[i] == 0x6F && response[i + 1] == (byte) 0x02) {
                                respA = response[i + 2];
                                respB = response[i + 3];
                                break;
                            }
                        }

                        // Marker not found — signal failure to caller
                        if (respA == 0 && respB == 0) {
                            // This branch is also reached when the marker is followed by two zero
                            // bytes, so that reply reports failure too.
                            transport.onCommandResponse(commandCode, new byte[1]);
                            return;
                        }

                        byte[] data = new byte[3];
                        data[0] = 0x06;
                        data[1] = respA;
                        data[2] = respB;
                        transport.onCommandResponse(commandCode, data);
                    } else {
                        transport.onCommandResponse(commandCode, new byte[1]);
                    }
                }
                // If the command is '103' then there is a chance to receive 06EE.
                else if (103 == commandCode) {
                    // The whole response must be exactly 06 EE
                    if (retryCount == 0 && response.length >= 2 && HexUtil.toHex(response).equalsIgnoreCase("06EE")) {
                        // With retryCount above zero, the next 06EE falls through to delivery, so
                        // at most one retry happens per delivered result.
                        retryCount++;
                        connection.retry();
                    } else {
                        retryCount = 0;
                        transport.onCommandResponse(commandCode, response);
                    }
                } else {
                    transport.onCommandResponse(commandCode, response);
                }
            }
        };
    }
}
