/*
 * Parses a raw card track record into string fields, choosing a layout by its first byte (22, 84,
 * 54, 28 or 96). It then exposes those fields as a name-to-value table through access$000. The
 * constructor empties every field before parsing, so fields a layout does not fill stay empty.
 * When a record is too short for its layout, parse throws. The constructor reports that as a CRC
 * error and keeps whatever was filled before the failure. Layout 96 decrypts its body with a key
 * built from bytes held in other classes and checks a trailing checksum before reading its flagged
 * fields.
 */
package unnamed;

import java.util.Hashtable;

final class TrackData
{
	String formatID;
	String maskedPAN;
	String PAN;
	String expiryDate;
	String cardholderName;
	String ksn;
	String serviceCode;
	String track1Length;
	String track2Length;
	String track3Length;
	String encTracks;
	String encTrack1;
	String encTrack2;
	String encTrack3;
	String partialTrack;
	String track1Status;
	String track2Status;
	String track3Status;
	String trackEncoding;
	String productType;

	/**
	 * 获取磁道数据
	 * @param data 数据
	 */
	private
	TrackData(CipherNames names, byte[] data)
	{
		// Fields start as empty strings, not null, because access$000 puts each into a Hashtable,
		// which rejects null values.
		this.formatID = "";
		this.maskedPAN = "";
		this.PAN = "";
		this.expiryDate = "";
		this.cardholderName = "";
		this.ksn = "";
		this.serviceCode = "";
		this.track1Length = "";
		this.track2Length = "";
		this.track3Length = "";
		this.encTracks = "";
		this.encTrack1 = "";
		this.encTrack2 = "";
		this.encTrack3 = "";
		this.partialTrack = "";
		this.track1Status = "";
		this.track2Status = "";
		this.track3Status = "";
		this.trackEncoding = "";
		this.productType = "";
		try
		{
			// An index past the end, or a negative array length, means the record is shorter than
			// its layout needs. This includes a substring past the hex text's end, since
			// StringIndexOutOfBoundsException is an IndexOutOfBoundsException.
			parse(names, data);
		}
		catch (IndexOutOfBoundsException | NegativeArraySizeException e)
		{
			WisePadController.notifyErrorCode(ErrorCode.CRC_ERROR, "");
		}
	}

	private void parse(CipherNames names, byte[] data)
	{
		// Any first byte not matched below leaves every field empty; an empty array throws at once
		// and is caught by the constructor.
		if (data[0] == 22)
		{
			this.formatID = (data[0] & 0xFF) + "";
			// Byte 1 is the PAN length. PAN head is bytes 2-3, PAN tail 4-5, expiry 6-7, a 26-byte
			// text block 8-33, ksn 34-43 and 64 encrypted bytes 44-107.
			int k = data[1] & 0xFF;
			byte[] panFirst = new byte[2];
			System.arraycopy(data, 2, panFirst, 0, panFirst.length);
			String panPart1 = HexUtil.toHex(panFirst);
			panFirst = new byte[2];
			System.arraycopy(data, 4, panFirst, 0,panFirst.length);
			String panPart2 = HexUtil.toHex(panFirst);
			this.maskedPAN = panPart1;
			// X pads the head up to length k before the tail is added. With k 16, head 4123 and
			// tail 5678 this gives 4123XXXXXXXX5678. If k is no more than the head and tail
			// lengths together, no X is added.
			for (int i = 0; i < k - panPart1.length() - panPart2.length(); i++)
				this.maskedPAN = this.maskedPAN + "X";
			this.maskedPAN += panPart2;

			byte[] buffer = new byte[2];
			System.arraycopy(data, 6, buffer, 0, buffer.length);
			this.expiryDate = HexUtil.toHex(buffer);

			buffer = new byte[26];
			System.arraycopy(data, 8, buffer, 0, buffer.length);
			// The text uses the platform default charset; the name is everything before the first
			// ^, or the whole 26 characters if there is none.
			partialTrack = new String(buffer);
			int i;
			if ((i = partialTrack.indexOf("^")) >= 0)
			{
				this.cardholderName = partialTrack.substring(0, i);
			}
			else
			{
				this.cardholderName = partialTrack;
			}

			buffer = new byte[10];
			System.arraycopy(data, 34, buffer, 0, buffer.length);
			this.ksn = HexUtil.toHex(buffer);

			buffer = new byte[64];
			System.arraycopy(data, 44, buffer, 0, buffer.length);
			this.encTracks = HexUtil.toHex(buffer);

		}
		else if (data[0] == 84)
		{
			this.formatID = (HexUtil.toHex(data[0])+"");
			// Byte 2 is a presence mask whose bits 0x80 down to 0x01 each add one field in that
			// order. j advances past every field read, so an absent field shifts the later ones
			// forward. For mask 0x50 the expiry is read at 3-4 and the ksn at 5-14.
			int j = 3;
			if ((data[2] & 0x80) != 0)
			{
				// The PAN length byte sits at 3 only when bit 0x80 is set; otherwise j stays 3 for
				// the next field.
				int i = data[3] & 0xFF;
				byte[] panFirst = new byte[3];
				System.arraycopy(data, 4, panFirst, 0, panFirst.length);
				String panPart1 = HexUtil.toHex(panFirst);
				j = 4 + panFirst.length;
				byte[] panLast = new byte[2];
				System.arraycopy(data, j, panLast, 0, panLast.length);
				String panPart2 = HexUtil.toHex(panLast);
				j += panLast.length;
				this.maskedPAN = panPart1;
				for (int k = 0; k < i - panPart1.length() - panPart2.length(); k++)
				{
					this.maskedPAN += "X";
				}
				this.maskedPAN += panPart2;
			}
			if ((data[2] & 0x40) != 0)
			{
				byte[] buffer = new byte[2];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.expiryDate = HexUtil.toHex(buffer);
				j += buffer.length;
			}
			if ((data[2] & 0x20) != 0)
			{
				byte[] buffer = new byte[26];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.cardholderName = new String(buffer);
				j += buffer.length;
			}
			if ((data[2] & 0x10) != 0)
			{
				byte[] buffer = new byte[10];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.ksn = HexUtil.toHex(buffer);
				j += buffer.length;
			}
			if ((data[2] & 0x8) != 0)
			{
				byte[] buffer = new byte[2];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				// Dropping the first of four hex digits keeps three, so 0201 becomes 201.
				this.serviceCode = HexUtil.toHex(buffer).substring(1);
				j += buffer.length;
			}
			if ((data[2] & 0x4) != 0)
			{
				// The char literal '@' is 64, so 64 bytes are read.
				byte[] buffer = new byte['@'];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.encTrack1 = HexUtil.toHex(buffer);
				j += buffer.length;
			}
			if ((data[2] & 0x2) != 0)
			{
				// '\030' is octal 24, so 24 bytes are read.
				byte[] buffer = new byte['\030'];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.encTrack2 = HexUtil.toHex(buffer);
				j += buffer.length;
			}
			if ((data[2] & 0x1) != 0)
			{
				// '8' is 56, so 56 bytes are read. j is not advanced because no field follows.
				byte[] buffer = new byte['8'];
				System.arraycopy(data, j, buffer, 0, buffer.length);
				this.encTrack3 = HexUtil.toHex(buffer);
			}
		}
		else if (data[0] == 54)
		{
			this.formatID = (HexUtil.toHex(data[0])+"");
			// Fixed offsets are PAN length 1, a 3-byte head at 2-4, tail 5-6, expiry 7-8, name
			// 9-34, ksn 35-44, two track lengths at 45-46 and 120 bytes ('x') from 47.
			int i = data[1] & 0xFF;
			byte[] buffer = new byte[3];
			System.arraycopy(data, 2, buffer, 0, buffer.length);
			String panPart1 = HexUtil.toHex(buffer);
			buffer = new byte[2];
			System.arraycopy(data, 5, buffer, 0, buffer.length);
			String panPart2 = HexUtil.toHex(buffer);
			this.maskedPAN = panPart1;
			for (int k = 0; k < i - panPart1.length() - panPart2.length(); k++)
				this.maskedPAN += "X";
			this.maskedPAN += panPart2;

			buffer = new byte[2];
			System.arraycopy(data, 7, buffer, 0, buffer.length);
			this.expiryDate = HexUtil.toHex(buffer);

			buffer = new byte[26];
			System.arraycopy(data, 9, buffer, 0, buffer.length);
			this.cardholderName = new String(buffer);

			buffer = new byte[10];
			System.arraycopy(data, 35, buffer, 0, buffer.length);
			this.ksn = HexUtil.toHex(buffer);

			// A byte of 0xFF (signed -1) counts as length 0; other values are read unsigned, so
			// 0x9C gives 156.
			int j = data[45] == -1 ? 0 : data[45] & 0xFF;
			int m = data[46] == -1 ? 0 : data[46] & 0xFF;

			this.track1Length = (j + "");
			this.track2Length = (m + "");
			buffer = new byte['x'];

			System.arraycopy(data, 47, buffer, 0, buffer.length);
			this.encTracks = HexUtil.toHex(buffer);

		}
		else if (data[0] == 28)
		{
			this.formatID = ((data[0] & 0xFF) + "");
			// Same start as layout 54, then track statuses at 45-46, track lengths at 47-48 and
			// 120 encrypted bytes at 49-168.
			int k = data[1] & 0xFF;
			byte[] buffer = new byte[3];
			System.arraycopy(data, 2, buffer, 0, buffer.length);
			String partialPan = HexUtil.toHex(buffer);
			buffer = new byte[2];
			System.arraycopy(data, 5, buffer, 0, buffer.length);
			String panPart2 = HexUtil.toHex(buffer);
			this.maskedPAN = partialPan;
			for (int m = 0; m < k - partialPan.length() - panPart2.length(); m++)
				this.maskedPAN += "X";
			this.maskedPAN += panPart2;

			buffer = new byte[2];
			System.arraycopy(data, 7, buffer, 0, buffer.length);
			this.expiryDate = HexUtil.toHex(buffer);

			buffer = new byte[26];
			System.arraycopy(data, 9, buffer, 0, buffer.length);
			this.cardholderName = new String(buffer);

			buffer = new byte[10];
			System.arraycopy(data, 35, buffer, 0, buffer.length);
			this.ksn = HexUtil.toHex(buffer);

			this.track1Status = ((data[45] & 0xFF) + "");
			this.track2Status = ((data[46] & 0xFF) + "");

			this.track1Length = ((data[47] & 0xFF) + "");
			this.track2Length = ((data[48] & 0xFF) + "");

			buffer = new byte['x'];
			System.arraycopy(data, 49, buffer, 0, buffer.length);
			this.encTracks = HexUtil.toHex(buffer);

			buffer = new byte[8];
			System.arraycopy(data, 169, buffer, 0, buffer.length);
			// The results of these two conversions are discarded. The copies still require at
			// least 187 bytes, and a shorter record is reported as a CRC error.
			HexUtil.toHex(buffer);

			buffer = new byte[10];
			System.arraycopy(data, 177, buffer, 0, buffer.length);
			HexUtil.toHex(buffer);

		}
		else if (data[0] == 96)
		{
			this.formatID = (HexUtil.toHex(data[0]) + "");
			// Byte 1 gives the product type. Bytes 5-6 form a big-endian flag mask, so 0xC0 then
			// 0x00 sets bits 15 and 14.
			this.productType = ((data[1] & 0xFF) + "");
			int stMask = (data[5] & 0xFF) << 8 | data[6] & 0xFF;

			// The body runs from byte 7 and is data.length - 8 bytes long, so the record's last
			// byte is left out. A record under 8 bytes gives a negative length, which the
			// constructor catches.
			byte[] cardData = new byte[data.length - 8];
			byte[] paramKey = new byte[24];
			System.arraycopy(data, 7, cardData, 0, cardData.length);

			// Each of the 24 key bytes is the XOR of matching bytes from two 4-byte arrays in
			// other classes. Changing any of those arrays changes the key and makes the checksum
			// test fail.
			paramKey[0] = (byte) (StubInputStream.inputSignature[0] ^ BluetoothLink.SIGNATURE[0]);
			paramKey[1] = (byte) (StubInputStream.inputSignature[1] ^ BluetoothLink.SIGNATURE[1]);
			paramKey[2] = (byte) (StubInputStream.inputSignature[2] ^ BluetoothLink.SIGNATURE[2]);
			paramKey[3] = (byte) (StubInputStream.inputSignature[3] ^ BluetoothLink.SIGNATURE[3]);

			paramKey[4] = (byte) (StubOutputStream.outputSignature[0] ^ DataPacket.dataPacketKey[0]);
			paramKey[5] = (byte) (StubOutputStream.outputSignature[1] ^ DataPacket.dataPacketKey[1]);
			paramKey[6] = (byte) (StubOutputStream.outputSignature[2] ^ DataPacket.dataPacketKey[2]);
			paramKey[7] = (byte) (StubOutputStream.outputSignature[3] ^ DataPacket.dataPacketKey[3]);

			paramKey[8] = (byte) (CipherStateImpl.tailBytes[0] ^ HexUtil.hexKey[0]);
			paramKey[9] = (byte) (CipherStateImpl.tailBytes[1] ^ HexUtil.hexKey[1]);
			paramKey[10] = (byte) (CipherStateImpl.tailBytes[2] ^ HexUtil.hexKey[2]);
			paramKey[11] = (byte) (CipherStateImpl.tailBytes[3] ^ HexUtil.hexKey[3]);

			paramKey[12] = (byte) (KeyedDecryptor.keyPrefix[0] ^ Checksum.checksumKey[0]);
			paramKey[13] = (byte) (KeyedDecryptor.keyPrefix[1] ^ Checksum.checksumKey[1]);
			paramKey[14] = (byte) (KeyedDecryptor.keyPrefix[2] ^ Checksum.checksumKey[2]);
			paramKey[15] = (byte) (KeyedDecryptor.keyPrefix[3] ^ Checksum.checksumKey[3]);

			paramKey[16] = (byte) (CipherNames.cipherBytes[0] ^ NoOpHelper.seedBytes[0]);
			paramKey[17] = (byte) (CipherNames.cipherBytes[1] ^ NoOpHelper.seedBytes[1]);
			paramKey[18] = (byte) (CipherNames.cipherBytes[2] ^ NoOpHelper.seedBytes[2]);
			paramKey[19] = (byte) (CipherNames.cipherBytes[3] ^ NoOpHelper.seedBytes[3]);

			paramKey[20] = (byte) (WisePadController.magicBytes[0] ^ CipherState.signatureBytes[0]);
			paramKey[21] = (byte) (WisePadController.magicBytes[1] ^ CipherState.signatureBytes[1]);
			paramKey[22] = (byte) (WisePadController.magicBytes[2] ^ CipherState.signatureBytes[2]);
			paramKey[23] = (byte) (WisePadController.magicBytes[3] ^ CipherState.signatureBytes[3]);

			cardData = KeyedDecryptor.decrypt(cardData, paramKey);

			// The last decrypted byte must equal the checksum of all bytes before it. On a
			// mismatch only formatID and productType are filled. An empty decrypt result gives a
			// negative length, which is caught.
			byte[] checkBuffer = new byte[cardData.length - 1];
			System.arraycopy(cardData, 0, checkBuffer, 0, checkBuffer.length);
			if (Checksum.computeChecksum(checkBuffer) != cardData[(cardData.length - 1)])
			{
				WisePadController controller = names.controller;
				WisePadController.notifyErrorCode(ErrorCode.CRC_ERROR, "");
				return;
			}

			// ofs walks the decrypted body. The flags from bit 15 downward each add one field in a
			// fixed order, so every field's position depends on the flags above it.
			int sizeSel = 0;
			int ofs = 0;
			if ((stMask & 1 << 15) != 0)
			{
				// Two big-endian bytes: the top three bits select the track 2 block size and bit
				// 0x10 selects BCD. 0x4010 gives sizeSel 2 and BCD.
				int tech = (cardData[0] & 0xFF) << 8 | cardData[1] & 0xFF;

				ofs += 2;
				sizeSel = tech >>> 13 & 0x7;
				this.trackEncoding = ((tech & 0x10) == 0 ? "ASCII" : "BCD");
			}
			if ((stMask & 1 << 14) != 0)
			{
				// The record is a length byte, a 3-byte head and a 2-byte tail, hence ofs += 6. A
				// head ending in ff is cut to four digits, so 4123ff becomes 4123.
				int pack = cardData[ofs] & 0xFF;

				byte[] buffer = new byte[3];
				System.arraycopy(cardData, ofs + 1, buffer, 0, buffer.length);
				String panPart1 = HexUtil.toHex(buffer);

				if (panPart1.endsWith("ff")) {
					panPart1 = panPart1.substring(0, 4);
				}

				buffer = new byte[2];
				System.arraycopy(cardData, ofs + 4, buffer, 0, buffer.length);
				String panPart2 = HexUtil.toHex(buffer);

				this.maskedPAN = panPart1;
				for (int i = 0; i < pack - panPart1.length() - panPart2.length(); i++) {
					this.maskedPAN += "X";
				}
				this.maskedPAN += panPart2;

				ofs += 6;
			}
			if ((stMask & 0x2000) != 0)
			{
				byte[] buffer = new byte[2];
				System.arraycopy(cardData, ofs, buffer, 0, buffer.length);
				this.expiryDate = HexUtil.toHex(buffer);
				ofs += 2;
			}
			if ((stMask & 0x1000) != 0)
			{
				byte[] buffer = new byte[26];
				System.arraycopy(cardData, ofs, buffer, 0, buffer.length);
				this.cardholderName = new String(buffer);
				ofs += 26;
			}
			if ((stMask & 0x800) != 0)
			{
				byte[] buffer = new byte[2];
				System.arraycopy(cardData, ofs, buffer, 0, buffer.length);
				// Of the four hex digits, the 2nd to 4th are kept.
				this.serviceCode = HexUtil.toHex(buffer).substring(1, 4);
				ofs += buffer.length;
			}
			if ((stMask & 0x400) != 0)
			{
				// The length is in digits and is stored in ceil(len/2) bytes. A length of 19 reads
				// 10 bytes and keeps 19 of 20 hex digits.
				int zslLen = cardData[ofs] & 0xFF;

				byte[] ksnBuf = new byte[(int) Math.ceil(zslLen / 2.0D)];
				System.arraycopy(cardData, ofs + 1, ksnBuf, 0, ksnBuf.length);
				this.ksn = HexUtil.toHex(ksnBuf).substring(0, zslLen);
				ofs += 1 + ksnBuf.length;
			}
			if ((stMask & 0x200) != 0)
			{
				this.track1Length = ((cardData[ofs] & 0xFF) + "");

				// 'P' is 80; with the length byte this field takes 81.
				byte[] buffer = new byte['P'];
				System.arraycopy(cardData, ofs + 1, buffer, 0, buffer.length);
				this.encTrack1 = HexUtil.toHex(buffer);
				ofs += 81;
			}
			if ((stMask & 0x100) != 0)
			{
				this.track2Length = ((cardData[ofs] & 0xFF) + "");

				// The track 2 block is 48 bytes when sizeSel is 2, else 40.
				int n = sizeSel == 2 ? 48 : 40;
				byte[] buffer = new byte[n];
				System.arraycopy(cardData, ofs + 1, buffer, 0, buffer.length);
				this.encTrack2 = HexUtil.toHex(buffer);
				ofs += 1 + buffer.length;
			}
			if ((stMask & 0x80) != 0)
			{
				this.track3Length = ((cardData[ofs] & 0xFF) + "");

				// 'p' is 112; with the length byte this field takes 113.
				byte[] buffer = new byte['p'];
				System.arraycopy(cardData, ofs + 1, buffer, 0, buffer.length);
				this.encTrack3 = HexUtil.toHex(buffer);
				ofs += 113;
			}
			if ((stMask & 0x40) != 0)
			{
				// This is the last field, so ofs is not advanced. A length of 16 keeps the first
				// 16 of 20 hex digits; anything over 20 throws and is caught.
				int pin = cardData[ofs] & 0xFF;

				byte[] buffer = new byte[10];
				System.arraycopy(cardData, ofs + 1, buffer, 0, buffer.length);
				this.PAN = HexUtil.toHex(buffer).substring(0, pin);
			}

		}
	}

	TrackData(CipherNames names, byte[] data, byte marker)
	{
		// The marker byte is ignored and parsing matches the two-argument form.
		this(names, data);
	}

	// Collects the parsed fields into a table keyed by field name.
	static Hashtable access$000(TrackData track)
	{
		// Four extra keys are always added with empty values, so the table always holds 24
		// entries.
		Hashtable hashtable = new Hashtable<>();
		hashtable.put("formatID", track.formatID);
		hashtable.put("maskedPAN", track.maskedPAN);
		hashtable.put("PAN", track.PAN);
		hashtable.put("expiryDate", track.expiryDate);
		hashtable.put("cardholderName", track.cardholderName);
		hashtable.put("ksn", track.ksn);
		hashtable.put("serviceCode", track.serviceCode);
		hashtable.put("track1Length", track.track1Length);
		hashtable.put("track2Length", track.track2Length);
		hashtable.put("track3Length", track.track3Length);
		hashtable.put("encTracks", track.encTracks);
		hashtable.put("encTrack1", track.encTrack1);
		hashtable.put("encTrack2", track.encTrack2);
		hashtable.put("encTrack3", track.encTrack3);
		hashtable.put("partialTrack", track.partialTrack);
		hashtable.put("track1Status", track.track1Status);
		hashtable.put("track2Status", track.track2Status);
		hashtable.put("track3Status", track.track3Status);
		hashtable.put("trackEncoding", track.trackEncoding);
		hashtable.put("productType", track.productType);
		hashtable.put("finalMessage", "");
		hashtable.put("randomNumber", "");
		hashtable.put("encWorkingKey", "");
		hashtable.put("mac", "");

		String text = "";
		text = text + "formatID: " + track.formatID + "\n";
		text = text + "maskedPAN: " + track.maskedPAN + "\n";
		text = text + "PAN: " + track.PAN + "\n";
		text = text + "expiryDate: " + track.expiryDate + "\n";
		text = text + "cardHolderName: " + track.cardholderName + "\n";
		text = text + "ksn: " + track.ksn + "\n";
		text = text + "serviceCode: " + track.serviceCode + "\n";
		text = text + "track1Length: " + track.track1Length + "\n";
		text = text + "track2Length: " + track.track2Length + "\n";
		text = text + "track3Length: " + track.track3Length + "\n";
		text = text + "encTracks: " + track.encTracks + "\n";
		text = text + "encTrack1: " + track.encTrack1 + "\n";
		text = text + "encTrack2: " + track.encTrack2 + "\n";
		text = text + "encTrack3: " + track.encTrack3 + "\n";
		text = text + "partialTrack: " + track.partialTrack + "\n";
		text = text + "track1Status: " + track.track1Status + "\n";
		text = text + "track2Status: " + track.track2Status + "\n";
		text = text + "track3Status: " + track.track3Status + "\n";
		text = text + "trackEncoding: " + track.trackEncoding + "\r\n";
		text = text + "productType: " + track.productType + "\r\n";
		NoOpHelper.noOp();
		return hashtable;
	}
}
