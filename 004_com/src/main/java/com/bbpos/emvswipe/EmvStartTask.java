/*
 * Starts a transaction from a start mode alone. In EMV mode it builds a Hashtable with the EMV
 * option, any pending transaction data and a fixed INSERT card entry mode, and passes it to
 * device.startTransaction; otherwise it sends command 0x86 with startByte followed by 0 for START
 * or 1 for START_WITH_FORCE_ONLINE.
 */
package com.bbpos.emvswipe;

import com.bbpos.comm.CardEntryMode;
import com.bbpos.comm.EmvOption;
import com.bbpos.comm.TransactionType;
import java.util.Hashtable;

final class EnumOption
        implements Runnable {
    
    EnumOption(SwipeController controller, StartMode option) {
        this.controller = controller;
        this.option = option;
    }
    
    public final void run() {
        if (!controller.isReady())
            return;
        if (SwipeController.emvMode) {
            Hashtable hashtable = new Hashtable();
            switch (option) {
                case START:
                    hashtable.put("emvOption", EmvOption.START);
                    break;

                case START_WITH_FORCE_ONLINE:
                    hashtable.put("emvOption", EmvOption.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    controller.notifyError(ErrorCode.INPUT_INVALID, "");
                    break;
            }
            // Pending amount, cashback, type code and currency are consumed and reset here; an
            // unconvertible type code reports INPUT_INVALID and returns before anything is
            // started, leaving them in place.
            if (SwipeController.transactionTypeCode != null) {
                TransactionType transactiontype;
                if ((transactiontype = EnumConverter.convert(SwipeController.transactionTypeCode)) == null) {
                    controller.notifyError(ErrorCode.INPUT_INVALID, "");
                    return;
                }
                hashtable.put("transactionType", transactiontype);
                hashtable.put("currencyCode", SwipeController.currencyCode);
                hashtable.put("amount", SwipeController.amount);
                hashtable.put("cashbackAmount", SwipeController.cashbackAmount);
                SwipeController.amount = "0";
                SwipeController.cashbackAmount = "0";
                SwipeController.setTransactionTypeCode(null);
                SwipeController.currencyCode = "";
            }
            hashtable.put("checkCardMode", CardEntryMode.INSERT);
            SwipeController.device.startTransaction(hashtable);
            return;
        }
        // Anything already queued is discarded before the command is sent.
        SwipeController.queue.clear();
        boolean flag;
        if (option==StartMode.START) {
            flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, new byte[] { Protocol.startByte, 0}));
        }
        else if (option== StartMode.START_WITH_FORCE_ONLINE) {
            flag = SwipeController.sendCommand(new DeviceCommand((byte) 0x86, new byte[] {
                            Protocol.startByte, 1
                    }));
        } else {
            // Any other StartMode is rejected with INPUT_INVALID and no command is sent.
            controller.notifyError(ErrorCode.INPUT_INVALID, "");
            return;
        }
        // A send that fails is reported as DEVICE_BUSY; success gives no callback here.
        if (!flag)
            controller.notifyError(ErrorCode.DEVICE_BUSY, "");
    }

    private SwipeController controller;
    private final StartMode option;
}
