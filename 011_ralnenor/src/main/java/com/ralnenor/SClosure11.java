/*
 * Forwards an item choice, when connected, either to the simulator or to the device as one-byte
 * command 6. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure11 implements Runnable {
   private PaymentController controller;
   private final int index;

   SClosure11(PaymentController paymentController, int index) {
      this.controller = paymentController;
      this.index = index;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.selectItem(this.index);
         } else {
            byte[] data = new byte[1];
            // The device byte is index + 1, so index 0 is sent as 1. The (byte) cast keeps the low
            // eight bits, so index 255 is sent as 0.
            data[0] = (byte)(this.index + 1);
            boolean commandSent = this.controller.send(new Command((byte)6, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
