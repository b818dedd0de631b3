/*
 * Waits one second, then writes a fixed packet decoded from a hex string, but only if the
 * connection's dualModeCheck is set; an interrupt just ends the wait early.
 */
package com.bbpos.bluetooth;

final class SocketReaderThread implements Runnable {
   private BluetoothConnection device;

   SocketReaderThread(BluetoothConnection connection) {
      this.device = connection;
   }

   public final void run() {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         ;
      }

      if(this.device.dualModeCheck) {
         byte[] packet = HexUtil.fromHex("5507003F0000000101B8");
         this.device.writeBytes(packet);
      }
   }
}
