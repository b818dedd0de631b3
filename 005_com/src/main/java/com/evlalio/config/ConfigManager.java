/*
 * Wraps one card-reader session and adds static helpers used by the card and charge models. The
 * helpers are SAX parsing of a config file into a ParseResult, string tests, two-digit year
 * expansion, expiry checks against Clock, and fetching a version number or config file over a URL
 * connection. Most instance methods pass straight through to the ReaderSession built in the
 * constructor, so connect, disconnect and release all act on that one session. The static helpers
 * share no state with it or with each other.
 */
package com.evlalio.config;

import android.content.Context;

import com.cardreader.sdk.Logger;
import com.cardreader.sdk.ReaderConfig;
import com.cardreader.sdk.ReaderResult;
import com.cardreader.sdk.ReaderSession;
import com.ralnenor.clock.Clock;

import cardreader.common.data.SessionConfig;
import cardreader.common.data.StringDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ConfigManager
{
	private final ReaderSession reader;
	
	/**
	 * Robust mode follows ReaderConfig.loggingFlag, so any nonzero value turns it on.
	 */
	public ConfigManager(SessionConfig config, Context context) {
		this(config, context, ReaderConfig.loggingFlag != 0);
	}
	
	public ConfigManager(SessionConfig config, Context context, boolean robust) {
		reader = new ReaderSession(config, context);
		reader.setRobust(robust);
	}
	
	/**
	 * Parses fileName with SAX, handing topTag and keyTag to a ConfigXmlHandler that fills the
	 * returned result. Parser setup, parse, I/O and runtime failures are caught and logged rather
	 * than thrown. Callers therefore always get a result back, holding whatever the handler had
	 * filled before any failure, possibly nothing.
	 */
	public static ParseResult parseFile(String fileName, String topTag, String keyTag, boolean file) {
		ParseResult result = new ParseResult();
		final String CONTEXT_TAG = "UmXmlParser";
		FileInputStream file_stream = null;
		Exception ex = null;
		try {
			file_stream = new FileInputStream(fileName);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are never resolved for the config files
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// the parser does not support these features
			}
			ConfigXmlHandler handler = new ConfigXmlHandler(result, topTag, keyTag, false);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(file_stream));
		} catch (ParserConfigurationException e) {
			ex = e;
		} catch (SAXException e) {
			ex = e;
		} catch (IOException e) {
			ex = e;
		} catch (RuntimeException e) {
			ex = e;
		} finally {
			// The stream is closed on every path, and a close failure is only logged so it cannot
			// replace the parse outcome.
			if (null != file_stream) {
				try {
					file_stream.close();
				} catch (IOException e) {
					Logger.log(CONTEXT_TAG, "failed to close file");
				}
			}
		}
		
		if (null != ex)
			Logger.logException(CONTEXT_TAG, "parsing XML failed due to exception", ex);
		
		return result;
	}
	
	
	public void connect() {
		reader.connect();
	}
	
	public void disconnect() {
		reader.disconnect();
	}
	
	public void release() {
		reader.release();
	}
	
	public void setVerboseLogging(boolean flag) {
		Logger.setVerbose(flag);
	}
	
	public void setDeviceName(String deviceName) {
		reader.setDeviceName(deviceName);
	}
	
	public boolean applyState(boolean state) {
		return reader.applyState(state);
	}
	
	/**
	 * Only ReaderResult.SUCCESS maps to true; every other result code becomes false.
	 */
	public boolean startSwipe() {
		ReaderResult result = reader.startSwipe();
		if (ReaderResult.SUCCESS == result) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sends a fixed decoded command with the argument 7 and reports true only when the session
	 * returns SUCCESS.
	 */
	public boolean sendPresetCommand() {
		boolean result = false;
		ReaderResult readerResult = reader.sendCommand(StringDecoder.decode("02524E031D"), 7);
		if (readerResult == ReaderResult.SUCCESS) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Values 0 to 99 take the current year's string minus its last two characters and append the
	 * value zero-padded to two digits. For example, 7 becomes the current century followed by 07.
	 * Negative values and values of 100 or more come back unchanged.
	 */
	private static int expandYear(int year) {
		// prefix the current century if the year is two-digit
		if (year < 100 && year >= 0) {
			Calendar calendar = Clock.getCalendar();
			String currentYearStr = String.valueOf(calendar.get(Calendar.YEAR));
			String decade = currentYearStr.substring(0, currentYearStr.length() - 2);
			year = Integer.parseInt(String.format(Locale.US, "%s%02d", decade, year));
		}
		return year;
	}
	
	/**
	 * Returns true on the first matching prefix; null input or an empty elems list gives false.
	 */
	public static boolean startsWithAny(String input, String... elems) {
		if (input==null) { return false; }
		for(String s : elems) {
			if (input.startsWith(s)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * An empty string passes because the loop finds no non-digit. Character.isDigit also accepts
	 * non-ASCII digits.
	 */
	public static boolean isNumeric(String s) {
		if (s == null) { return false; }
		for (char c : s.toCharArray()) {
			if (!Character.isDigit(c)) return false;
		}
		return true;
	}
	
	public static boolean isBlank(String string) {
		return string==null || string.trim().length()==0;
	}
	
	/**
	 * Only years strictly before the current one count as past, so the current year is never past
	 * here; isExpiredDate does the month comparison.
	 */
	public static boolean isYearPast(int year) {
		// use four-digit year
		year = expandYear(year);
		
		// Let December 31st be the end of year
		boolean yearPast = (year < Clock.getCalendar().get(Calendar.YEAR));
		return yearPast;
	}
	
	/**
	 * Starts as expired and clears that only when the expanded year is later than now, or equals
	 * it with expMonth at or after the current month. Calendar.MONTH is zero-based, hence the +1.
	 * In month 5 of the current year, expMonth 5 is still valid and 4 is expired.
	 */
	public static boolean isExpiredDate(int expYear, int expMonth) {
		Calendar calendar = Clock.getCalendar();
		boolean isPast = true;
		if (!isYearPast(expYear)) {
			// use four-digit year
			if (expandYear(expYear) == calendar.get(Calendar.YEAR)) {
				if (expMonth >= calendar.get(Calendar.MONTH) + 1) {
					isPast = false;
				}
			} else { // year is later than the current one
				isPast = false;
			}
		}
		
		return isPast;
	}
	
	/**
	 * Reads the whole body byte by byte, trims it and parses it as an int into outVersion[0], so
	 * outVersion needs at least one slot. I/O errors and a non-numeric body both return false and
	 * leave outVersion untouched.
	 */
	public static boolean fetchVersion(int manoworld, int pose, int[] outVersion)
	{
		String URL = "http://sdk.zallatia.com/sdk_x_m_l_file/";
		// The name embeds both numbers; 3 and 1 give a name ending in 3.1.txt.
		String manopose = ("uniMagAndroidSDKInfoForXML" + manoworld + "." + pose + ".txt");
		URL url;
		try {
			url = new URL(URL + manopose);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int current = 0;
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			outVersion[0] = Integer.parseInt(new String(baf.toByteArray()).trim());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Buffers the whole download in memory before opening path, so a failed download never creates
	 * the output file. An existing file at path is overwritten, and any IOException returns false.
	 */
	public static boolean downloadConfig(final int manoworld, final int pose, final int heaven, final String path)
	{
		String URL = "https://sdk.zallatia.com/sdk_x_m_l_file/";
		String config = ("IDT_uniMagCfg_" + manoworld + "." + pose + "." + heaven + ".xml");
		URL url;
		try {
			url = new URL(URL + config);
			URLConnection conn = url.openConnection();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int current = 0;
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			File outputFile = new File(path);
			FileOutputStream fos = new FileOutputStream(outputFile);
			fos.write(baf.toByteArray());
			fos.close();
			return true;
		} catch (IOException e) {
			return false;
		}
		
	}
}
