package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the entry at sendDataIndex without advancing the index, so repeated runs resend the same
 * entry.
 */
final class SendDataRunnable implements Runnable
{
	// SendDataRunnable class: Runnable implementation for sending the current data entry to the device.

	private DeviceController controller;
	
	SendDataRunnable(DeviceController controller)
	{
		// Constructor: Initializes the runnable with the provided controller.
		
		this.controller = controller;
	}
	
	public final void run()
	{
		// Run: Executes the data sending command.
		
		if (!controller.isReady()) return;
		// In delegate mode, pendingSendData is sent instead of the list entry.
		if (DeviceController.useDelegate)
		{
			DeviceController.delegate.sendData(DeviceController.pendingSendData);
			return;
		}
		// The receiver is prepared before sending so the reply is not missed.
		DeviceController.receiver.prepare();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = ByteDecoder.toBytes(DeviceController.sendDataList[DeviceController.sendDataIndex]);
		baos.write(CommandCodes.commandPrefix);
		baos.write((byte)0x21);
		baos.write((byte)0xFF);
		baos.write((byte)0x00);
		baos.write((byte)0x00);
		// The length is written big-endian in two bytes, so payloads longer than 65535 bytes are
		// truncated.
		baos.write((data.length >> 8) & 0xFF);
		baos.write(data.length & 0xFF);
		baos.write(data, 0, data.length);
		if (!controller.sendCommand(new DeviceCommand((byte)0x76, baos.toByteArray())))
		{
			controller.reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
