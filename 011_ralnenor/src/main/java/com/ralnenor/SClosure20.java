/*
 * Starts logging through Log.startLog() when run, without keeping the controller it receives.
 */
package com.ralnenor;

final class SClosure20 implements Runnable {
   SClosure20(PaymentController paymentController) {
   }

   @Override
   public final void run() {
      Log.startLog();
   }
}
