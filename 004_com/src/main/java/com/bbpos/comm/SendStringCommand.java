/*
 * Sends hex text to the device in a DF3B tag after the shared link and readiness checks, or hands
 * the raw text to emvSwipeDevice when one is set.
 */
package com.bbpos.comm;

final class SendStringCommand implements Runnable
{
	private final String text;

	SendStringCommand(PosController posController, String text)
	{
		this.text = text;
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
			DeviceController.emvSwipeDevice.sendString(text);
			return;
		}
		String textData = text;
		// Null is treated as empty, and empty text skips the hex check, so it is sent as a DF3B
		// tag with length 0.
		if (textData == null)
		{
			textData = "";
		}
		// Non-empty text that isHex rejects reports INPUT_INVALID, and nothing is sent.
		if (!textData.equals("") && !TlvUtil.isHex(textData))
		{
			PosController.listener.onError(CommandError.INPUT_INVALID, "");
			return;
		}
		String data = "";
		// The length is half the character count, so "ABCD" is sent as DF3B with length 2.
		data = new StringBuilder(String.valueOf(data)).append("DF3B").append(
				TlvUtil.lengthToHex(textData.length() / 2)).append(textData).toString();
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.stringCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
