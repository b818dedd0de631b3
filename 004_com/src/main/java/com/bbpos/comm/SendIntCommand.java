/*
 * Sends an amount to the device. After the shared link and readiness checks, it either passes the
 * int to emvSwipeDevice or encodes it as a DF24 tag and sends it as the amount frame.
 */
package com.bbpos.comm;

final class SendIntCommand implements Runnable
{
	private final int amount;

	SendIntCommand(PosController posController, int amount)
	{
		this.amount = amount;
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
			DeviceController.emvSwipeDevice.sendAmount(amount);
			return;
		}
		String data = "";
		// valueToHex gives the amount as hex, and half its character count is the byte length
		// written after DF24, so 8 hex characters become length 4.
		String amountData = TlvUtil.valueToHex(amount, Integer.class);
		data = new StringBuilder(String.valueOf(data)).append("DF24").append(
				TlvUtil.lengthToHex(amountData.length() / 2)).append(amountData).toString();
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.amountCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(data));
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
