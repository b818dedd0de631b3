/*
 * Sends a caller-supplied hex string as the payload frame with ack turned off. Unlike the other
 * send commands, it skips the audio connect attempt and the emvSwipeDevice path, checking only
 * that a link exists and the listener is ready.
 */
package com.bbpos.comm;

final class SendPayloadCommand implements Runnable
{
	private final String payload;

	SendPayloadCommand(PosController posController, String payload)
	{
		this.payload = payload;
	}

	@Override
	public final void run()
	{
		if (PosController.commLink == null)
		{
			PosController.listener.onError(CommandError.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (!PosController.listener.isReady())
		{
			PosController.listener.notifyFinishedAll();
			return;
		}
		PosController.setState(0);
		PosController.currentCommand = new CommandFrame(CommandCodes.payloadCommand, (byte) 0x00, (byte) 0x00, TlvUtil.hexToBytes(payload));
		PosController.setAckRequired(false);
		PosController.commLink.sendCommand(PosController.currentCommand);
	}

}
