/*
 * When the controller is closed, it closes the log file and stops logging, but only if a log is
 * open. Otherwise it sends command 74 with Log.header followed by bytes. useSimulator is not
 * checked, so this path sends to the device in either mode.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;

final class SClosure15 implements Runnable {
   private PaymentController controller;
   private final byte[] bytes;

   SClosure15(PaymentController paymentController, byte[] bytes) {
      this.controller = paymentController;
      this.bytes = bytes;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.closed) {
            if(Log.logOpen) {
               PaymentController.logFile.close();
               Log.stopLog();
            }

         } else {
            PaymentController.responseBuffer.clear();
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            writer.write(Log.header);
            // bytes must be non-null, since its length is read, and it is copied after the header
            // unchanged.
            writer.write(this.bytes, 0, this.bytes.length);
            boolean commandSent = this.controller.send(new Command((byte)74, writer.toByteArray()));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
