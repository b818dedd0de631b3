/*
 * Sends a fixed SEND_DATA command whose only payload is the constant CommandCodes.DATA wrapped in
 * a DF59 TLV. It runs after the same link, readiness and audio-connect checks the other tasks use.
 * When a swipe device is attached it calls notifyDisconnected on that device and sends nothing.
 */
package com.bbpos.comm;

final class SendDataTask
    implements Runnable
{

    SendDataTask(PosController controller)
    {
    }

    @Override
    public final void run()
    {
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
            DeviceController.emvSwipeDevice.notifyDisconnected();
            return;
        }
        String payload = "";
        // The length field counts bytes, so it is half the hex length. For example, a 3-byte DATA
        // gives 6 hex characters and a length of intToHex(3).
        String dataHex = TlvUtil.bytesToHex(CommandCodes.DATA);
        // DF59 TLV: tag, length in bytes, value
        payload = (new StringBuilder(String.valueOf(payload))).append("DF59").append(TlvUtil.intToHex(dataHex.length() / 2)).append(dataHex).toString();
        PosController.setState(0);
        PosController.commandFrame = new CommandFrame(CommandCodes.SEND_DATA, (byte)0, (byte)0, TlvUtil.hexToBytes(payload));
        PosController.commLink.send(PosController.commandFrame);
    }
}
