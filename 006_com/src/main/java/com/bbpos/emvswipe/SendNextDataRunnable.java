package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Sends the entry at nextDataIndex and then advances the index. Reaching the end of nextDataList
 * throws an exception.
 */
final class SendNextDataRunnable implements Runnable
{
	// SendNextDataRunnable class: Runnable implementation for sending the next data entry and advancing the index.
	
	private DeviceController controller;
	SendNextDataRunnable(DeviceController controller)
	{
		// Constructor: Initializes the runnable with the provided controller.
		
		this.controller = controller;
	}
	
	public final void run()
	{
		// Run: Executes the command to send the next data.
		
		if (!controller.isReady()) return;
		DeviceController.receiver.prepare();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = ByteDecoder.toBytes(DeviceController.nextDataList[DeviceController.nextDataIndex]);
		// The index advances before the send, so a failed send still skips to the next entry.
		DeviceController.nextDataIndex++;
		baos.write(CommandCodes.commandPrefix);
		baos.write((byte)0x1B);
		baos.write((byte)0xFF);
		baos.write((byte)0x00);
		baos.write((byte)0x00);
		// The length is written big-endian in two bytes.
		baos.write((data.length >> 8) & 0xFF);
		baos.write(data.length & 0xFF);
		baos.write(data, 0, data.length);
		if (!controller.sendCommand(new DeviceCommand((byte)0x76, baos.toByteArray())))
		{
			controller.reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
