package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Starts a card check in swipe-or-insert mode on either path.
 */
final class CheckCardRunnable implements Runnable
{
	// CheckCardRunnable class: Runnable implementation for starting a card check in swipe-or-insert mode.

	private DeviceController controller;

	CheckCardRunnable(DeviceController controller)
	{
		// Constructor: Initializes the runnable with the provided controller.

		this.controller = controller;
	}

	public final void run()
	{
		// Run: Executes the command to check for a card.
		
		if (!controller.isReady()) return;
		
		if (DeviceController.useDelegate)
		{
			Hashtable<String,Object> data = new Hashtable<String,Object>();
			data.put("checkCardMode", com.bbpos.device.CheckCardMode.SWIPE_OR_INSERT);
			DeviceController.delegate.checkCard(data);
			return;
		}
		
		// The receiver is prepared before the command is sent so the response is captured.
		DeviceController.receiver.prepare();
		if (!controller.sendCommand(new DeviceCommand((byte)0x7A, new byte[] { CommandCodes.commandPrefix })))
		{
			controller.reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
