/*
 * Aborts the current operation, when connected, through the simulator or through device command
 * 44, which carries only Log.header.
 */
package com.ralnenor;

final class SClosure16 implements Runnable {
   private PaymentController controller;

   SClosure16(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.abort();
         } else {
            PaymentController.responseBuffer.clear();
            byte[] data = new byte[]{Log.header};
            boolean commandSent = this.controller.send(new Command((byte)44, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            } else {
               // aborted is set only after a successful device send. A busy device and the
               // simulator path leave the flag as it was.
               PaymentController.aborted = true;
            }
         }
      }

   }
}
