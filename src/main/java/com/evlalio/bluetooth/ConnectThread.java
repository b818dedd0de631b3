/*
 * Opens an RFCOMM socket to one device on a background thread and passes it to ReaderConnection
 * once connected. The constructor only creates the socket. run cancels discovery, blocks in
 * connect, then calls startConnectedThread and clears the shared connecting flag. On failure it
 * closes the socket, clears the flag and posts a message.
 */
package com.evlalio.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

class ConnectThread extends Thread {
    final ReaderConnection outer;
    private BluetoothSocket bluetoothSocket;
    private BluetoothDevice bluetoothDevice;

    public ConnectThread(ReaderConnection readerConnection, BluetoothDevice device) {
        super();
        this.outer = readerConnection;

        BluetoothSocket tmp = null;
        String model = null;

        try {
            model = Build.MODEL;
            if(model != null){
                if(model.toUpperCase().contains("HTC")){
                    // On models whose name contains this string, the socket comes from
                    // createRfcommSocket, called by reflection with 1 as its channel, rather than
                    // from the service record lookup.
                    tmp = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[] { int.class }).invoke(device, 1);
                }else{
                    tmp = outer.createSocket(device);
                }
            }else{
                tmp = outer.createSocket(device);
            }
            bluetoothSocket = tmp;
            bluetoothDevice = device;

        } catch (Exception e) {
            // If creation fails, bluetoothSocket stays null, so connect in run throws and takes
            // the failure path.
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try{

            // Discovery is cancelled first because an ongoing scan slows down a connection.
            outer.bluetoothAdapter.cancelDiscovery();

            bluetoothSocket.connect();
            outer.startConnectedThread(bluetoothSocket);
            outer.connecting = false;

        }catch(Exception ex){
            closeSocket();
            outer.connecting = false;

            String name = "<NULL>";
            if(bluetoothDevice != null) { name = bluetoothDevice.getName(); }

            outer.postMessage("Failed to connect " + name + " because of " + ex.getMessage(), 1);
        }
    }
    public void closeSocket() {
        try {
            if(bluetoothSocket != null) { bluetoothSocket.close(); }
        }catch (Exception e) { }
        bluetoothSocket = null;
    }
}
