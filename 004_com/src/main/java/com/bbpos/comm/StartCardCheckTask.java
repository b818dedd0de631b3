/*
 * Starts a card check on the device from an optional table of settings. After the shared checks on
 * the link and device state, it either passes the table to an attached swipe device, converting
 * checkCardMode first, or encodes the present settings as hex TLVs after the link-type TLV and
 * sends them as one START_CARD_CHECK frame. A setting that fails to encode, or an exception while
 * reading the table, is reported as INPUT_INVALID and nothing is sent. Unlike the EMV start, the
 * amount goes out as a single 9F02 TLV, and the stored pendingData is neither used nor cleared.
 */
package com.bbpos.comm;

import java.util.Hashtable;

final class StartCardCheckTask
    implements Runnable
{

    /**
     * May be null for the link path, which then sends only the link TLV. The swipe-device path
     * writes the converted card mode back into this table.
     */
    private final Hashtable options;

    StartCardCheckTask(PosController controller, Hashtable options)
    {
        this.options = options;
    }

    @Override
    public final void run()
    {
        // The checks run in the same order as in the other tasks: a missing link first, then
        // readiness, then one connect attempt for an unconnected audio link.
        if(PosController.commLink == null)
        {
            PosController.deviceController.notifyErrorCode(CommandError.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if(!PosController.deviceController.isReady())
        {
            PosController.deviceController.notifyFinishedAll();
            return;
        }
        if(PosController.commLink.getType() == CommLinkType.AUDIO && !PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
        {
            PosController.commLink.connect();
            if(!PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
                return;
        }
        if(DeviceController.emvSwipeDevice != null)
        {
            try
            {
                CardEntryMode cardEntryMode = (CardEntryMode)options.get("checkCardMode");
                if(cardEntryMode != null)
                    options.put("checkCardMode", EnumMappers.convertCardMode(cardEntryMode));
                // The swipe device receives the table through notifyTable, where the EMV start
                // uses notifyDataTable.
                DeviceController.emvSwipeDevice.notifyTable(options);
                return;
            }
            catch(Exception e)
            {
                // This is also reached when options is null, since options.get throws on a null
                // table in this branch.
                PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                return;
            }
        }
        String payload = "";
        // Every frame starts with the link type's tag under DF39, even when no options were given.
        String linkTlv = TlvUtil.encodeTag(CommLink.tagsByType.get(PosController.commLink.getType()), "DF39");
        payload = (new StringBuilder(String.valueOf(payload))).append(linkTlv).toString();
        if(options != null)
        {
            // Fields are appended in a fixed order: card mode, timeout, order ID, random number,
            // the three keys, then amount.
            try
            {
                Object value = options.get("checkCardMode");
                if(value != null)
                {
                    value = TlvUtil.encodeTag(value, "DF0E");
                    // A null result from encodeTag marks a value it could not encode. The run ends
                    // before the stop flag, the state or the frame are touched.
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
                value = options.get("amount");
                if(value != null)
                {
                    // Only the amount is sent here; cashbackAmount, currencyCode and
                    // transactionType entries in the table are ignored.
                    value = TlvUtil.encodeTag(value, "9F02");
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
                PosController.deviceController.notifyErrorCode(CommandError.INPUT_INVALID, "");
                return;
            }
        }
        // The stop flag is cleared only once the payload is complete, so a rejected request leaves
        // it as it was. The state is then reset and the frame is stored in the shared commandFrame
        // before sending.
        PosController.stopRequested = false;
        PosController.setState(0);
        PosController.commandFrame = new CommandFrame(CommandCodes.START_CARD_CHECK, (byte)0, (byte)0, TlvUtil.hexToBytes(payload));
        PosController.commLink.send(PosController.commandFrame);
    }
}
