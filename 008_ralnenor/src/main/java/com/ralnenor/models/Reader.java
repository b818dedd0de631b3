/*
 * Drives the reader driver and turns each of its listener callbacks into a numbered message posted
 * to a main-looper handler, which ReaderHandler maps to device-handler calls. The constructor sets
 * up the driver, including the path of a config file copied from the classpath into app storage.
 * The swipe callback splits the track text into a masked Card that carries a copy of the raw
 * bytes. The serial number taken from one command response sits in a static field shared by every
 * instance; Charge.getSerialNumber reads it, and the disconnect message clears it.
 */
package com.ralnenor.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnenor.interfaces.ValvoNixDeviceHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Internal class driving the card reader.
 */
public class Reader implements a.a.b.e {

    com.a.a.a.a_2 readerDriver = null;
    private Context context = null;
    ValvoNixDeviceHandler deviceHandler = null;
    /**
     * Set by the attach callback b(), cleared by the disconnect callback c(), and read by
     * beginSwipe.
     */
    private boolean attached = false;
    /**
     * Static, so the latest value is shared across instances and read by Charge.getSerialNumber.
     */
    public static String serialNumber = "";
    /**
     * Bound to the main looper, so device-handler callbacks run on the main thread whichever
     * thread the driver calls from.
     */
    private Handler handler = new ReaderHandler(this, Looper.getMainLooper());
    
    public Reader(Context context, ValvoNixDeviceHandler deviceHandler) {
        super();

        this.context = context;
        this.deviceHandler = deviceHandler;

        // Discard the reader driver if it already exists.
        if (this.readerDriver != null) {
            this.readerDriver.b();
            this.readerDriver.c();
            this.readerDriver = null;
        }
        
        this.readerDriver = new com.a.a.a.a_2(this, context);
        
        this.readerDriver.a(true);

        this.readerDriver.a();
        
        // copyConfigFile returns null on any failure, and that null is passed to the driver as is.
        String configFile = this.copyConfigFile();
        this.readerDriver.a(configFile);
        
        this.readerDriver.b(false);
    }

    public void beginSwipe() {
    	
    	if (!this.attached) {
    		// Device isn't attached: report it as disconnected.
    		this.handler.sendMessage(this.handler.obtainMessage(2));
    	}
    	
        // Runs whether or not the reader is attached; the disconnected message above does not stop
        // it.
        this.readerDriver.d();
    }
    
    public void destroy() {
        if(this.readerDriver != null) {
            this.readerDriver.c();
            this.readerDriver.b();
        }
    }

    /* Reader listener methods */
    
    @Override
    public final void a(byte flags, byte[] cardData) {
    	// Both branches decode the bytes with the platform default charset.
    	String trackData = null;
    	
        if((flags & 4) == 0) {
            trackData = new String(cardData);
        } else if((flags & 4) == 4) {
            trackData = new String(cardData);
        }

        // The Card keeps its own copy of the bytes.
        byte[] rawData = new byte[cardData.length];
        System.arraycopy(cardData, 0, rawData, 0, cardData.length);

        // Split the track data into its fields.
        String[] components = trackData.split("\\^");
        
        Card card = null;
        
        try {
        // At least three "^"-separated fields are needed; with fewer, card stays null and a failed
        // swipe is reported.
        if (components.length >= 3) {
	        // Keeps the last four characters of the first field, e.g. "B4111111111111111" gives
	        // "**** **** ****1111"; the "*" makes getCardNumber return it as is.
	        String maskedCC = "**** **** ****" + components[0].substring((components[0].length() - 4), components[0].length());
	        String[] names = components[1].split("/");
	        StringBuilder nameToString = new StringBuilder(names.length);
	
	        // The "/" parts are appended in reverse, so "DOE/JOHN" gives "JOHN DOE " with a
	        // trailing space.
	        for(int i = names.length - 1; i >= 0; --i) {
	            nameToString.append(names[i]);
	            nameToString.append(" ");
	        }
	
	        // The third field starts with two year digits and then two month digits, e.g. "2512"
	        // gives year 25 and month 12; the two-digit year is stored as is.
	        String expDate = components[2].substring(0, 4);
	        String expMonthStr = expDate.substring(2, 4);
	        Integer expMonthInt = Integer.valueOf(expMonthStr);
	        String expYearStr = expDate.substring(0, 2);
	        Integer expYearInt = Integer.valueOf(expYearStr);
	
	        // The CVV is "" rather than null, since a swipe gives none.
	        card = new Card(maskedCC, expMonthInt, expYearInt, "", nameToString.toString());
	        card.setRawData(rawData);
        }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // malformed track data is reported as a failed swipe
            card = null;
        }

        // Message 5 reports a failed swipe; message 4 carries the Card to ReaderHandler.
        if(card == null) {
            // swipe failed
            this.handler.sendMessage(this.handler.obtainMessage(5));
        } else {
            // swiped card
            this.handler.sendMessage(this.handler.obtainMessage(4, card));
        }

    }

    @Override
    public final void b() {
        // Set before posting, so a beginSwipe after the attach callback sees the reader as
        // attached.
        this.attached = true;
        // connected
        this.handler.sendMessage(this.handler.obtainMessage(1));
    }

    @Override
    public final void c() {
        // disconnected
        this.handler.sendMessage(this.handler.obtainMessage(2));
        this.attached = false;
    }

    @Override
    public final void d() {
        // swipe timeout
        this.handler.sendMessage(this.handler.obtainMessage(6));
    }

    @Override
    public final void a() {
        // connecting
        this.handler.sendMessage(this.handler.obtainMessage(0));
    }

    @Override
    public final void e() {
        // begin swipe
        this.handler.sendMessage(this.handler.obtainMessage(3));
    }

    @Override
    public final boolean b(int code) {
        // Returns true for codes 0, 2 and 4, and false for 1 and any unlisted code.
        boolean permitted = false;
        
        switch (code) {
            case 0:
            	permitted = true;
            	break;
            case 1:
            	permitted = false;
            	break;
            case 2:
            	permitted = true;
            	break;
            case 4:
            	permitted = true;
            	break;
        }
        return permitted;
    }

    @Override
    public final void a(int code) {
        // Only code 2 posts the not-supported message; other codes are ignored.
        switch (code) {
            case 2:
                // not supported
                this.handler.sendMessage(this.handler.obtainMessage(7));
                break;
        }
    }

    @Override
    public final void a(int commandId, byte[] response) {
        switch (commandId) {
            case 7:
            {
				boolean pedStatusOk = false; 
				// A response passes only with 0x06 and 0x02 as its first two bytes and 0x03 as its
				// second-to-last byte.
				if (
				 ( 0x6 == response[0] ) &&
				 ( 0x2 == response[1] ) &&
				 ( 0x3 == response[response.length-2] )
					)
				{
					pedStatusOk = true; 
				}
				if (pedStatusOk)
				{
					// The serial number lies after the two leading bytes and before the last two.
					byte[] serialNumberBytes = new byte[response.length - 4];
					// For an 8-byte response, indices 2 to 5 become the 4 serial bytes.
					System.arraycopy(response, 2, serialNumberBytes, 0, response.length - 4);
					serialNumber = new String(serialNumberBytes);
				}
				break;
            }
            default:
            	break;
        }
    	
    }

    /* Internal helpers */
    
    private String copyConfigFile() {
        String filePath;
        try {
            // A missing resource makes the read below throw; the catch then returns a null path.
            InputStream is = Reader.class.getClassLoader().getResourceAsStream("com/ralnenor/valvonix.xml");
            // Reads the resource until the end of the stream, whatever each read() returns.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = is.read(chunk)) != -1) {
                bytes.write(chunk, 0, count);
            }
            byte[] buffer = bytes.toByteArray();
            is.close();
        
            String fileName = "valvonix.xml";
            // The old copy is deleted first so the new one replaces it; mode 0 is
            // Context.MODE_PRIVATE.
            this.context.deleteFile(fileName);
            FileOutputStream fos = this.context.openFileOutput(fileName, 0);
            fos.write(buffer);
            fos.close();
            File filesDir = this.context.getFilesDir();
            // Rebuilds the files-directory path from its parent and name and adds the file name.
            filePath = filesDir.getParent() + File.separator + filesDir.getName() + File.separator + fileName;
        } catch (Exception ex) {
            ex.printStackTrace();
            filePath = null;
        }

        return filePath;
    }
    
}
