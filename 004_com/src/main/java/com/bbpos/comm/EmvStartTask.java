/*
 * Starts an EMV transaction from a table of caller options and is run as a task. It first checks
 * PosController's shared link and device state. It then either hands the options to an attached
 * swipe device, converted to that device's own enum types, or encodes each present option as a hex
 * TLV, joins the TLVs in a fixed order and sends them as one EMV_START command frame. An option
 * that fails to encode, or any exception while reading the table, is reported as INPUT_INVALID,
 * and then nothing is sent and no shared state is reset. On success it reads and clears
 * PosController.pendingData and replaces PosController.commandFrame.
 */
package com.bbpos.comm;

import com.bbpos.emvswipe.SwipeEmvOption;
import com.bbpos.emvswipe.SwipeTransactionType;

import java.util.Hashtable;

final class EmvStartTask
    implements Runnable
{

    /**
     * The caller's option table, keyed by option name. The swipe-device branch writes converted
     * values back into this same table, so the caller sees the device's enum types in it
     * afterwards.
     */
    private final Hashtable options;

    /**
     * The controller argument is not kept; every later step reaches shared state through
     * PosController's and DeviceController's static fields.
     */
    EmvStartTask(PosController controller, Hashtable options)
    {
        this.options = options;
    }

    @Override
    public final void run()
    {
        EmvOption emvOption;
        Object value;
        CardEntryMode cardEntryMode;
        TransactionType transactionType;
        // Without a link no command can be built, so the caller gets COMM_LINK_UNINITIALIZED and
        // the run ends before the options are read.
        if(PosController.commLink == null)
        {
            PosController.deviceController.notifyErrorCode(CommandError.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        // A device that is not ready ends the run through notifyFinishedAll rather than an error
        // code.
        if(!PosController.deviceController.isReady())
        {
            PosController.deviceController.notifyFinishedAll();
            return;
        }
        // An audio link that is not yet connected gets exactly one connect attempt. If it is still
        // unconnected and no swipe device has appeared, the run ends with no callback at all.
        if(PosController.commLink.getType() == CommLinkType.AUDIO && !PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
        {
            PosController.commLink.connect();
            if(!PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
                return;
        }
        // When a swipe device is attached it takes the request in place of the link, and no frame
        // is built or sent.
        if(DeviceController.emvSwipeDevice != null)
        {
            // The attached swipe device expects its own enum types in the option table
            try
            {
                // A value of another type throws ClassCastException here, which the catch below
                // reports as INPUT_INVALID.
                emvOption = (EmvOption)options.get("emvOption");
                if(emvOption != null)
                {
                    SwipeEmvOption swipeEmvOption = null;
                    switch(emvOption)
                    {
                    case START:
                        swipeEmvOption = SwipeEmvOption.START;
                        break;
                    case START_WITH_FORCE_ONLINE:
                        swipeEmvOption = SwipeEmvOption.START_WITH_FORCE_ONLINE;
                        break;
                    default:
                        break;
                    }
                    // Any EmvOption not handled above leaves swipeEmvOption null. Hashtable.put
                    // rejects a null value with NullPointerException, so such an option ends as
                    // INPUT_INVALID.
                    options.put("emvOption", swipeEmvOption);
                }
                // The card mode is converted through EnumMappers, unlike the other two options,
                // which are mapped by the switches here.
                cardEntryMode = (CardEntryMode)options.get("checkCardMode");
                if(cardEntryMode != null)
                    options.put("checkCardMode", EnumMappers.convertCardMode(cardEntryMode));
                transactionType = (TransactionType)options.get("transactionType");
                if(transactionType != null)
                {
                    SwipeTransactionType swipeTransactionType = null;
                    switch(transactionType)
                    {
                    case GOODS:
                        swipeTransactionType = SwipeTransactionType.GOODS;
                        break;
                    case SERVICES:
                        swipeTransactionType = SwipeTransactionType.SERVICES;
                        break;
                    case CASHBACK:
                        swipeTransactionType = SwipeTransactionType.CASHBACK;
                        break;
                    case INQUIRY:
                        swipeTransactionType = SwipeTransactionType.INQUIRY;
                        break;
                    case TRANSFER:
                        swipeTransactionType = SwipeTransactionType.TRANSFER;
                        break;
                    case PAYMENT:
                        swipeTransactionType = SwipeTransactionType.PAYMENT;
                        break;
                    case REFUND:
                        swipeTransactionType = SwipeTransactionType.REFUND;
                        break;
                    default:
                        break;
                    }
                    // As with emvOption, a transaction type that has no case above puts null,
                    // which Hashtable refuses, and so ends as INPUT_INVALID.
                    options.put("transactionType", swipeTransactionType);
                }
                // The rewritten table goes to the swipe device as it stands. Keys that are not
                // converted, such as amounts, timeouts and keys, pass through unchanged.
                DeviceController.emvSwipeDevice.notifyDataTable(options);
                return;
            }
            catch(Exception e)
            {
                // This is also reached when options is null, since options.get throws on a null
                // table.
                PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                return;
            }
        }
        String prefix = "";
        // The hex payload always begins with the link type's tag value encoded under DF39, looked
        // up from CommLink.tagsByType. The prefix is empty, so payload is just that TLV until
        // options are added.
        String linkTlv = TlvUtil.encodeTag(CommLink.tagsByType.get(PosController.commLink.getType()), "DF39");
        String payload = (new StringBuilder(String.valueOf(prefix))).append(linkTlv).toString();
        // Every optional field below follows one pattern. An absent key is skipped; otherwise the
        // value is encoded under its tag, a null encoding reports INPUT_INVALID and stops the run,
        // and any other result is appended. Because the appends are written in a fixed order, the
        // fields reach the device in that order whatever order the table holds them in.
        try
        {
            value = options.get("emvOption");
            if(value != null)
            {
                // A null return from encodeTag is the only signal here that the value could not be
                // encoded; the result is otherwise used as a String.
                value = TlvUtil.encodeTag(value, "DF20");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("orderID");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF21");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("randomNumber");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "CA");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("checkCardMode");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF0E");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("checkCardTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF60");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("pinEntryTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF61");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("selectApplicationTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF64");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("setAmountTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF65");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("onlineProcessTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF67");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("finalConfirmTimeout");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF68");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            // Amount, cashback, currency and transaction type are encoded together by amountTlv
            // rather than tag by tag. Currency and type are read only when an amount or a cashback
            // amount is present, so on their own they are not sent.
            Object amount = options.get("amount");
            Object cashbackAmount = options.get("cashbackAmount");
            if(amount != null || cashbackAmount != null)
            {
                Object currencyCode = options.get("currencyCode");
                Object transactionTypeValue = options.get("transactionType");
                value = TlvUtil.amountTlv(amount, cashbackAmount, currencyCode, transactionTypeValue);
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
                // Explicit amounts win over stored pendingData, which is emptied so that a later
                // start without an amount does not send it.
                PosController.pendingData = "";
            } else
            if(PosController.pendingData != null && !PosController.pendingData.equals(""))
            {
                // No amount given: use the amount data stored earlier, once
                payload = (new StringBuilder(String.valueOf(payload))).append(PosController.pendingData).toString();
                // For example, pendingData holding some TLV text and no amount in the table: the
                // text is appended after the timeouts, then cleared, so the next start without an
                // amount adds nothing here.
                PosController.pendingData = "";
            }
            value = options.get("terminalTime");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF04");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("currencyCharacters");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF32");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("enableDisplayText");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF22");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            // The tag lists and the three keys below are encoded like every other field; their
            // content is not inspected here, only whether encodeTag returns a value.
            value = options.get("encOnlineMessageTags");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DFDF02");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("encBatchDataTags");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DFDF45");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("encReversalDataTags");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DFDF46");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("encPinKey");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF8254");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("encDataKey");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF8255");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
            value = options.get("encMacKey");
            if(value != null)
            {
                value = TlvUtil.encodeTag(value, "DF8256");
                if(value == null)
                {
                    PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                    return;
                }
                payload = (new StringBuilder(String.valueOf(payload))).append(((String) (value))).toString();
            }
        }
        catch(Exception e)
        {
            // Any failure while encoding, including a value of an unexpected type, ends here
            // before the link reset, the state change and the frame, so those are left as they
            // were.
            PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
            return;
        }
        // This point is reached only when every present option encoded. The link and the
        // controller state are reset just before the new frame goes out.
        CommLink.reset();
        PosController.setState(0);
        // The hex payload is turned into bytes only here, and the frame is stored in the shared
        // PosController.commandFrame, replacing any earlier one, before it is sent.
        PosController.commandFrame = new CommandFrame(CommandCodes.EMV_START, (byte)0, (byte)0, TlvUtil.hexToBytes(payload));
        PosController.commLink.send(PosController.commandFrame);
    }
}
