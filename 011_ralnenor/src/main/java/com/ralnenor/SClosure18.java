/*
 * Cancels, when connected, through the simulator or through device command 42, which carries only
 * Log.header. responseBuffer is emptied first, and a failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure18 implements Runnable {
   private PaymentController controller;

   SClosure18(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.cancel();
         } else {
            PaymentController.responseBuffer.clear();
            byte[] data = new byte[]{Log.header};
            boolean commandSent = this.controller.send(new Command((byte)42, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
