/*
 * Requests the DF05, DF06, DF07, D8 and DF31 tags, using the same readiness, audio-connect and
 * emvSwipeDevice checks as the other send commands.
 */
package com.bbpos.comm;

final class SendDf07Command implements Runnable
{
	SendDf07Command(PosController posController)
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
			DeviceController.emvSwipeDevice.requestDf07();
			return;
		}
		// The tag list is concatenated as hex and wrapped in a DF0A tag whose length is the byte
		// count: "DF05DF06DF07D8DF31" is 18 hex characters, so 9 bytes.
		String emvsData = "";
		String data = "";
		data = new StringBuilder(String.valueOf(data)).append("DF05").toString();
		data = new StringBuilder(String.valueOf(data)).append("DF06").toString();
		data = new StringBuilder(String.valueOf(data)).append("DF07").toString();
		data = new StringBuilder(String.valueOf(data)).append("D8").toString();
		data = new StringBuilder(String.valueOf(data)).append("DF31").toString();
		emvsData = new StringBuilder(String.valueOf(emvsData)).append("DF0A").append(
				TlvUtil.lengthToHex(data.length() / 2)).append(data).toString();
		// The hex is turned into bytes as the payload of the df07 frame, which is stored in
		// currentCommand before it is sent.
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.df07Command, (byte) 0x00, (byte) 0x00, TlvUtil
				.hexToBytes(emvsData));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
