/*
 * Sends one-byte device command 12 when connected. In simulator mode it only reports
 * CMD_NOT_AVAILABLE, and a failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure14 implements Runnable {
   private PaymentController controller;
   private final boolean enabled;

   SClosure14(PaymentController paymentController, boolean enabled) {
      this.controller = paymentController;
      this.enabled = enabled;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            this.controller.notifyError(CardReader.ErrorCode.CMD_NOT_AVAILABLE, "");
         } else {
            // Inverted encoding, as with the buzzer: enabled sends 0 and disabled sends 1.
            byte light = 0;
            if(!this.enabled) {
               light = 1;
            }

            byte[] data = new byte[]{light};
            boolean commandSent = this.controller.send(new Command((byte)12, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
