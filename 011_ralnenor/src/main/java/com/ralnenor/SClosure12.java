/*
 * Resets the display, when connected, through the simulator or through device command 6. A failed
 * send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure12 implements Runnable {
   private PaymentController controller;

   SClosure12(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.resetDisplay();
         } else {
            // The new array holds one zero byte, so this is command 6 with 0 instead of
            // SClosure11's index + 1.
            byte[] data = new byte[1];
            boolean commandSent = this.controller.send(new Command((byte)6, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
