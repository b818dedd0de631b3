/*
 * Passes a response string, when connected, to the simulator or to the device as command 18. A
 * failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

final class SClosure21 implements Runnable {
   private PaymentController controller;
   private final String response;

   SClosure21(PaymentController paymentController, String response) {
      this.controller = paymentController;
      this.response = response;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            PaymentController.simulator.setResponse(this.response);
         } else {
            boolean commandSent;
            // A non-null response is converted from hex to bytes. A null response is sent as
            // command 18 with a null payload, not an empty array.
            if(this.response != null) {
               commandSent = this.controller.send(new Command((byte)18, HexUtil.toBytes(this.response)));
            } else {
               commandSent = this.controller.send(new Command((byte)18, (byte[])null));
            }

            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
