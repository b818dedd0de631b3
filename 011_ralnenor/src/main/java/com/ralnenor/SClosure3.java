/*
 * Sends the block at PaymentController.blockIndex of dataBlocks to the device as command 118, or
 * hands pendingTlv to the simulator instead. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class SClosure3 implements Runnable {
   private PaymentController controller;

   SClosure3(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.sendTlv(PaymentController.pendingTlv);
         } else {
            PaymentController.responseBuffer.clear();
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            // dataBlocks[blockIndex] is converted from hex, so blockIndex must already point at a
            // valid entry.
            byte[] data = HexUtil.toBytes(PaymentController.dataBlocks[PaymentController.blockIndex]);
            writer.write(Log.header);
            // Four fixed bytes follow the header, ahead of the length and the data.
            writer.write(33);
            writer.write(255);
            writer.write(0);
            writer.write(0);
            // The block length is written as two bytes, high byte first. For example, a 300-byte
            // block gives 0x01 0x2C.
            writer.write(data.length >> 8 & 255);
            writer.write(data.length & 255);
            writer.write(data, 0, data.length);
            boolean commandSent = this.controller.send(new Command((byte)118, writer.toByteArray()));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
