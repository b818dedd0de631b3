/*
 * Turns the buzzer on or off, when connected, through the simulator or through one-byte device
 * command 68. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure13 implements Runnable {
   private PaymentController controller;
   private final boolean enabled;

   SClosure13(PaymentController paymentController, boolean enabled) {
      this.controller = paymentController;
      this.enabled = enabled;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.setBuzzer(this.enabled);
         } else {
            // The device byte is inverted: enabled sends 0 and disabled sends 1.
            byte light = 0;
            if(!this.enabled) {
               light = 1;
            }

            byte[] data = new byte[]{light};
            boolean commandSent = this.controller.send(new Command((byte)68, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
