/*
 * Sends a one-byte flag to the device in a DE tag with the flag command code. It first checks that
 * the link exists, that the listener is ready and that an unconnected audio link connects. With
 * emvSwipeDevice set, the boolean goes to its setFlag instead.
 */
package com.bbpos.comm;

final class SetFlagCommand implements Runnable
{
	private final boolean enabled;

	SetFlagCommand(PosController posController, boolean enabled)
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
			DeviceController.emvSwipeDevice.setFlag(enabled);
			return;
		}
		String data = "";
		String flagByteData;
		// enabled true maps to byte 00 and false maps to byte 01.
		if (enabled == true)
		{
			flagByteData = "00";
		}
		else
		{
			flagByteData = "01";
		}
		// The DE length is 1, since the flag is two hex characters.
		data = new StringBuilder(String.valueOf(data)).append("DE").append(
				TlvUtil.lengthToHex(flagByteData.length() / 2)).append(flagByteData).toString();
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.flagCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
