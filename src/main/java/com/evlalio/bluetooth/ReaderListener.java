package com.evlalio.bluetooth;

/**
 * Events of a ReaderConnection, delivered on the thread that created it.
 */
public interface ReaderListener {

    void onConnected();

    /**
     * @param errorCode 0 no Bluetooth on the phone, 1 connect or stream failure, 2 no device
     */
    void onConnectedError(int errorCode, String status);

    void onDisconnected();

    /**
     * A reply that is neither ACK nor NAK, with the code of the command it answers.
     */
    void onReceivedData(int command, byte[] data);

    /**
     * NAK to the command with this code.
     */
    void onReceivedFailed(int command);

    /**
     * ACK to the command with this code.
     */
    void onReceivedSuccess(int command);
}
