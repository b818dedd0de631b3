/*
 * Drives a card reader object through its lifecycle and turns its callbacks into numbered messages
 * for ReaderHandler on the main looper, which passes them on to the ValvoNixDeviceHandler. The
 * constructor creates and configures the reader, including a config file copied from the classpath
 * into app storage. Callbacks then report attach, detach, swipes, errors and serial data. Swiped
 * tracks are parsed into a masked Card, and the static serial number is filled from serial data
 * and cleared on disconnect.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evlalio.config.ConfigManager;
import com.ralnenor.interfaces.ValvoNixDeviceHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ValvoNixReader implements a.a.b.e {

	com.a.a.a.a_2 reader = null;
	private Context context;
	private Handler handler;
	/**
	 * Set by b() and cleared by c(); stopReader reads it to decide whether it must report the
	 * disconnect itself.
	 */
	private boolean readerAttached = false;
	
	/**
	 * Static, so it is shared by every instance; ReaderHandler resets it to empty when it handles
	 * code 2.
	 */
	public static String serialNumber = "";
	ValvoNixDeviceHandler deviceHandler;

	public ValvoNixReader(Context ctx, ValvoNixDeviceHandler deviceHandler) {
		// The handler is built before the reader receives this as its listener, so callbacks made
		// during setup can already post messages.
		this.handler = new ReaderHandler(this, Looper.getMainLooper());
		this.context = ctx;
		this.deviceHandler = deviceHandler;
		
		if (reader != null) {
			reader.b();
			reader.c();
			reader = null;
		}
		reader = new com.a.a.a.a_2(this, ctx);
		reader.a(true);
		reader.a();

		// If copying fails, this path is null and is passed to the reader as is.
		String configFilePath = copyConfigFile();
		reader.a(configFilePath);
		reader.b(false);
	}

	public final void stopReader() {
			if (!this.readerAttached) {
				// When no reader was attached, no c() callback reports the disconnect, so it is
				// posted here; the handler then also clears serialNumber.
				handler.sendMessage(handler.obtainMessage(2));
			}
			reader.d();
	}

	public final void release() {
		// Release resources in use by the current reader
		if (reader != null) {
			reader.c();
			reader.b();
		}
	}

	// Parses the swiped track data and reports the result to the handler
	@Override
	public final void a(byte keyedHeader, byte[] trackBuffer) {
		String trackString = null;
		if ((byte) (keyedHeader & 0x04) == 0)
			trackString = new String(trackBuffer);
		if ((byte) (keyedHeader & 0x04) == 0x04)
			trackString = new String(trackBuffer);

		byte[] data = new byte[trackBuffer.length];
		System.arraycopy(trackBuffer, 0, data, 0, trackBuffer.length);
		
		Card card = this.parseCardFromTrack(trackString);
		if (card == null) {
			// swipe failed
			this.handler.sendMessage(this.handler.obtainMessage(5));
		} else {
			// The card keeps the copy of the raw track bytes made above.
			card.setTrackData(data);
			// swipe completed
			this.handler.sendMessage(this.handler.obtainMessage(4, card));
		}
	}

	// Reader attached
	@Override
	public final void b() {
		readerAttached = true;
		this.handler.sendMessage(this.handler.obtainMessage(1));
	}

	// Reader disconnected
	@Override
	public final void c() {
		// Posts code 2, which makes the handler notify the listener and clear serialNumber.
		this.handler.sendMessage(this.handler.obtainMessage(2));
		readerAttached = false;
	}

	// Swipe timeout
	@Override
	public final void d() {
		this.handler.sendMessage(this.handler.obtainMessage(6));
	}

	// Reader connecting
	@Override
	public final void a() {
		this.handler.sendMessage(this.handler.obtainMessage(0));
	}

	// Swipe started
	@Override
	public final void e() {
		this.handler.sendMessage(this.handler.obtainMessage(3));
	}

	@Override
	public final boolean b(int state) {
		// Returns true for states 0, 2 and 4, and false for 1 or any other value.
		switch (state) {
		case 0:
			return true;
		case 2:
			return true;
		case 4:
			return true;
		case 1:
			break;
		}
		return false;
	}

	@Override
	public final void a(int errorNumber) {
		// Only error 2 is reported; every other error number is ignored.
		if (errorNumber == 2) {
			// The attached reader is not supported
			this.handler.sendMessage(this.handler.obtainMessage(7));
		}
	}

	@Override
	public final void a(int serialDataCommandID,
			byte[] serialDataBytes) {

		// Command 7 carries the reader's serial number
		if (serialDataCommandID == 7) {
			// The frame must start with 0x06, 0x02 and have 0x03 second to last; the serial is the
			// bytes from index 2 up to the last two. For a 7-byte frame, the 3 bytes at indexes 2
			// to 4 are kept.
			if (serialDataBytes != null
					&& serialDataBytes.length >= 4
					&& (0x06 == serialDataBytes[0])
					&& (0x02 == serialDataBytes[1])
					&& (0x03 == serialDataBytes[serialDataBytes.length - 2])) {
				byte[] serialNumberBytes = new byte[serialDataBytes.length - 4];
				System.arraycopy(serialDataBytes, 2, serialNumberBytes, 0,
						serialDataBytes.length - 4);
				serialNumber = new String(serialNumberBytes);
			}
		}
	}

	/**
	 * Expects caret-separated fields: number, surname/given name, then YYMM. Fewer than three
	 * fields, a number under four digits or a date not starting with four digits yields null,
	 * reported as a failed swipe.
	 */
	private Card parseCardFromTrack(String string) {
		String[] split = string.split("\\^");
		if (split.length < 3 || split[0].length() < 4 || split[2].length() < 4
				|| !ConfigManager.isNumeric(split[2].substring(0, 4))) {
			return null;
		}
		
		// Only the last four digits survive; for example, 4111111111111111 becomes "**** ****
		// ****1111".
		String number = "**** **** ****" + split[0].substring(split[0].length() - 4,
				split[0].length());

		String[] comp = split[1].split("/");
		StringBuilder name = new StringBuilder(comp.length);
		// Name parts are appended in reverse, each with a trailing space, so DOE/JOHN becomes
		// "JOHN DOE ".
		for (int i = comp.length - 1; i >= 0; i--) {
			name.append(comp[i]).append(" ");
		}

		// With a date field starting 2712, the second argument is 12 and the third is 27.
		Card card = new Card(
				number, 
				Integer.valueOf(split[2].substring(0, 4).substring(2, 4)), 
				Integer.valueOf(split[2].substring(0, 4).substring(0, 2)), 
				"", 
				name.toString());
		return card;
	}

	private String copyConfigFile() {
		InputStream ins;
		String path = null;
		
		try {
			final String PATH_TO_XML = "com/ralnenor/";
			final String CONFIG_FILE_NAME = "valvonix.xml";
			
			ins = ValvoNixReader.class.getClassLoader().getResourceAsStream(PATH_TO_XML + CONFIG_FILE_NAME);
			// The buffer is sized from available() and filled by a single read call.
			int size = ins.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();
			// Write the buffer into a local file.
			context.deleteFile(CONFIG_FILE_NAME);
			FileOutputStream fos = context.openFileOutput(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
			fos.write(buffer);
			fos.close();
			
			File dir = context.getFilesDir();
			// Parent plus name rebuilds the files directory path, so this is the absolute path of
			// the file just written.
			path = dir.getParent() + File.separator + dir.getName() + File.separator + CONFIG_FILE_NAME;

		} catch (Exception e) {
			// Any failure, such as a missing resource, leaves path null.
			e.printStackTrace();
		}
		return path;
	}
}
