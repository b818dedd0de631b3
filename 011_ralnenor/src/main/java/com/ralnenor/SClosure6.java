/*
 * Asks for a card to be presented, either by passing the options that are set to the simulator's
 * checkCard or by sending command 122 to the device. The two paths carry different fields. The
 * device frame holds only length, orderId and randomNumber after the header. The simulator map can
 * also hold the card mode, timeout, encrypted keys and amount.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SClosure6 implements Runnable {
   private PaymentController controller;
   private final EmvConstants.CardInterface checkCardMode;
   private final String checkCardTimeout;
   private final String orderId;
   private final String randomNumber;
   private final String encPinKey;
   private final String encDataKey;
   private final String encMacKey;
   private final String amount;
   /**
    * Written to the device as two bytes, high byte first; it is not passed to the simulator.
    */
   private final int length;

   SClosure6(PaymentController paymentController, EmvConstants.CardInterface checkCardMode, String checkCardTimeout, String orderId, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int length) {
      this.controller = paymentController;
      this.checkCardMode = checkCardMode;
      this.checkCardTimeout = checkCardTimeout;
      this.orderId = orderId;
      this.randomNumber = randomNumber;
      this.encPinKey = encPinKey;
      this.encDataKey = encDataKey;
      this.encMacKey = encMacKey;
      this.amount = amount;
      this.length = length;
   }

   @Override
   public final void run() {
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            // Hashtable does not accept null values, so each option is put only when it is set,
            // and absent options are left out of the map.
            Hashtable data = new Hashtable();
            if(this.checkCardMode != null) {
               data.put("checkCardMode", this.checkCardMode);
            }

            if(this.checkCardTimeout != null) {
               data.put("checkCardTimeout", this.checkCardTimeout);
            }

            if(this.orderId != null) {
               data.put("orderID", this.orderId);
            }

            if(this.randomNumber != null) {
               data.put("randomNumber", this.randomNumber);
            }

            if(this.encPinKey != null) {
               data.put("encPinKey", this.encPinKey);
            }

            if(this.encDataKey != null) {
               data.put("encDataKey", this.encDataKey);
            }

            if(this.encMacKey != null) {
               data.put("encMacKey", this.encMacKey);
            }

            if(this.amount != null) {
               data.put("amount", this.amount);
            }

            PaymentController.simulator.checkCard(data);
         } else {
            // responseBuffer is emptied before the frame is built.
            PaymentController.responseBuffer.clear();
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            writer.write(Log.header);
            // The (byte) casts keep the low eight bits of each part. For example, length 336
            // (0x150) gives 0x01 then 0x50.
            writer.write((byte)(this.length >> 8));
            writer.write((byte)this.length);
            byte[] data;
            // orderId and then randomNumber follow, each as a one-byte length plus its converted
            // bytes, or as a single 0 when null. write(int) keeps only the low eight bits of the
            // length.
            if(this.orderId != null) {
               data = HexUtil.toBytes(this.orderId);
               writer.write(data.length);
               writer.write(data, 0, data.length);
            } else {
               writer.write(0);
            }

            if(this.randomNumber != null) {
               data = HexUtil.toBytes(this.randomNumber);
               writer.write(data.length);
               writer.write(data, 0, data.length);
            } else {
               writer.write(0);
            }

            // A false return from send is reported as DEVICE_BUSY.
            boolean commandSent = this.controller.send(new Command((byte)122, writer.toByteArray()));
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
