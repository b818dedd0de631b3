/*
 * Runnable that, when run, calls disconnectSocket on the given BluetoothConnection.
 */
package com.bbpos.bluetooth;

final class ConnectThread implements Runnable {
   private BluetoothConnection controller;

   ConnectThread(BluetoothConnection connection) {
      this.controller = connection;
   }

   public final void run() {
      this.controller.disconnectSocket();
   }
}
