/*
 * Sends the fixed CommandCodes.tagDf59Value bytes wrapped in a DF59 tag, after the shared link,
 * readiness and audio-connect checks. When emvSwipeDevice is set, it calls requestTagDf59 there
 * instead.
 */
package com.bbpos.comm;

final class SendTagDf59Command implements Runnable
{
	SendTagDf59Command(PosController posController)
	{
	}

	@Override
	public final void run()
	{
		if (PosController.commLink == null)
		{
			PosController.listener.onError(CommandError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		else if (!PosController.listener.isReady())
		{
			PosController.listener.notifyFinishedAll();
			return;
		}
		else if (PosController.commLink.getLinkType() == CommLinkType.AUDIO
				&& (!PosController.commLink.connected && DeviceController.emvSwipeDevice == null))
		{
			PosController.commLink.connect();
			if (!PosController.commLink.connected && DeviceController.emvSwipeDevice == null)
			{
				return;
			}
		}
		if (DeviceController.emvSwipeDevice != null)
		{
			DeviceController.emvSwipeDevice.requestTagDf59();
			return;
		}
		String data = "";
		// The value bytes are turned into hex and back, and the DF59 length is their byte count,
		// half the hex length.
		String tagDf59Data = TlvUtil.toHex(CommandCodes.tagDf59Value);
		data = new StringBuilder(String.valueOf(data)).append("DF59").append(
				TlvUtil.lengthToHex(tagDf59Data.length() / 2)).append(tagDf59Data).toString();
		// setState(0) and the stored currentCommand come before sendCommand, as in every send
		// command here.
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.tagDf59Command, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
