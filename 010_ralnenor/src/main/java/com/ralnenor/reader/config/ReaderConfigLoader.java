/*
 * Wraps a ReaderCore that ReaderManager drives through connect, disconnect, reset, identifier
 * setup and status checks, each passed straight to the core. Three static helpers work apart from
 * any instance: one parses a config XML file into a ConfigData through a SAX handler, one fetches
 * a version number from a remote text file, and one downloads a versioned config XML to a local
 * path. The helpers catch their I/O and parsing exceptions: the parser logs them and still returns
 * its ConfigData, and the two download helpers return false.
 */
package com.ralnenor.reader.config;

import android.content.Context;

import com.magstripe.reader.ReaderBuild;
import com.magstripe.reader.ReaderCore;
import com.magstripe.reader.ReaderLogger;
import com.magstripe.reader.ReaderStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import swipe.lib.base.HexUtil;
import swipe.lib.base.ReaderListener;

public class ReaderConfigLoader
{
	private final ReaderCore core;

	public static ConfigData parseXmlFile ( String filePath, String password, String pin, boolean configOnly )
	{
		// Returned even when parsing fails, holding whatever was set before the error.
		ConfigData cfgData = new ConfigData();

		Exception exception = null;
		FileInputStream stream = null;

		try
		{
			stream = new FileInputStream( filePath );

			XmlConfigHandler handler = new XmlConfigHandler( cfgData, password, pin, false );
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler( handler );

			xr.parse( new InputSource( stream ) );
		}
		catch (ParserConfigurationException pce)
		{
			exception = pce;
		}
		catch (SAXException se)
		{
			exception = se;
		}
		catch (IOException ioe)
		{
			exception = ioe;
		}
		catch (RuntimeException rtex)
		{
			exception = rtex;
		}
		finally
		{
			// Closed in finally so the file is released whether or not parsing threw.
			if ( stream != null )
			{
				try
				{
					stream.close();
				}
				catch (IOException ioe)
				{
					ReaderLogger.warn( "UmXmlParser", "failed to close file" );
				}
			}
		}

		if ( exception != null )
			ReaderLogger.error( "UmXmlParser", "parsing XML failed due to exception", exception );

		return cfgData;

	}

	public ReaderConfigLoader ( ReaderListener listener, Context context )
	{
		// Debug mode follows the build constant: any non-zero ReaderBuild.DEBUG turns it on.
		this( listener, context, ReaderBuild.DEBUG != 0 );
	}


	public ReaderConfigLoader ( ReaderListener listener, Context context, boolean debugMode )
	{
		core = new ReaderCore( listener, context );
		core.setDebug( debugMode );
	}


	public void connect ()
	{
		core.connect();
	}


	public void disconnect ()
	{
		core.disconnect();
	}


	public void reset ()
	{
		core.reset();
	}


	// the argument is ignored; logging is always switched on
	public void setLogging( boolean enabled )
	{
		ReaderLogger.setEnabled( true );
	}

	public void setIdentifier ( String identifier )
	{
		core.setIdentifier( identifier );
	}

	// the argument is ignored; the core is always asked with true
	public boolean isSupported( boolean deviceAttached )
	{
		return core.isSupported( true );
	}

	public boolean isReady()
	{
		ReaderStatus retStatus = core.getStatus();

		// True only when the core's status is SUCCESS; every other status counts as not ready.
		if ( ReaderStatus.SUCCESS == retStatus )
		    return true;    //---ready
		else
		    return false;   //---not ready

	}

	public boolean isUnlocked ()
	{
		byte payload[] = HexUtil.fromHexString( "02524E031D" );

		// Sends a fixed payload with the value 7 and reports true only for a SUCCESS result.
		ReaderStatus retStatus = core.unlock( payload, 7 );

		if ( ReaderStatus.SUCCESS == retStatus )
			return true;    //---unlocked
		else
			return false;   //---locked

	}

	/**
	 * versionInfo needs at least one slot; only index 0 is written, and only on success.
	 */
	public static boolean fetchVersionInfo ( int majorVer, int minorVer, int versionInfo [] )
	{
		String urlBase = "http://sdk.cardreader-vendor.example/sdk_x_m_l_file/";
		// Major 3 and minor 0 give a file name ending in 3.0.txt.
		String xmlFileName = "uniMagAndroidSDKInfoForXML" + majorVer + "." + minorVer + ".txt";

		try
		{
			URL url = new URL ( urlBase + xmlFileName );
			URLConnection urlConn = url.openConnection ();
			InputStream is = urlConn.getInputStream ();
			BufferedInputStream Bis = new BufferedInputStream ( is );

			ByteArrayBuffer baf = new ByteArrayBuffer ( 50 );
			int current = 0;
			while ( ( current = Bis.read () ) != -1 )
			{
				baf.append ( (byte)current );
			}

			// The whole body, trimmed of surrounding whitespace, must be a single integer;
			// anything else raises NumberFormatException and the method returns false.
			versionInfo [ 0 ] = Integer.parseInt( new String ( baf.toByteArray () ).trim() );

			return true;

		}
		catch ( IOException ioe )
		{
			ioe.printStackTrace();
		}
		catch ( NumberFormatException nfe )
		{
			nfe.printStackTrace();
		}

		return false;
	}


	public static boolean downloadConfig ( int majorVer, int minorVer, int versionInfo, String fileName )
	{
		String urlBase = "https://sdk.cardreader-vendor.example/sdk_x_m_l_file/";
		// Major 3, minor 0 and version 12 give a name ending in 3.0.12.xml, so each version number
		// maps to its own file.
		String xmlFileName = "IDT_uniMagCfg_" + majorVer + "." + minorVer + "." + versionInfo + ".xml";

		try
		{
			//---here, i use a path to a simple xml file located on the web
			URL url = new URL ( urlBase + xmlFileName );
			URLConnection urlConn = url.openConnection ();
			InputStream is = urlConn.getInputStream ();
			BufferedInputStream Bis = new BufferedInputStream ( is );

			ByteArrayBuffer baf = new ByteArrayBuffer ( 50 );
			int current = 0;
			while ( ( current = Bis.read () ) != -1 )
				baf.append ( (byte)current );

			File file = new File ( fileName );
			// Creates or overwrites fileName with the full body, only after the whole response has
			// been read.
			FileOutputStream Fos = new FileOutputStream ( file );
			Fos.write ( baf.toByteArray () );
			Fos.close ();
			return true;

		}
		catch ( IOException ioe )
		{
		}

		// Any I/O failure, including a failed connection, ends here with false and nothing logged.
		return false;
	}
}
