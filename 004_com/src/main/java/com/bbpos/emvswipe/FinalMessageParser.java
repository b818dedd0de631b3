/*
 * Parses one device response byte array into named fields, most of them as hex strings and two as
 * text, and toHashtable exposes them by name while writing them to DebugLog. Byte 0 is not read.
 * Byte 1 is the format ID, and bytes 2 and 3 give the length of the final message, which is copied
 * from byte 4. A length header at byte 7 sizes the five variable fields that follow it back to
 * back, and four fixed-size fields come after them.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

/*package*/ final class FinalMessageParser {

	String finalMessage;
	String formatID;
	String encCardData;	// encrypted
	String encCardRandomNumber;
	String ksn;
	String encPan;
	String encPanRandomNumber;
	String panSequenceNumber;
	String expiryDate;
	String macData;
	String macRandomNumber;
	
	FinalMessageParser( DeviceResponseHandler drh, byte[] msgs ) {
		int offset = 1;
		int index;
		
		formatID = HexCodec.toHex(msgs[offset]);
		offset++;
		
		// The length is big-endian: bytes 0x01 0x20 give 288.
		int finalMessageLength = ((msgs[offset] & 0xff) << 8) | (msgs[offset+1] & 0xff);
		byte[] finalMessageBytes = new byte[finalMessageLength];
		// If msgs is shorter than the stated length plus 4, arraycopy throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(msgs, offset+2, finalMessageBytes, 0, finalMessageBytes.length);
		finalMessage = HexCodec.toHex(finalMessageBytes);
		// the card data fields are read from fixed positions inside the final message
		offset = 7;
		
		// The header starts at byte 7: bytes 7 and 8 hold the card data length, then one byte each
		// gives the card random number, KSN, PAN and PAN random number lengths, at bytes 9 to 12;
		// the data itself starts at byte 13.
		int encCardDataLength = ((msgs[offset] & 0xff) << 8) | (msgs[offset+1] & 0xff);
		int encCardRandomNumberLength = (msgs[offset+2] & 0xff);
		int encPanRandomNumberLength = (msgs[offset+5] & 0xff);
		int ksnLength = (msgs[offset+3] & 0xff);
		int encPanLength = (msgs[offset+4] & 0xff);
		offset += 6;
		
		// Each field starts where the previous one ended; for example, lengths 48, 8, 10, 16 and 8
		// place them at 13, 61, 69, 79 and 95, so the plaintext starts at 103.
		index = 0;
		byte[] encCardDataBytes = new byte[encCardDataLength];
		System.arraycopy(msgs, offset+index, encCardDataBytes, 0, encCardDataBytes.length);
		encCardData = HexCodec.toHex(encCardDataBytes);
		index += encCardDataBytes.length;
		byte[] encCardRandomNumberBytes = new byte[encCardRandomNumberLength];
		System.arraycopy(msgs, offset+index, encCardRandomNumberBytes, 0, encCardRandomNumberBytes.length);
		encCardRandomNumber = HexCodec.toHex(encCardRandomNumberBytes);
		index += encCardRandomNumberBytes.length;
		byte[] ksnBytes = new byte[ksnLength];
		System.arraycopy(msgs, offset+index, ksnBytes, 0, ksnBytes.length);
		ksn = HexCodec.toHex(ksnBytes);
		index += ksnBytes.length;
		byte[] encPanBytes = new byte[encPanLength];
		System.arraycopy(msgs, offset+index, encPanBytes, 0, encPanBytes.length);
		encPan = HexCodec.toHex(encPanBytes);
		index += encPanBytes.length;
		byte[] encPanRandomNumberBytes = new byte[encPanRandomNumberLength];
		System.arraycopy(msgs, offset+index, encPanRandomNumberBytes, 0, encPanRandomNumberBytes.length);
		encPanRandomNumber = HexCodec.toHex(encPanRandomNumberBytes);
		index += encPanRandomNumberBytes.length;
		offset += index;

		// Plaintext
		byte[] panSequenceNumberBytes = new byte[3];
		System.arraycopy(msgs, offset, panSequenceNumberBytes, 0, panSequenceNumberBytes.length);
		// These two fields are decoded as text with the platform default charset, not hex-encoded
		// like the rest.
		panSequenceNumber = new String(panSequenceNumberBytes);
		offset += panSequenceNumberBytes.length;
		byte[] expiryDateBytes = new byte[4];
		System.arraycopy(msgs, offset, expiryDateBytes, 0, expiryDateBytes.length);
		expiryDate = new String(expiryDateBytes);
		offset += expiryDateBytes.length;
		
		// The MAC and its random number are a fixed 4 bytes each, so the tail after the variable
		// fields is 15 bytes in all.
		byte[] macDataBytes = new byte[4];
		System.arraycopy(msgs, offset, macDataBytes, 0, macDataBytes.length);
		macData = HexCodec.toHex(macDataBytes);
		offset += macDataBytes.length;
		byte[] macRandomNumberBytes = new byte[4];
		System.arraycopy(msgs, offset, macRandomNumberBytes, 0, macRandomNumberBytes.length);
		macRandomNumber = HexCodec.toHex(macRandomNumberBytes);
	}
	
	/**
	 * Hashtable.put throws on a null value; the constructor assigns every field before it returns.
	 */
	Hashtable toHashtable() {
		Hashtable hashtable = new Hashtable();
		hashtable.put("formatID", formatID);
		hashtable.put("finalMessage", finalMessage);
		hashtable.put("encCardData", encCardData);
		hashtable.put("encCardRandomNumber", encCardRandomNumber);
		hashtable.put("ksn", ksn);
		hashtable.put("encPan", encPan);
		hashtable.put("encPanRandomNumber", encPanRandomNumber);
		hashtable.put("panSequenceNumber", panSequenceNumber);
		hashtable.put("expiryDate", expiryDate);
		hashtable.put("macData", macData);
		hashtable.put("macRandomNumber", macRandomNumber);
		
		// Builds a CRLF-separated dump of the same fields for the debug log.
		String content = "";
		content += "formatID: " + formatID + "\r\n";
		content += "finalMessage: " + finalMessage + "\r\n";
		content += "encCardData: " + encCardData + "\r\n";
		content += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
		content += "ksn: " + ksn + "\r\n";
		content += "encPan: " + encPan + "\r\n";
		content += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
		content += "panSequenceNumber: " + panSequenceNumber + "\r\n";
		content += "expiryDate: " + expiryDate + "\r\n";
		content += "macData: " + macData + "\r\n";
		content += "macRandomNumber: " + macRandomNumber + "\r\n";
		DebugLog.log(content);
		return hashtable;
	}
}
