/*
 * Receives the callbacks of a card reader library object and turns them into calls on the owning
 * Reader. connectDevice opens the profile store, creates and configures the library reader, then
 * either applies a stored profile or loads an XML config copied from the class path into app
 * storage. Failure, calibration and user-grant callbacks share one rule: start auto-config if a
 * handler exists, it is enabled, not running and not yet tried, and otherwise report the device as
 * unsupported. Swipe data is parsed into a Card, and the connect callback records in shared
 * preferences which path succeeded.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnenor.util.CardType;
import com.ralnenor.util.ConfigStore;
import com.ralnenor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * This class handles the callbacks from the IDTech library of the Shuttle.
 */
public final class ShuttleReaderCallback implements IDTech.MSR.uniMag.i {

    private Context context;

    private Reader reader;

    /**
     * Created by connectDevice; loadProfile, loadConfig and startAutoConfig use it and assume that
     * call came first.
     */
    IDTech.MSR.uniMag.b uniMagReader = null;

    /**
     * Shared by all instances: the text from the last command 0x07 result that had the expected
     * framing.
     */
    public static String lastResponse = "";

    private boolean autoConfigEnabled = false;
    /**
     * Set by the connect callback and cleared by the disconnect callback; guards the reader calls
     * in retryConnect, setDeviceLevel and cancelSwipe.
     */
    private boolean connected = false;

    /**
     * autoConfigRunning is set by progress callbacks and cleared on connect, disconnect, finish or
     * swipe-timeout failure. autoConfigAttempted is never cleared in an instance, so after one
     * finished or failed run startAutoConfig refuses to start again.
     */
    private boolean autoConfigRunning = false;
    private boolean autoConfigAttempted = false;

    /**
     * Set by ProfileLoadTask once a profile is applied; decides whether the connect callback
     * stores compatibility 2 or 1.
     */
    boolean useShuttleCompat = false;

    public ShuttleReaderCallback(Context context, Reader reader, boolean autoConfig) {
        this.context = context;
        this.reader = reader;
        autoConfigAttempted = false;
        autoConfigEnabled = autoConfig;
    }

    /**
     * When not connected, the reader is told of a disconnect instead of retrying.
     */
    public void retryConnect(){
        if (connected)
            uniMagReader.e();
        else
            reader.readerDisconnected();
    }

    public void setDeviceLevel(int byteVolume)
    {
        if (connected)
            uniMagReader.a(byteVolume);
    }

    /**
     * Loads the stored profile (sound settings) in the background.
     */
    public void loadProfile() {
        Logger.log("Loading profile from database");
        // The store is read only when no profile is held yet, so a profile from auto-config is
        // kept. The task gets the current library reader and does nothing if it is null.
        if (profile == null && profileDatabase != null) {
            profile = profileDatabase.getProfile();
        }
        Logger.log("Auto config profile is loading. Profile: " + profile);

        new ProfileLoadTask(this).execute(new IDTech.MSR.uniMag.b[]{uniMagReader});
    }

    // Connects the application with the Shuttle reader
    public void connectDevice() {
        // The store must be open before the checks below and before later profile callbacks, which
        // use it.
        setupProfileDatabase();
        uniMagReader = new IDTech.MSR.uniMag.b(this, this.context);

        uniMagReader.a(true);

        uniMagReader.a(20);

        uniMagReader.a();

        ConfigProfile configProfile = new ConfigProfile(context);

        // Unsupported when the config says so; otherwise a stored profile is used only on a
        // compatible device that has one, and every other case loads the XML config.
        if (configProfile.isShuttleEnabled()) {
            if (configProfile.isShuttleCompatible()) {
                if (profileDatabase != null && profileDatabase.hasProfile()) {
                    loadProfile();
                } else {
                    loadConfig();
                }
            } else {
                loadConfig();
            }
        } else{
            reader.deviceNotSupported();
        }

    }

    /**
     * Stops and releases the library reader, then closes the store; nothing is done if
     * connectDevice never ran.
     */
    public void disconnectDevice() {

        if (uniMagReader != null) {
            uniMagReader.c();
            uniMagReader.b();
            if (profileDatabase != null) {
                profileDatabase.close();
            }
        }
    }

    private void loadConfig() {
        // filename stays null when the copied config is missing, and null is passed to the
        // library. Each getConfigFilePath call copies the resource again.
        String filename = null;
        if (fileExists(getConfigFilePath()))
            filename = getConfigFilePath();
        Logger.log("Config exists: " + fileExists(getConfigFilePath()));

        // Above API level 11 the config loads on a background task; older systems load it on the
        // calling thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            new ConfigLoadTask(this, filename).execute(new IDTech.MSR.uniMag.b[]{uniMagReader});
        } else {
            Logger.log("Loading config in foreground");
            uniMagReader.a(filename);
            uniMagReader.b(true);
        }
    }

    /**
     * Parse errors are logged and reported as a failed swipe, as is swipe text with fewer than
     * three ^-separated fields.
     */
    @Override
    public void a(byte flagOfCardData, byte[] cardData) {

            Card card = null;

            try {
                card = parseCardData(flagOfCardData, cardData);
            } catch (Exception e) {
                Logger.log("onReceiveMsgCardData crash, cardData: " + cardData.toString() + ", flagOfCardData: " + flagOfCardData);
                e.printStackTrace();
            }

            if (card == null) {
                reader.swipeFailed();
            } else {
                reader.swipeCompleted(card);
            }
    }

    @Override
    public void f() {
        Logger.log("onReceiveMsgToCalibrateReader called!");
        if (reader.hasAutoConfigHandler() && !autoConfigRunning && !autoConfigAttempted && autoConfigEnabled) {
            startAutoConfig();
        } else {
            reader.deviceNotSupported();
        }
    }

    /**
     * Clears the auto-config run flag, reports the connection, and stores 2 in preferences when a
     * profile was applied through ProfileLoadTask, 1 otherwise.
     */
    @Override
    public void b() {
        Logger.log("onReceiveMsgConnected");

        connected = true;
        autoConfigRunning = false;
        reader.readerConnected(ReaderType.SHUTTLE_READER);

        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        if (useShuttleCompat) {
            prefsEditor.putInt("shuttle_compatibility", 2);
        } else {
            prefsEditor.putInt("shuttle_compatibility", 1);
        }
        prefsEditor.apply();
    }


    @Override
    public void c() {
        Logger.log("onReceiveMsgDisconnected");

        connected = false;
        autoConfigRunning = false;
        reader.readerDisconnected();
    }

    /**
     * Chooses by message text in order: a timeout error retries the connection; a swipe-card
     * message ends a running auto-config as failed or else reports a swipe timeout; an auto-config
     * message marks auto-config tried and failed; anything else falls to the shared
     * auto-config-or-unsupported rule.
     */
    @Override
    public void a(String message) {
        Logger.log("onReceiveMsgTimeout : " + message);

            if (message.contains("Timeout error")) {
                reader.retryConnection();
            } else if (message.contains("swipe card")) {
                if (autoConfigRunning && reader.hasAutoConfigHandler()) {
                    Logger.log("Reader calls autoConfigFailed();");
                    autoConfigRunning = false;
                    autoConfigAttempted = true;
                    reader.autoConfigFailed();
                } else {
                    reader.swipeTimedOut();
                }
            } else if (message.contains("Auto Config")) {
                autoConfigAttempted = true;
                reader.autoConfigFailed();
            } else if (reader.hasAutoConfigHandler() && !autoConfigRunning && !autoConfigAttempted && autoConfigEnabled) {
                startAutoConfig();
            } else {
                reader.deviceNotSupported();
            }
    }

    @Override
    public void a() {
        Logger.log("onReceiveMsgToConnect");

    }

    @Override
    public void d() {
        Logger.log("onReceiveMsgToSwipeCard");


        reader.waitingForSwipe();
    }


    /**
     * Grants types 0, 2 and 4 and refuses 1 and 3; any other type returns false. Refused types
     * also start auto-config when allowed, or report the device unsupported.
     */
    @Override
    public boolean b(int interfaceType, String message) {
        Logger.log("getUserGrant(): type: " + interfaceType + " message: " + message);
        boolean result = false;

        switch (interfaceType) {
            case 0:
                result = true;
                break;
            case 1:
                result = false;
                if (reader.hasAutoConfigHandler() && !autoConfigRunning && !autoConfigAttempted && autoConfigEnabled) {
                    startAutoConfig();
                } else {
                    reader.deviceNotSupported();
                    return false;
                }
                break;
            case 2:
                result = true;
                break;
            case 3:
                result = false;
                if (reader.hasAutoConfigHandler() && !autoConfigRunning && !autoConfigAttempted && autoConfigEnabled) {
                    startAutoConfig();
                } else {
                    reader.deviceNotSupported();
                    return false;
                }
                break;
            case 4:
                result = true;
                break;
        }

        return result;
    }

    @Override
    public void a(int errorCode, String infoString) {
        Logger.log("onReceiveMsgFailureInfo: " + infoString);

        // A stored profile is tried first, unless a profile is already loaded.
        if (profile == null && profileDatabase != null && profileDatabase.hasProfile()) {
            loadProfile();
        } else if (reader.hasAutoConfigHandler() && !autoConfigRunning && !autoConfigAttempted && autoConfigEnabled) {
            startAutoConfig();
        } else {
            reader.deviceNotSupported();
        }
    }

    /**
     * Keeps the bytes between the two leading framing bytes and the last two bytes. For 10 bytes
     * starting 6, 2 with 3 at index 8, subData holds indexes 2 to 7.
     */
    @Override
    public void a(int commandID, byte[] data) {
        Logger.log("onReceiveMsgCommandResult called. commandId: " + commandID);

        if (commandID == 0x07) {
            if ((6 == data[0]) && (2 == data[1]) && (3 == data[data.length - 2])){
                byte[] subData = new byte[data.length - 4];
                System.arraycopy(data, 2, subData, 0, subData.length);
                lastResponse = new String(subData);
            }
        }
    }

    private Card parseCardData(byte flagOfCardData, byte[] cardData) {
        String Swipe = null;
        // Both values of bit 0x04 decode the bytes the same way, with the platform charset.
        short data = (short)((byte) flagOfCardData & 0x04);

        if (data == 0x00)
            Swipe = new String(cardData);

        if (data == 0x04)
            Swipe = new String(cardData);

        // The raw bytes are copied and stored on the card unchanged.
        byte[] encTrkBytes = new byte[cardData.length];
        System.arraycopy(cardData, 0, encTrkBytes, 0, cardData.length);

        // Fields are split on ^: the first holds the number, the second the name, the third starts
        // with the expiry.
        String[] splitted = Swipe.split("\\^");
        if (splitted.length < 3)
            return null;

        // The bin is characters 12 to 15 of the first field, so a first field shorter than 16
        // characters throws, which the caller reports as a failed swipe.
        String bin = splitted[0].substring(12, 16);
        String last4 = splitted[0].substring(splitted[0].length() - 4, splitted[0].length());
        String hiddenNumber = "**** **** ****" + last4;

        // Parts are joined in reverse, each followed by a space: "LAST/FIRST" becomes "FIRST LAST
        // ". The builder's initial capacity is the part count.
        String[] names = splitted[1].split("/");
        StringBuilder sbName = new StringBuilder(names.length);
        for (int i = names.length - 1; i > -1; --i) {
            sbName.append(names[i]);
            sbName.append(" ");
        }

        // The third field starts with the expiry as YYMM. For example, "2709" gives year 27 and
        // month 9.
        String expDate = splitted[2].substring(0, 4);

        Integer expYear = Integer.valueOf(expDate.substring(0, 2));
        Integer expMonth = Integer.valueOf(expDate.substring(2, 4));

        Card card = new Card(hiddenNumber, expMonth, expYear, "",
                sbName.toString(), last4,
                CardType.fromNumber(bin), false);
        card.setRawSwipeData(encTrkBytes);

        return card;
    }

    /**
     * Copies the class-path resource into the app's files directory, replacing any earlier copy,
     * and returns a path built from that directory's parent and name. Any failure, including a
     * missing resource, is logged and yields null.
     */
    private String getConfigFilePath() {
        String xmlFilename = "valvonix.xml";

        String configPath = null;
        try {
            //Retrieves the XML from resources
            String rawXml = "com/ralnenor/valvonix.xml";
            InputStream inputStream = ShuttleReaderCallback.class.getClassLoader().getResourceAsStream(rawXml);

            // The stream is read until its end, whatever each read() returns.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                bytes.write(chunk, 0, count);
            }
            byte[] buffer = bytes.toByteArray();
            inputStream.close();

            //Saves the file to the app's working directory
            context.deleteFile(xmlFilename);
            FileOutputStream stream = context.openFileOutput(xmlFilename, Context.MODE_PRIVATE);
            stream.write(buffer);
            stream.close();

            File dir = context.getFilesDir();

            String lastDirName = dir.getName();
            String p = dir.getParent() + File.separator + lastDirName;

            configPath = p + File.separator + xmlFilename;

        } catch (Exception e) {
            Logger.log("GetXML Error :" + e.getLocalizedMessage());
        }

        return configPath;
    }

    private boolean fileExists(String filename) {
        if (filename == null) return false;
        File file = new File(filename);
        if (file.exists()) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void e() {
    }

    IDTech.MSR.XMLManager.c profile = null;

    /**
     * Checks the handler and the attempted flag again, but not autoConfigRunning or
     * autoConfigEnabled, which callers check. A config file that does not exist is passed as null.
     */
    private void startAutoConfig() {
        if (reader.hasAutoConfigHandler() && !autoConfigAttempted) {
            Logger.log("Starting AutoConfigProcess");
            String filename = resolveConfigPath();

            if (!fileExists(filename)) {
                filename = null;
            }
            Logger.log("AutoConfigProcess filename: " + filename);
            uniMagReader.a(filename, true);
        } else {
            Logger.log("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
        }
    }


    /**
     * Progress marks auto-config as running, which blocks further starts until a finish, failure,
     * connect or disconnect.
     */
    @Override
    public void a(int progress) {
        Logger.log("onReceiveMsgAutoConfigProgress 1: " + progress);

        autoConfigRunning = true;
        reader.autoConfigProgress(progress);
    }

    /**
     * Saves the found profile, marks auto-config as attempted, then applies it through
     * loadProfile. profileDatabase must already be set up by connectDevice.
     */
    @Override
    public void a(IDTech.MSR.XMLManager.c aConfigProfile) {
        Logger.log("A profile has been found, trying to connect...");
        autoConfigRunning = false;
        this.profile = aConfigProfile;

        this.profileDatabase.setProfile(aConfigProfile);
        this.profileDatabase.saveProfile();

        autoConfigAttempted = true;

        loadProfile();
        reader.autoConfigFinished();
    }

    /**
     * Opened by connectDevice and closed by disconnectDevice.
     */
    private ConfigStore profileDatabase = null;

    private void setupProfileDatabase() {
        Logger.log("Setting up ProfileDatabase...");
        profileDatabase = new ConfigStore(context);
        profileDatabase.open();
    }

    private String resolveConfigPath() {
        return getConfigFilePath();
    }


    /**
     * Acts only while connected.
     */
    public void cancelSwipe() {
        if (connected)
            uniMagReader.f();

    }

}
