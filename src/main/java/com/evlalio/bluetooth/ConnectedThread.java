/*
 * Owns the streams of a connected socket. run blocks reading up to 1024 bytes at a time. Before
 * posting each chunk it copies expectedResponse into currentCommand, so the reply is tied to the
 * last command sent. It then forwards the chunk through ReaderConnection.postData, tagged 6 for
 * ACK, 21 for NAK or 0 for other data. write sends bytes on the caller's thread. A failed read
 * posts a DisconnectNotifier, marks the link down, and closes the socket and streams.
 */
package com.evlalio.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

class ConnectedThread extends Thread {
    final ReaderConnection outer;

    private BluetoothSocket bluetoothSocket = null;
    private InputStream inputStream         = null;
    private OutputStream outputStream       = null;
    Timer pollTimer                         = null;

    public ConnectedThread(ReaderConnection readerConnection, BluetoothSocket socket) {
        this.outer = readerConnection;

        try {
            bluetoothSocket = socket;
            inputStream = bluetoothSocket.getInputStream();
            outputStream = bluetoothSocket.getOutputStream();

            // Setup Poll Timer
            pollTimer = new Timer();
            // The constructor also starts a timer that runs ReadPollTask every 50 ms with no
            // initial delay. A stream failure here posts a message and leaves the streams null.
            pollTimer.scheduleAtFixedRate(new ReadPollTask(this), 0L, 50L);

        } catch (Exception e) {
            outer.postMessage("Can't get stream because of " + e.getMessage(), 1);
        }
    }

    @Override
    public void run() {
        while(true){

            byte[] tempBuffer = null;
            outer.connected = true;
            int bytes = 0;
            byte[] availableData = new byte[1024];

            try{
                // A return of -1 at end of stream makes the array size negative. That throws and
                // leads into the same disconnect path as an IOException.
                bytes = inputStream.read(availableData);
                tempBuffer = new byte[bytes];
                System.arraycopy(availableData, 0, tempBuffer, 0, bytes);

                boolean handled = handleFrame(tempBuffer, bytes);

                if(!handled) {
                    outer.currentCommand = outer.expectedResponse;
                    outer.postData(tempBuffer, 0);
                }else {
                    continue;
                }

            }catch(Exception ex){
                ex.printStackTrace();
                outer.bluetoothHandler.post(new DisconnectNotifier(this));
                outer.connected = false;
                // 19 is the value currentCommand starts with and the value resetState stores in
                // expectedResponse.
                outer.currentCommand = 19;
                closeStreams();
                return;
            }
        }
    }

    public void closeStreams() {
        try {
            if(bluetoothSocket != null) { bluetoothSocket.close(); }
            if(inputStream != null) { inputStream.close(); }
            if(outputStream != null) { outputStream.close(); }
        }catch (Exception e) { }

        bluetoothSocket = null;
        inputStream = null;
        outputStream = null;
    }

    public boolean write(byte[] commands){
        try{
            if(outputStream != null){
                outputStream.write(commands);
                outputStream.flush();
                return true;
            }
        }catch(Exception ex){}
        // Returns false when the stream is already closed or the write throws.
        return false;
    }

    // Short frames of one or two bytes carry ACK (0x06) or NAK (0x15)
    private boolean handleFrame(byte[] tempBuffer, int bytes) {
        // A one- or two-byte frame that starts with neither code, and any longer frame, falls back
        // to the data path in run.
        if(bytes != 1 && bytes != 2) { return false; }

        if(tempBuffer[0] == 6){
            outer.currentCommand = outer.expectedResponse;
            outer.postData(tempBuffer, 6);
            return true;
        }

        else if(tempBuffer[0] == 21){
            // As with an ACK, the NAK is matched to the command last sent.
            outer.currentCommand = outer.expectedResponse;
            outer.postData(tempBuffer, 21);
            return true;
        }

        return false;
    }
}
