/*
 * Turns the light on or off, when connected, through the simulator or through one-byte device
 * command 36. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure64 implements Runnable {
   private PaymentController controller;
   private final boolean enabled;

   SClosure64(PaymentController paymentController, boolean enabled) {
      this.controller = paymentController;
      this.enabled = enabled;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.setLight(this.enabled);
         } else {
            boolean commandSent;
            // Inverted encoding: enabled sends 0 and disabled sends 1.
            if(this.enabled) {
               commandSent = this.controller.send(new Command((byte)36, new byte[]{0}));
            } else {
               commandSent = this.controller.send(new Command((byte)36, new byte[]{1}));
            }

            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
