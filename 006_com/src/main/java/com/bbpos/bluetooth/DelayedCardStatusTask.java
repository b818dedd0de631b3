/*
 * Delivers a card detection result and its data table to onCardReadResult on whatever thread runs
 * it.
 */
package com.bbpos.bluetooth;

import java.util.Hashtable;

final class DelayedCardStatusTask implements Runnable {
   private final CardDetectionResult cardState;
   private final Hashtable extras;

   DelayedCardStatusTask(DeviceHandler handler, CardDetectionResult cardState, Hashtable extras) {
      this.cardState = cardState;
      this.extras = extras;
   }

   public final void run() {
      // ICC and MCR results are held back 100 ms before delivery, and other results go out at
      // once; an interrupt just ends the wait early.
      if(this.cardState == CardDetectionResult.ICC) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            ;
         }
      } else if(this.cardState == CardDetectionResult.MCR) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            ;
         }
      }

      DeviceHandler.callback.onCardReadResult(this.cardState, this.extras);
   }
}
