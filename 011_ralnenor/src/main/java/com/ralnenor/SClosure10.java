/*
 * Starts a transaction on the connected reader, either by giving a map of options to the simulator
 * or by building a command frame for the device. In simulator mode only the options that are
 * present go into the map, along with any pending transaction type and amounts from
 * PaymentController. In device mode, three access$2700 lookups on PaymentController.tagList and
 * whether data is null choose the frame layout and the command code (-122 or -121). When either
 * path includes the pending amount, cashback and currency fields, it resets them afterwards. A
 * failed device send is reported as DEVICE_BUSY.
 */
package com.ralnenor;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class SClosure10 implements Runnable {
   private PaymentController controller;
   private final CardReader.EmvOption emvOption;
   private final CardReader.InterfaceType interfaceType;
   private final String terminalTime;
   private final String checkCardTimeout;
   private final String setAmountTimeout;
   private final String selectApplicationTimeout;
   private final String finalConfirmTimeout;
   private final String onlineProcessTimeout;
   private final String pinEntryTimeout;
   private final String orderId;
   private final String randomNumber;
   private final Object enableDisplayText;
   /**
    * Read only on the simulator path, where containsKey is called on it without a null check, so
    * it must be non-null there. Only the six enc* keys are copied out of it.
    */
   private final Hashtable encryptedTags;
   /**
    * Optional payload appended after the option byte. In every lookup-selected branch except the
    * first, null leads to command -122 and non-null leads to command -121.
    */
   private final byte[] data;
   /**
    * value1 to value5 are written as two bytes each, high byte first, and only when value1 is zero
    * or more. A negative value1 suppresses all five, whatever the other four hold.
    */
   private final int value1;
   private final int value2;
   private final int value3;
   private final int value4;
   private final int value5;

   SClosure10(PaymentController paymentController, CardReader.EmvOption emvOption, CardReader.InterfaceType interfaceType, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText, Hashtable encryptedTags, byte[] data, int value1, int value2, int value3, int value4, int value5) {
      this.controller = paymentController;
      this.emvOption = emvOption;
      this.interfaceType = interfaceType;
      this.terminalTime = terminalTime;
      this.checkCardTimeout = checkCardTimeout;
      this.setAmountTimeout = setAmountTimeout;
      this.selectApplicationTimeout = selectApplicationTimeout;
      this.finalConfirmTimeout = finalConfirmTimeout;
      this.onlineProcessTimeout = onlineProcessTimeout;
      this.pinEntryTimeout = pinEntryTimeout;
      this.orderId = orderId;
      this.randomNumber = randomNumber;
      this.enableDisplayText = enableDisplayText;
      this.encryptedTags = encryptedTags;
      this.data = data;
      this.value1 = value1;
      this.value2 = value2;
      this.value3 = value3;
      this.value4 = value4;
      this.value5 = value5;
   }

   @Override
   public final void run() {
      // When the controller is not connected, nothing is sent and no error is reported.
      if(this.controller.isConnected()) {
         if(PaymentController.useSimulator) {
            // Hashtable rejects null values, so each optional entry below is put only when
            // present. An absent option is simply missing from the map.
            Hashtable data = new Hashtable();
            // An enum conversion that returns null leaves its key out of the map instead of
            // failing.
            EmvConstants.StartMode startMode = DataConverter.toStartMode(this.emvOption);
            if(startMode != null) {
               data.put("emvOption", startMode);
            }

            EmvConstants.CardInterface cardInterface = DataConverter.toCardInterface(this.interfaceType);
            if(cardInterface != null) {
               data.put("checkCardMode", cardInterface);
            }

            if(this.terminalTime != null) {
               data.put("terminalTime", this.terminalTime);
            }

            if(this.checkCardTimeout != null) {
               data.put("checkCardTimeout", this.checkCardTimeout);
            }

            if(this.setAmountTimeout != null) {
               data.put("setAmountTimeout", this.setAmountTimeout);
            }

            if(this.selectApplicationTimeout != null) {
               data.put("selectApplicationTimeout", this.selectApplicationTimeout);
            }

            if(this.finalConfirmTimeout != null) {
               data.put("finalConfirmTimeout", this.finalConfirmTimeout);
            }

            if(this.onlineProcessTimeout != null) {
               data.put("onlineProcessTimeout", this.onlineProcessTimeout);
            }

            if(this.pinEntryTimeout != null) {
               data.put("pinEntryTimeout", this.pinEntryTimeout);
            }

            if(this.orderId != null) {
               data.put("orderID", this.orderId);
            }

            if(this.randomNumber != null) {
               data.put("randomNumber", this.randomNumber);
            }

            if(this.enableDisplayText != null) {
               data.put("enableDisplayText", this.enableDisplayText);
            }

            EmvConstants.TransactionType transactionType;
            // A pending transaction type is applied only when it is set. If it is set but cannot
            // be converted, INPUT_INVALID is reported and the simulator is never started.
            if(PaymentController.transactionType != null) {
               transactionType = DataConverter.toTransactionType(PaymentController.transactionType);
               if(transactionType != null) {
                  data.put("transactionType", transactionType);
                  data.put("currencyCode", PaymentController.currencyCode);
                  data.put("amount", PaymentController.amount);
                  data.put("cashbackAmount", PaymentController.cashbackAmount);
                  // The amounts were copied into the map just above, so they are reset here. The
                  // next transaction starts from amount "0", cashback "0" and an empty currency
                  // code unless new values are set.
                  PaymentController.amount = "0";
                  PaymentController.cashbackAmount = "0";
                  PaymentController.access$1300(null);
                  PaymentController.currencyCode = "";
               } else {
                  this.controller.notifyError(CardReader.ErrorCode.INPUT_INVALID, "");
                  return;
               }
            }

            // Only these six keys are forwarded. Any other entries in encryptedTags are ignored.
            if(this.encryptedTags.containsKey("encOnlineMessageTags")) {
               data.put("encOnlineMessageTags", this.encryptedTags.get("encOnlineMessageTags"));
            }

            if(this.encryptedTags.containsKey("encBatchDataTags")) {
               data.put("encBatchDataTags", this.encryptedTags.get("encBatchDataTags"));
            }

            if(this.encryptedTags.containsKey("encReversalDataTags")) {
               data.put("encReversalDataTags", this.encryptedTags.get("encReversalDataTags"));
            }

            if(this.encryptedTags.containsKey("encPinKey")) {
               data.put("encPinKey", this.encryptedTags.get("encPinKey"));
            }

            if(this.encryptedTags.containsKey("encDataKey")) {
               data.put("encDataKey", this.encryptedTags.get("encDataKey"));
            }

            if(this.encryptedTags.containsKey("encMacKey")) {
               data.put("encMacKey", this.encryptedTags.get("encMacKey"));
            }

            PaymentController.simulator.startTransaction(data);
         } else {
            // Every device frame starts with Log.header and one option byte. responseBuffer is
            // emptied before the frame is built, as in the other closures that send Log.header.
            PaymentController.responseBuffer.clear();
            ByteArrayOutputStream writer = new ByteArrayOutputStream();
            writer.write(Log.header);
            // START gives 0; any other option, including null, gives 1.
            if(this.emvOption == CardReader.EmvOption.START) {
               writer.write(0);
            } else {
               writer.write(1);
            }

            boolean commandSent;
            // The branch is chosen by the sign of access$2700 for three fixed codes, checked in
            // order. Branch one runs when the first is negative. Branch two runs when the first is
            // non-negative and the second negative. Branch three runs when the second is
            // non-negative and the third negative. The final else runs only when all three are
            // non-negative.
            if(PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070963")) < 0) {
               // This branch passes data to access$2800 and then sends only the header and option
               // byte under command -122, whatever data holds.
               PaymentController.access$2800(this.data);
               commandSent = this.controller.send(new Command((byte)-122, writer.toByteArray()));
            } else if(PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070963")) >= 0 && PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070B61")) < 0) {
               // Without data, the frame is the same two bytes as in the first branch.
               if(this.data == null) {
                  commandSent = this.controller.send(new Command((byte)-122, writer.toByteArray()));
               } else {
                  // data is copied whole after the option byte and followed by a flag byte. The
                  // flag is 1 followed by the getTagData() bytes when a transaction type is
                  // pending, and 0 otherwise.
                  writer.write(this.data, 0, this.data.length);
                  if(PaymentController.transactionType != null) {
                     writer.write(1);
                     byte[] bytes = PaymentController.getTagData();
                     writer.write(bytes, 0, bytes.length);
                     // The pending amount, cashback and currency fields are reset only after the
                     // getTagData() bytes have been written into the frame, and access$1600(false)
                     // is called with them. The later branches repeat the same sequence.
                     PaymentController.amount = "0";
                     PaymentController.cashbackAmount = "0";
                     PaymentController.access$1300(null);
                     PaymentController.currencyCode = "";
                     PaymentController.access$1600(false);
                  } else {
                     writer.write(0);
                  }

                  // Command -121 is used here because data is present; -122 is used when it is
                  // absent.
                  commandSent = this.controller.send(new Command((byte)-121, writer.toByteArray()));
               }
            } else if(PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070B61")) >= 0 && PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070B63")) < 0) {
               if(this.data == null) {
                  // data is null in this branch, so access$2800 receives null.
                  PaymentController.access$2800(this.data);
                  commandSent = this.controller.send(new Command((byte)-122, writer.toByteArray()));
               } else {
                  writer.write(this.data, 0, this.data.length);
                  if(PaymentController.transactionType != null) {
                     writer.write(1);
                     byte[] bytes = PaymentController.getTagData();
                     writer.write(bytes, 0, bytes.length);
                     PaymentController.amount = "0";
                     PaymentController.cashbackAmount = "0";
                     PaymentController.access$1300(null);
                     PaymentController.currencyCode = "";
                     PaymentController.access$1600(false);
                  } else {
                     writer.write(0);
                  }

                  // Each value is split into two bytes, high byte first. For example, value1 = 300
                  // gives 0x01 0x2C. Bits above 16 are dropped, so 70000 (0x11170) gives 0x11
                  // 0x70.
                  if(this.value1 >= 0) {
                     writer.write(this.value1 >> 8 & 255);
                     writer.write(this.value1 & 255);
                     writer.write(this.value2 >> 8 & 255);
                     writer.write(this.value2 & 255);
                     writer.write(this.value3 >> 8 & 255);
                     writer.write(this.value3 & 255);
                     writer.write(this.value4 >> 8 & 255);
                     writer.write(this.value4 & 255);
                     writer.write(this.value5 >> 8 & 255);
                     writer.write(this.value5 & 255);
                  }

                  commandSent = this.controller.send(new Command((byte)-121, writer.toByteArray()));
               }
            } else {
               if(PaymentController.access$2700(PaymentController.tagList, HexUtil.toBytes("070B63")) < 0) {
                  this.controller.notifyError(CardReader.ErrorCode.UNKNOWN, "");
                  return;
               }

               if(this.data == null) {
                  PaymentController.access$2800(this.data);
                  // With no data, the five values follow the option byte directly, provided value1
                  // is non-negative.
                  if(this.value1 >= 0) {
                     writer.write(this.value1 >> 8 & 255);
                     writer.write(this.value1 & 255);
                     writer.write(this.value2 >> 8 & 255);
                     writer.write(this.value2 & 255);
                     writer.write(this.value3 >> 8 & 255);
                     writer.write(this.value3 & 255);
                     writer.write(this.value4 >> 8 & 255);
                     writer.write(this.value4 & 255);
                     writer.write(this.value5 >> 8 & 255);
                     writer.write(this.value5 & 255);
                  }

                  // Each hex string becomes a one-byte length followed by its bytes, and an absent
                  // value is a single 0. For example, a 5-byte conversion gives the length byte 5
                  // and then the five bytes. ByteArrayOutputStream.write(int) keeps only the low
                  // eight bits, so the length byte holds 0 to 255.
                  if(this.orderId != null) {
                     byte[] bytes = HexUtil.toBytes(this.orderId);
                     writer.write(bytes.length);
                     writer.write(bytes, 0, bytes.length);
                  } else {
                     writer.write(0);
                  }

                  // randomNumber uses the same length-prefixed layout and comes after orderId.
                  if(this.randomNumber != null) {
                     byte[] bytes = HexUtil.toBytes(this.randomNumber);
                     writer.write(bytes.length);
                     writer.write(bytes, 0, bytes.length);
                  } else {
                     writer.write(0);
                  }

                  commandSent = this.controller.send(new Command((byte)-122, writer.toByteArray()));
               } else {
                  // With data, the frame is data, then the transaction flag and any tag bytes,
                  // then an extra 0 byte, then the optional values, orderId and randomNumber, sent
                  // as command -121.
                  writer.write(this.data, 0, this.data.length);
                  if(PaymentController.transactionType != null) {
                     writer.write(1);
                     byte[] bytes = PaymentController.getTagData();
                     writer.write(bytes, 0, bytes.length);
                     PaymentController.amount = "0";
                     PaymentController.cashbackAmount = "0";
                     PaymentController.access$1300(null);
                     PaymentController.currencyCode = "";
                     PaymentController.access$1600(false);
                  } else {
                     writer.write(0);
                  }

                  writer.write(0);
                  if(this.value1 >= 0) {
                     writer.write(this.value1 >> 8 & 255);
                     writer.write(this.value1 & 255);
                     writer.write(this.value2 >> 8 & 255);
                     writer.write(this.value2 & 255);
                     writer.write(this.value3 >> 8 & 255);
                     writer.write(this.value3 & 255);
                     writer.write(this.value4 >> 8 & 255);
                     writer.write(this.value4 & 255);
                     writer.write(this.value5 >> 8 & 255);
                     writer.write(this.value5 & 255);
                  }

                  if(this.orderId != null) {
                     byte[] bytes = HexUtil.toBytes(this.orderId);
                     writer.write(bytes.length);
                     writer.write(bytes, 0, bytes.length);
                  } else {
                     writer.write(0);
                  }

                  if(this.randomNumber != null) {
                     byte[] bytes = HexUtil.toBytes(this.randomNumber);
                     writer.write(bytes.length);
                     writer.write(bytes, 0, bytes.length);
                  } else {
                     writer.write(0);
                  }

                  commandSent = this.controller.send(new Command((byte)-121, writer.toByteArray()));
               }
            }

            // Only a false return from send is reported here. The early returns above have already
            // reported their own error.
            if(!commandSent) {
               this.controller.notifyError(CardReader.ErrorCode.DEVICE_BUSY, "");
            }
         }
      }

   }
}
