package com.bbpos.emvswipe;

/**
 * Cancels the current operation; it does nothing when the controller is not ready.
 */
final class CancelRunnable implements Runnable
{
	// CancelRunnable class: Runnable implementation for canceling the current operation.
	
	private DeviceController controller;

	CancelRunnable(DeviceController controller)
	{
		// Constructor: Initializes the runnable with the provided controller.
		
		this.controller = controller;
	}

	public final void run()
	{
		// Run: Executes the command to cancel the current operation.

        if(controller.isReady()) {

            if (DeviceController.useDelegate) {
                DeviceController.delegate.cancel();
                return;
            } else {
                DeviceController.receiver.prepare();
                // Command 0x7e carries only the prefix byte.
                if (!controller.sendCommand(new DeviceCommand((byte) 0x7e, new byte[]{CommandCodes.commandPrefix})))
                    controller.reportError(ErrorCode.DEVICE_BUSY, "");
            }
        }
	}
}
