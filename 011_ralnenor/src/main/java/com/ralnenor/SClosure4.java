/*
 * Sends a hex string, when connected, to the simulator unchanged or to the device wrapped with a
 * fixed hex prefix and a length as command 100. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class SClosure4 implements Runnable {
   private PaymentController controller;
   private final String hexData;

   SClosure4(PaymentController paymentController, String hexData) {
      this.controller = paymentController;
      this.hexData = hexData;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.sendTlv(this.hexData);
         } else {
            String data;
            // An odd-length hex string gets a leading "0", so "ABC" becomes "0ABC", which is 2
            // bytes.
            if((data = this.hexData).length() % 2 != 0) {
               data = "0" + data;
            }

            // The prefix and LengthEncoder.encode of the byte count are placed in front. In the
            // "0ABC" example, encode receives 2.
            data = "DF824A" + LengthEncoder.encode(data.length() / 2) + data;
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            writer.write(Log.header);
            // data.length() / 2 is the byte count of the whole string, prefix and length included,
            // so all converted bytes are written.
            writer.write(HexUtil.toBytes(data), 0, data.length() / 2);
            PaymentController.responseBuffer.clear();
            boolean commandSent = this.controller.send(new Command((byte)100, writer.toByteArray()));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
