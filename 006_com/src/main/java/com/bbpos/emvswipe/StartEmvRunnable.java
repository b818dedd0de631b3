/*
 * Starts EMV processing in one of two start modes. It either calls the delegate's startEmv or
 * sends command 0x86 with the prefix and a mode byte: 0 for START and 1 for
 * START_WITH_FORCE_ONLINE. Pending transaction fields held statically on DeviceController are
 * handed to the delegate and then reset.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class StartEmvRunnable implements Runnable
{
	// StartEmvRunnable class: Runnable implementation for starting the EMV process.
	
	private final StartMode startMode;
	private DeviceController controller;

	StartEmvRunnable(DeviceController controller, StartMode startMode)
	{
		// Constructor: Initializes the runnable with the provided controller and start mode.
		
		this.controller = controller;
		this.startMode = startMode;
	}

	public final void run()
	{
		// Run: Executes the command to start the EMV process.
		
		if (!controller.isReady()) return;
		if (DeviceController.useDelegate)
		{
			Hashtable<String,Object> data = new Hashtable<String,Object>();
			switch (this.startMode)
			{
			case START:
				data.put("emvOption", com.bbpos.device.EmvOption.START);
				break;
			case START_WITH_FORCE_ONLINE:
				data.put("emvOption", com.bbpos.device.EmvOption.START_WITH_FORCE_ONLINE);
				break;
			default:
				controller.reportError(ErrorCode.INPUT_INVALID, "");
				break;
			}
			// The pending amount, cashback and currency are sent only when a transaction type is
			// set. They are then reset to "0", "0", no type and an empty currency so a later start
			// does not reuse them. A type the converter cannot map reports INPUT_INVALID and
			// returns before startEmv is called.
			if (DeviceController.transactionType != null)
			{
				com.bbpos.device.TransactionType emvTransactionType = EncryptionConverter.toTransactionType(DeviceController.transactionType);
				if (emvTransactionType != null)
					data.put("transactionType", emvTransactionType);
				else
				{
					controller.reportError(ErrorCode.INPUT_INVALID, "");
					return;
				}
				data.put("currencyCode", DeviceController.currencyCode);
				data.put("amount", DeviceController.amount);
				data.put("cashbackAmount", DeviceController.cashbackAmount);
				DeviceController.amount = "0";
				DeviceController.cashbackAmount = "0";
				DeviceController.setTransactionType(null);
				DeviceController.currencyCode = "";
			}
			// The delegate path always asks for insert mode.
			data.put("checkCardMode", com.bbpos.device.CheckCardMode.INSERT);
			DeviceController.delegate.startEmv(data);
			return;
		}
		DeviceController.receiver.prepare();
		boolean isSuccess = false;
		if (this.startMode == StartMode.START)
		{
			isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, new byte[] { CommandCodes.commandPrefix, 0x00 }));
		}
		else if (this.startMode == StartMode.START_WITH_FORCE_ONLINE)
		{
			isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, new byte[] { CommandCodes.commandPrefix, 0x01 }));
		}
		else
		{
			// Only the two known modes are sent; anything else, null included, reports
			// INPUT_INVALID without sending.
			controller.reportError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (!isSuccess)
		{
			controller.reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
