package com.ralnenor;

/**
 * Runnable that sends the pending tag data and then clears the pending amount state.
 */
final class SClosure63 implements Runnable {
   private PaymentController controller;

   SClosure63(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         // The pending values are reset even when the command is not sent; that failure is
         // reported as DEVICE_BUSY.
         boolean commandSent = this.controller.send(new Command((byte)4, PaymentController.getTagData()));
         PaymentController.amount = "0";
         PaymentController.cashbackAmount = "0";
         PaymentController.access$1300(null);
         PaymentController.currencyCode = "";
         PaymentController.access$1600(false);
         if(!commandSent) {
            this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
         }
      }

   }
}
