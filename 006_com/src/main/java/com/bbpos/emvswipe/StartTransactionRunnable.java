/*
 * Starts a full transaction on the reader. With DeviceController.useDelegate set, it gathers the
 * non-null options, any pending transaction type and amounts, and selected encryption entries from
 * onlineTags into a table for the delegate's startEmv. Otherwise it writes the prefix and a mode
 * byte, then picks a payload layout by comparing DeviceController.firmwareVersion with three fixed
 * thresholds. It sends command 0x86 when no onlineData is given and 0x87 when it is, except in the
 * lowest tier, which always sends 0x86. Pending amount state is cleared once consumed, and a
 * failed send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartTransactionRunnable implements Runnable
{
	// StartTransactionRunnable class: Runnable implementation for starting a transaction.
	
	private final StartMode startMode;
	/**
	 * Mapped to the delegate's check-card mode; the byte path does not use it.
	 */
	private final CardCheckMode entryMode;
	private final String orderId;
	/**
	 * These string timeouts, terminalTime and enableDisplayText reach only the delegate; the byte
	 * path uses the five int timeouts instead.
	 */
	private final String checkCardTimeout;
	private final String selectApplicationTimeout;
	private final String setAmountTimeout;
	private final String onlineProcessTimeout;
	private final String pinEntryTimeout;
	private final String finalConfirmTimeout;
	private final String terminalTime;
	private final String randomNumber;
	private final Object enableDisplayText;
	/**
	 * Looked up for six fixed keys on the delegate path; it must be non-null there, since
	 * containsKey is called on it directly.
	 */
	private final Hashtable onlineTags;
	/**
	 * Appended right after the mode byte in the three newer tiers when non-null; in the oldest
	 * tier it is passed to setOnlineData instead.
	 */
	private final byte[] onlineData;
	/**
	 * Written as five big-endian 16-bit values, in this order, only when timeoutOne is zero or
	 * more; a negative timeoutOne omits all five.
	 */
	private final int timeoutOne, timeoutTwo, timeoutThree, timeoutFour, timeoutFive;
	private DeviceController controller;

	/**
	 * Stores every argument as given; nothing is validated here, and the onlineData array is kept
	 * by reference.
	 */
	StartTransactionRunnable(DeviceController controller, StartMode startMode, CardCheckMode entryMode, String terminalTime, String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout, String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText, Hashtable onlineTags, byte[] onlineData, int timeoutOne, int timeoutTwo, int timeoutThree, int timeoutFour, int timeoutFive)
	{
		// Constructor: Initializes the runnable with the provided parameters.
		
		this.controller = controller;
		this.startMode = startMode;
		this.entryMode = entryMode;
		this.terminalTime = terminalTime;
		this.checkCardTimeout = checkCardTimeout;
		this.setAmountTimeout = setAmountTimeout;
		this.selectApplicationTimeout = selectApplicationTimeout;
		this.finalConfirmTimeout = finalConfirmTimeout;
		this.onlineProcessTimeout = onlineProcessTimeout;
		this.pinEntryTimeout = pinEntryTimeout;
		this.orderId = orderId;
		this.randomNumber = randomNumber;
		this.enableDisplayText = enableDisplayText;
		this.onlineTags = onlineTags;
		this.onlineData = onlineData;
		this.timeoutOne = timeoutOne;
		this.timeoutTwo = timeoutTwo;
		this.timeoutThree = timeoutThree;
		this.timeoutFour = timeoutFour;
		this.timeoutFive = timeoutFive;
	}

	/**
	 * Does nothing unless the controller reports ready; in that case nothing is sent and no error
	 * is reported.
	 */
	public final void run()
	{
		// Run: Executes the command to start a transaction.
		
		if (!controller.isReady()) return;
		// The delegate path returns early, so none of the byte-building below runs when
		// useDelegate is set.
		if (DeviceController.useDelegate)
		{
			Hashtable<String,Object> data = new Hashtable<String,Object>();
			// A mode or entry mode the converter cannot map (a null result) is simply left out
			// rather than treated as an error.
			com.bbpos.device.EmvOption emvOption = EncryptionConverter.toEmvOption(this.startMode);
			if (emvOption != null)
				data.put("emvOption", emvOption);
			com.bbpos.device.CheckCardMode checkCardMode = EncryptionConverter.toCheckCardMode(this.entryMode);
			if (checkCardMode != null)
				data.put("checkCardMode", checkCardMode);
			if (this.terminalTime != null)
				data.put("terminalTime", this.terminalTime);
			if (this.checkCardTimeout != null)
				data.put("checkCardTimeout", this.checkCardTimeout);
			if (this.setAmountTimeout != null)
				data.put("setAmountTimeout", this.setAmountTimeout);
			if (this.selectApplicationTimeout != null)
				data.put("selectApplicationTimeout", this.selectApplicationTimeout);
			if (this.finalConfirmTimeout != null)
				data.put("finalConfirmTimeout", this.finalConfirmTimeout);
			if (this.onlineProcessTimeout != null)
				data.put("onlineProcessTimeout", this.onlineProcessTimeout);
			if (this.pinEntryTimeout != null)
				data.put("pinEntryTimeout", this.pinEntryTimeout);
			if (this.orderId != null)
				data.put("orderID", this.orderId);
			if (this.randomNumber != null)
				data.put("randomNumber", this.randomNumber);
			if (this.enableDisplayText != null)
				data.put("enableDisplayText", this.enableDisplayText);
			// Pending transaction data is included only if a type was set. An unmappable type
			// aborts with INPUT_INVALID before anything reaches the delegate, leaving the pending
			// amounts in place.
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
				// Reset after copying so the next transaction starts from "0" amounts, no type and
				// an empty currency.
				DeviceController.amount = "0";
				DeviceController.cashbackAmount = "0";
				DeviceController.setTransactionType(null);
				DeviceController.currencyCode = "";
			}
			// Only these six keys are copied from onlineTags; any other entries are ignored.
			if (onlineTags.containsKey("encOnlineMessageTags"))
			{
				data.put("encOnlineMessageTags", onlineTags.get("encOnlineMessageTags"));
			}
			if (onlineTags.containsKey("encBatchDataTags"))
			{
				data.put("encBatchDataTags", onlineTags.get("encBatchDataTags"));
			}
			if (onlineTags.containsKey("encReversalDataTags"))
			{
				data.put("encReversalDataTags", onlineTags.get("encReversalDataTags"));
			}
			if (onlineTags.containsKey("encPinKey"))
			{
				data.put("encPinKey", onlineTags.get("encPinKey"));
			}
			if (onlineTags.containsKey("encDataKey"))
			{
				data.put("encDataKey", onlineTags.get("encDataKey"));
			}
			if (onlineTags.containsKey("encMacKey"))
			{
				data.put("encMacKey", onlineTags.get("encMacKey"));
			}
			// The table's contents depend only on which values were non-null and which keys
			// onlineTags holds.
			DeviceController.delegate.startEmv(data);
			return;
		}
		DeviceController.receiver.prepare();
		// A fresh buffer per run; its bytes become the command payload only once a tier has
		// written its fields.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(CommandCodes.commandPrefix);
		// The payload always begins with the prefix and a mode byte: 0 for START, 1 for any other
		// mode including null.
		if (this.startMode == StartMode.START)
		{
			boolean isSuccess = false;
			baos.write(0);
			// The tier is chosen by the sign of compareVersion against three fixed thresholds,
			// tested in the order shown; a negative result against the first one selects this
			// oldest layout.
			if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070963")) < 0)
			{
				// Oldest tier: onlineData is not put in the payload but passed to setOnlineData,
				// and the command is just the prefix plus the mode byte.
				DeviceController.setOnlineData(this.onlineData);
				isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070963")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B61")) < 0)
			{
				// Second tier: without onlineData the two-byte payload goes out as 0x86; with it,
				// the data is appended and 0x87 is used.
				if (this.onlineData == null)
				{
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					baos.write(this.onlineData, 0, this.onlineData.length);
					// Flag byte 0x01 means amount data from getAmountData follows, after which the
					// pending amount, type and currency are cleared and setAmountReady(false) is
					// called; 0x00 means no amount data follows.
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x87, baos.toByteArray()));
				}
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B61")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B63")) < 0)
			{
				// Third tier: same as the second, but when onlineData is given, the five timeouts
				// may follow the amount section.
				if (this.onlineData == null)
				{
					// Unlike the second tier, the null onlineData is also handed to setOnlineData
					// here before the bare command is sent.
					DeviceController.setOnlineData(this.onlineData);
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					baos.write(this.onlineData, 0, this.onlineData.length);
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					if (timeoutOne >= 0)
					{
						// Example: a timeoutOne of 300 writes 0x01 then 0x2C; the whole block is
						// always ten bytes when present.
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte) 0x87, baos.toByteArray()));
				}
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B63")) >= 0)
			{
				// Newest tier: the order ID and random number are added as length-prefixed fields,
				// each a single length byte (0 when null) followed by the bytes from
				// ByteDecoder.toBytes.
				if (this.onlineData == null)
				{
					DeviceController.setOnlineData(this.onlineData);
					// Without onlineData the layout is prefix, mode, optional timeouts, order ID
					// field and random number field, sent as 0x86.
					if (timeoutOne >= 0)
					{
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					if (this.orderId != null)
					{
						byte[] orderIdData = ByteDecoder.toBytes(this.orderId);
						// For example, an order ID that ByteDecoder.toBytes turns into 8 bytes is
						// written as 0x08 followed by those 8 bytes.
						baos.write(orderIdData.length);
						baos.write(orderIdData, 0, orderIdData.length);
					}
					else
					{
						baos.write(0);
					}
					if (this.randomNumber != null)
					{
						byte[] randomNumberData = ByteDecoder.toBytes(this.randomNumber);
						baos.write(randomNumberData.length);
						baos.write(randomNumberData, 0, randomNumberData.length);
					}
					else
					{
						baos.write(0);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					// With onlineData the layout is prefix, mode, onlineData, amount flag and
					// data, one zero byte, optional timeouts, order ID and random number, sent as
					// 0x87.
					baos.write(this.onlineData, 0, this.onlineData.length);
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					// This zero byte sits between the amount section and the timeouts only in this
					// tier's 0x87 layout.
					baos.write(0);
					if (timeoutOne >= 0)
					{
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					if (this.orderId != null)
					{
						byte[] orderIdData = ByteDecoder.toBytes(this.orderId);
						baos.write(orderIdData.length);
						baos.write(orderIdData, 0, orderIdData.length);
					}
					else
					{
						baos.write(0);
					}
					if (this.randomNumber != null)
					{
						byte[] randomNumberData = ByteDecoder.toBytes(this.randomNumber);
						baos.write(randomNumberData.length);
						baos.write(randomNumberData, 0, randomNumberData.length);
					}
					else
					{
						baos.write(0);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x87, baos.toByteArray()));
				}
			}
			else
			{
				// Reached only when none of the tier comparisons matches; reports UNKNOWN and
				// returns without sending.
				controller.reportError(ErrorCode.UNKNOWN, "");
				return;
			}
			// Checked once after whichever tier ran; a false result from sendCommand becomes
			// DEVICE_BUSY.
			if (!isSuccess)
			{
				controller.reportError(ErrorCode.DEVICE_BUSY, "");
			}
		}
		else
		{
			// Same four-tier layout as the START branch, differing only in the mode byte written
			// next.
			boolean isSuccess = false;
			// Any mode other than START, null included, is sent with mode byte 0x01.
			baos.write(0x01);
			if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070963")) < 0)
			{
				// As in the START branch, the oldest tier hands onlineData to setOnlineData
				// instead of sending it.
				DeviceController.setOnlineData(this.onlineData);
				isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070963")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B61")) < 0)
			{
				if (this.onlineData == null)
				{
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					baos.write(this.onlineData, 0, this.onlineData.length);
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x87, baos.toByteArray()));
				}
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B61")) >= 0 && DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B63")) < 0)
			{
				// Mirrors the START branch's third tier: a bare 0x86 without onlineData, otherwise
				// onlineData, the amount section and optional timeouts, sent as 0x87.
				if (this.onlineData == null)
				{
					DeviceController.setOnlineData(this.onlineData);
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					baos.write(this.onlineData, 0, this.onlineData.length);
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					if (timeoutOne >= 0)
					{
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x87, baos.toByteArray()));
				}
			}
			else if (DeviceController.compareVersion(DeviceController.firmwareVersion, ByteDecoder.toBytes("070B63")) >= 0)
			{
				// Mirrors the START branch's newest tier, including the optional timeout block and
				// the length-prefixed order ID and random number.
				if (this.onlineData == null)
				{
					DeviceController.setOnlineData(this.onlineData);
					if (timeoutOne >= 0)
					{
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					if (this.orderId != null)
					{
						byte[] orderIdData = ByteDecoder.toBytes(this.orderId);
						baos.write(orderIdData.length);
						baos.write(orderIdData, 0, orderIdData.length);
					}
					else
					{
						baos.write(0);
					}
					if (this.randomNumber != null)
					{
						byte[] randomNumberData = ByteDecoder.toBytes(this.randomNumber);
						baos.write(randomNumberData.length);
						baos.write(randomNumberData, 0, randomNumberData.length);
					}
					else
					{
						baos.write(0);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x86, baos.toByteArray()));
				}
				else
				{
					baos.write(this.onlineData, 0, this.onlineData.length);
					if (DeviceController.transactionType != null)
					{
						baos.write(0x01);
						byte[] data = DeviceController.getAmountData();
						baos.write(data, 0, data.length);
						DeviceController.amount = "0";
						DeviceController.cashbackAmount = "0";
						DeviceController.setTransactionType(null);
						DeviceController.currencyCode = "";
						DeviceController.setAmountReady(false);
					}
					else
					{
						baos.write(0x00);
					}
					// The same extra zero byte before the timeouts as in the START branch's newest
					// tier.
					baos.write(0);
					if (timeoutOne >= 0)
					{
						baos.write((timeoutOne >> 8) & 0xFF);
						baos.write(timeoutOne & 0xFF);
						baos.write((timeoutTwo >> 8) & 0xFF);
						baos.write(timeoutTwo & 0xFF);
						baos.write((timeoutThree >> 8) & 0xFF);
						baos.write(timeoutThree & 0xFF);
						baos.write((timeoutFour >> 8) & 0xFF);
						baos.write(timeoutFour & 0xFF);
						baos.write((timeoutFive >> 8) & 0xFF);
						baos.write(timeoutFive & 0xFF);
					}
					if (this.orderId != null)
					{
						byte[] orderIdData = ByteDecoder.toBytes(this.orderId);
						baos.write(orderIdData.length);
						baos.write(orderIdData, 0, orderIdData.length);
					}
					else
					{
						baos.write(0);
					}
					if (this.randomNumber != null)
					{
						byte[] randomNumberData = ByteDecoder.toBytes(this.randomNumber);
						baos.write(randomNumberData.length);
						baos.write(randomNumberData, 0, randomNumberData.length);
					}
					else
					{
						baos.write(0);
					}
					isSuccess = controller.sendCommand(new DeviceCommand((byte)0x87, baos.toByteArray()));
				}
			}
			else
			{
				// No tier matched; UNKNOWN is reported and nothing is sent.
				controller.reportError(ErrorCode.UNKNOWN, "");
				return;
			}
			// As in the START branch, only a failed send is reported here.
			if (!isSuccess)
			{
				controller.reportError(ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
