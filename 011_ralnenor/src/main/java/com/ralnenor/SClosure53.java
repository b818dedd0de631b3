/*
 * Shows a message, when connected: the simulator gets the message text and the device gets bytes
 * as command -128. The two forms come in separately and are not checked against each other.
 */
package com.ralnenor;

final class SClosure53 implements Runnable {
   private PaymentController controller;
   private final String message;
   private final byte[] bytes;

   SClosure53(PaymentController paymentController, String message, byte[] bytes) {
      this.controller = paymentController;
      this.message = message;
      this.bytes = bytes;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.displayMessage(this.message);
         } else {
            // bytes is sent as given, without Log.header, and responseBuffer is not cleared first.
            boolean commandSent = this.controller.send(new Command((byte)-128, this.bytes));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
