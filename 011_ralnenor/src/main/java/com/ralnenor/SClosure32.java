/*
 * Reports a transaction result to the device as one-byte command 28. In simulator mode it only
 * reports CMD_NOT_AVAILABLE, and a failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure32 implements Runnable {
   private PaymentController controller;
   private final CardReader.TransactionResult result;

   SClosure32(PaymentController paymentController, CardReader.TransactionResult result) {
      this.controller = paymentController;
      this.result = result;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            this.controller.notifyError(CardReader.ErrorCode.CMD_NOT_AVAILABLE, "");
         } else {
            // DECLINED maps to 1. APPROVED, and any result that is neither APPROVED nor DECLINED,
            // stays at 0.
            byte resultCode = 0;
            if(this.result == CardReader.TransactionResult.APPROVED) {
               resultCode = 0;
            } else if(this.result == CardReader.TransactionResult.DECLINED) {
               resultCode = 1;
            }

            byte[] data = new byte[]{resultCode};
            boolean commandSent = this.controller.send(new Command((byte)28, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
