/*
 * While closed, it shuts an open log and sends nothing. Otherwise it sends device command 8 with
 * only Log.header, reporting DEVICE_BUSY if the send fails. Like SClosure15, it does not check
 * useSimulator.
 */
package com.ralnenor;

final class SClosure17 implements Runnable {
   private PaymentController controller;

   SClosure17(PaymentController paymentController) {
      this.controller = paymentController;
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
            byte[] data = new byte[]{Log.header};
            boolean commandSent = this.controller.send(new Command((byte)8, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
