/*
 * Requests the version, when connected, from the simulator or through device command 96 with only
 * Log.header. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure2 implements Runnable {
   private PaymentController controller;

   SClosure2(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.readVersion();
         } else {
            PaymentController.responseBuffer.clear();
            byte[] data = new byte[]{Log.header};
            boolean commandSent = this.controller.send(new Command((byte)96, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
