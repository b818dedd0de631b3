/*
 * Starts a card check on the reader from a task. When DeviceController.useDelegate is set, it
 * passes the stored options to the delegate's checkCard as a keyed table. Otherwise it prepares
 * the receiver and builds a command 0x7A payload from the prefix, a two-byte timeout, and a
 * length-prefixed order ID and random number, then sends it. A failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class GetCardDataRunnable implements Runnable {
	// GetCardDataRunnable class: Runnable implementation for getting card data.

	private DeviceController controller;
	/**
	 * Only the byte path uses this; it is written as two bytes, high byte first.
	 */
	private final int timeout;
	private final String checkCardTimeout;
	private final String orderId;
	private final String randomNumber;
	private final String encPinKey;
	private final String encDataKey;
	private final String encMacKey;
	private final String amount;
	private final com.bbpos.device.CheckCardMode checkCardMode;

	GetCardDataRunnable(DeviceController controller, com.bbpos.device.CheckCardMode checkCardMode, String checkCardTimeout, String orderID, String randomNumber, String pinKey, String dataKey, String macKey, String amount, int time)
	{
		// Constructor: Initializes the runnable with the provided parameters.
		
		this.controller = controller;
		this.checkCardMode = checkCardMode;
		this.checkCardTimeout = checkCardTimeout;
		this.orderId = orderID;
		this.randomNumber = randomNumber;
		this.encPinKey = pinKey;
		this.encDataKey = dataKey;
		this.encMacKey = macKey;
		this.amount = amount;
		this.timeout = time;
	}

	public final void run()
	{
		// Run: Executes the command to get card data.
		
		if (!controller.isReady()) return;
		
		// Each option goes in only when non-null, since Hashtable rejects null values; the
		// delegate then sees an absent key instead of a null.
		if (DeviceController.useDelegate)
		{
			Hashtable<String,Object> data = new Hashtable<String,Object>();
			if (checkCardMode != null)
				data.put("checkCardMode", checkCardMode);
			if (checkCardTimeout != null)
				data.put("checkCardTimeout", checkCardTimeout);
			if (orderId != null)
				data.put("orderID", orderId);
			if (randomNumber != null)
				data.put("randomNumber", randomNumber);
			if (encPinKey != null)
				data.put("encPinKey", encPinKey);
			if (encDataKey != null)
				data.put("encDataKey", encDataKey);
			if (encMacKey != null)
				data.put("encMacKey", encMacKey);
			if (amount != null)
				data.put("amount", amount);
			DeviceController.delegate.checkCard(data);
			return;
		}
		
		DeviceController.receiver.prepare();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(CommandCodes.commandPrefix);
		// Big-endian 16 bits: a timeout of 60 gives 0x00 then 0x3C; any bits above the low 16 are
		// dropped.
		baos.write((byte)(timeout >> 8));
		baos.write((byte)timeout);
		// Each field is a single length byte followed by its bytes; a null field is written as
		// just a 0 length byte.
		if (orderId != null)
		{
			byte[] orderIdData = ByteDecoder.toBytes(orderId);
			baos.write(orderIdData.length);
			baos.write(orderIdData, 0, orderIdData.length);
		}
		else
			baos.write(0);
		if (randomNumber != null)
		{
			byte[] randomNumberData = ByteDecoder.toBytes(randomNumber);
			baos.write(randomNumberData.length);
			baos.write(randomNumberData, 0, randomNumberData.length);
		}
		else
			baos.write(0);
		if (!controller.sendCommand(new DeviceCommand((byte)0x7A, baos.toByteArray())))
		{
			controller.reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}
}
