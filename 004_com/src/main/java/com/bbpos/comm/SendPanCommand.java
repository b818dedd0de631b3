/*
 * Sends a 12-digit number to the device as a DF04 tag after the shared link and readiness checks.
 * When emvSwipeDevice is set, the raw string goes there without the length check.
 */
package com.bbpos.comm;

final class SendPanCommand implements Runnable
{
	private final String pan;

	SendPanCommand(PosController posController, String pan)
	{
		this.pan = pan;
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
			DeviceController.emvSwipeDevice.sendPan(pan);
			return;
		}
		// verify length of PAN before sending it
		if (pan.length() != 12)
		{
			PosController.listener.onError(CommandError.INPUT_INVALID, "");
			return;
		}
		byte[] panData;
		try
		{
			// every two decimal digits become one byte
			panData = new byte[pan.length() / 2];
			int subStrMax = pan.length() - 1;
			for (int subIndex = 0; subIndex < subStrMax; subIndex = subIndex + 2)
			{
				String pinBlockStringBytePart = pan.substring(subIndex, subIndex + 2);
				panData[subIndex / 2] = (byte) Integer.parseInt(pinBlockStringBytePart);
			}
		}
		catch (Exception e)
		{
			// A pair that isn't a number makes parseInt throw, which lands here and reports
			// INPUT_INVALID.
			PosController.listener.onError(CommandError.INPUT_INVALID, "");
			return;
		}
		String data = "";
		// Six bytes become twelve hex characters, so the length after DF04 is 6.
		String panDataString = TlvUtil.toHex(panData);
		data = new StringBuilder(String.valueOf(data)).append("DF04").append(
				TlvUtil.lengthToHex(panDataString.length() / 2)).append(panDataString).toString();
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.panCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}
}
