/*
 * Asks for a card, when connected, either from the simulator with a fixed mode or from the device
 * as command 122 with only Log.header. A failed send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

import java.util.Hashtable;

final class SClosure5 implements Runnable {
   private PaymentController controller;

   SClosure5(PaymentController paymentController) {
      this.controller = paymentController;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            Hashtable data = new Hashtable();
            // The simulator map always holds SWIPE_OR_INSERT as its only entry.
            data.put("checkCardMode", EmvConstants.CardInterface.SWIPE_OR_INSERT);
            PaymentController.simulator.checkCard(data);
         } else {
            PaymentController.responseBuffer.clear();
            byte[] data = new byte[]{Log.header};
            boolean commandSent = this.controller.send(new Command((byte)122, data));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
