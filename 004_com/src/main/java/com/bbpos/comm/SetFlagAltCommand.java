/*
 * Sends a one-byte flag in a DE tag using the flagAlt command code, after the shared link,
 * readiness and audio-connect checks. When emvSwipeDevice is set, it calls setFlagAlt there
 * instead.
 */
package com.bbpos.comm;

// same as SetFlagCommand, but sent with a different command code
final class SetFlagAltCommand implements Runnable
{
	private final boolean enabled;

	SetFlagAltCommand(PosController posController, boolean enabled)
	{
		this.enabled = enabled;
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
			DeviceController.emvSwipeDevice.setFlagAlt(enabled);
			return;
		}
		String data = "";
		String flagByteData;
		// The byte is inverted relative to the boolean: true sends 00 and false sends 01.
		if (enabled == true)
		{
			flagByteData = "00";
		}
		else
		{
			flagByteData = "01";
		}
		// One byte gives length 1, so the payload is DE, then the length, then the flag byte.
		data = new StringBuilder(String.valueOf(data)).append("DE").append(
				TlvUtil.lengthToHex(flagByteData.length() / 2)).append(flagByteData).toString();
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.flagAltCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
