/*
 * Builds one data frame and submits it to the device as a DataCommand with tag 66. If the device
 * refuses it, DEVICE_BUSY is reported.
 */
package com.bbpos.bluetooth;

import java.io.ByteArrayOutputStream;

final class CommandSendTask implements Runnable {
   private DeviceHandler device;
   private final int blockCount;
   private final byte[] data;
   private final int length;

   CommandSendTask(DeviceHandler device, int blockCount, byte[] data, int length) {
      this.device = device;
      this.blockCount = blockCount;
      this.data = data;
      this.length = length;
   }

   public final void run() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      stream.write(DeviceHandler.commandHeader);
      byte[] allData = DeviceHandler.data;
      double totalLength = (double)allData.length;
      double divisor = (double)this.blockCount;
      // The block total is ceil(DeviceHandler.data.length / blockCount): 1000 bytes with
      // blockCount 256 gives ceil(3.91) = 4, and write(int) keeps only the low byte.
      int blockTotal = (int)Math.ceil(totalLength / divisor);
      stream.write(blockTotal);
      // Each frame carries the shared sequence counter after incrementing it; only its low byte is
      // written.
      int nextSequence = DeviceHandler.sequence + 1;
      DeviceHandler.sequence = nextSequence;
      stream.write(nextSequence);
      stream.write(this.data, 0, this.length);
      DataCommand command = new DataCommand((byte)66, stream.toByteArray());
      if(!this.device.submitCommand((Command)command)) {
         this.device.reportError(CommandError.DEVICE_BUSY, "");
      }

   }
}
