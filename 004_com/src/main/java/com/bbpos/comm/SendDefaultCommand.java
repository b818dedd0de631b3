/*
 * Sends the default command on a worker thread after checking that a link exists and the listener
 * is ready. An audio link that isn't connected is connected first, and the method returns with no
 * callback if that fails. The request goes to emvSwipeDevice instead whenever one is set.
 */
package com.bbpos.comm;

final class SendDefaultCommand implements Runnable
{
	SendDefaultCommand(PosController posController)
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
			DeviceController.emvSwipeDevice.sendDefault();
			return;
		}
		// commandPending is raised before the frame is built with no payload and sent.
		PosController.commandPending = true;
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.defaultCommand, (byte) 0x00, (byte) 0x00, null);
		PosController.commLink.sendCommand(PosController.currentCommand);
	}
}
