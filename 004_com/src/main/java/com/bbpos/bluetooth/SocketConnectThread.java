/*
 * Attempts a Bluetooth socket connection off the caller's thread. On failure it clears the
 * controller mode, resets connection state, closes the socket, reports FAIL_TO_START_BTV2 and
 * clears the connected socket. On success it also clears the connected socket and calls
 * onSocketConnected only when the connection state is 4, otherwise closing the socket.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

final class SocketConnectThread extends Thread {
    private BluetoothConnection connection;

    @Override
    public final void run() {
        // Discovery is cancelled first because a running scan slows a connection attempt.
        if (this.connection.adapter.isDiscovering()) {
            this.connection.adapter.cancelDiscovery();
        }
        try {
            ((BluetoothSocket) null).connect();
        } catch (Exception e) {
            WisePadController.setMode(BluetoothVersion.NONE);
            this.connection.resetState();
            BluetoothConnection.closeSocket(this.connection, null);
            this.connection.controller.notifyError(CommandError.FAIL_TO_START_BTV2, "");
            synchronized (BluetoothConnection.lock) {
                BluetoothConnection.setConnectedSocket(this.connection, null);
            }
            return;
        }
        synchronized (BluetoothConnection.lock) {
            BluetoothConnection.setConnectedSocket(this.connection, null);
        }
        if (this.connection.state == 4) {
            this.connection.onSocketConnected(null);
            return;
        }
        try {
            ((BluetoothSocket) null).close();
        } catch (IOException e) {
        }
    }
}
