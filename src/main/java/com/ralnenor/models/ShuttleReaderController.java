/*
 * Drives a UniMagManager card reader on behalf of a Reader: it sets up the device, loads either a
 * stored profile or a bundled XML config, and turns the SDK's uniMagReaderMsg callbacks into
 * Reader messages. connectDevice must run first, since it opens the profile database and creates
 * msrDevice, which the other methods use. When the device cannot connect or asks for calibration,
 * a shared guard decides between starting auto-config and resetting the reader. A profile found by
 * auto-config is saved and applied through ProfileLoadTask, and on connection the compatibility
 * mode used is written to shared preferences. Swiped track data is parsed into a masked Card, and
 * any parse failure is reported as a swipe message.
 */
package com.ralnenor.models;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnenor.R;
import com.ralnenor.util.CardType;
import com.ralnenor.util.Logger;
import com.ralnenor.util.ProfileDatabase;
import com.zallatia.unimagsdk.UniMagManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ShuttleReaderController implements uniMagReaderMsg {
    private Context context;
    /**
     * Created in connectDevice and then handed to the load tasks; it is null until connectDevice
     * runs.
     */
    UniMagManager msrDevice = null;
    private Reader reader;
    private boolean autoConfigEnabled = false;
    /**
     * Set only by the SDK's connected and disconnected callbacks; prepareSwipe, setAudioLevel and
     * restartReader touch the device only while it is true.
     */
    private boolean connected = false;
    /**
     * True from the first auto-config progress callback until the device connects or disconnects,
     * a profile is found, or a swipe-card timeout ends the run.
     */
    private boolean autoConfigInProgress = false;
    /**
     * Once a failure or a found profile sets this, nothing in this class clears it, so
     * startAutoConfig never starts a second run for this controller.
     */
    private boolean autoConfigAttempted = false;
    /**
     * Set by ProfileLoadTask only when applying the profile did not throw; read on connection to
     * choose the saved compatibility value.
     */
    boolean legacyShuttle = false;

    /**
     * Auto-config stays off unless autoConfig is true, and it starts as not yet attempted.
     */
    public ShuttleReaderController(Context context, Reader r, boolean autoConfig) {
        this.context = context;
        reader = r;
        autoConfigAttempted = false;
        autoConfigEnabled = autoConfig;
    }

    public void prepareSwipe() {
        // Before a connection the reader is reset instead of arming a swipe.
        if (!connected)
            reader.resetReader();
        else
            msrDevice.task_start_swipe();
    }

    public void setAudioLevel(int level) {
        // The level is applied as the device's swipe timeout, and only while connected; otherwise
        // it is dropped.
        if (connected) msrDevice.setCfg_swipeTimeout(level);
    }

    public void loadProfile() {
        Logger.log("Loading profile from database");
        // A profile that is already set, such as one just found by auto-config, takes priority
        // over the stored one; the database is read only when it exists.
        if (profile == null && profileDatabase != null) {
            profile = profileDatabase.getProfile();
        }
        Logger.log("Auto config profile is loading. Profile: " + profile);
        // The profile is applied and the connect started on a background task, which does nothing
        // if msrDevice is null.
        new ProfileLoadTask(this).execute(msrDevice);
    }

    public void connectDevice() {
        // The database is opened first because the hasProfile check below and loadProfile both
        // read it.
        setupProfileDatabase();
        msrDevice = new UniMagManager(this, context);
        msrDevice.log_setEnableVerbose(true);
        // A fixed swipe timeout of 20 is set before any config or profile is loaded.
        msrDevice.setCfg_swipeTimeout(20);
        msrDevice.listener_register();
        ConfigProfile profile = new ConfigProfile(context);
        // Shuttle disabled leads to a reset. Enabled but not compatible uses the bundled config.
        // Compatible with a stored profile uses that profile, and compatible without one uses the
        // bundled config.
        if (profile.isShuttleEnabled()) {
            if (profile.isShuttleCompatible()) {
                if (profileDatabase != null && profileDatabase.hasProfile()) {
                    loadProfile();
                } else {
                    loadConfig();
                }
            } else {
                loadConfig();
            }
        } else
            reader.sendResetMessage();
    }

    public void disconnectDevice() {
        // Does nothing before connectDevice has created the device.
        if (msrDevice != null) {
            msrDevice.listener_unregister();
            msrDevice.release();
            if (profileDatabase != null)
                profileDatabase.close();
        }
    }

    private void loadConfig() {
        String filename = null;
        // Each getXmlFromRaw call rewrites the copied file; filename stays null when the copy
        // failed or the file is absent.
        if (fileExists(getXmlFromRaw())) {
            filename = getXmlFromRaw();
        }
        Logger.log("Config exists: " + fileExists(getXmlFromRaw()));
        // Above SDK level 11 the load runs on ConfigLoadTask, which starts the connect afterwards;
        // at other levels it loads on the calling thread.
        if (Build.VERSION.SDK_INT > 11) {
            new ConfigLoadTask(this, filename).execute(msrDevice);
        } else {
            Logger.log("Loading config in foreground");
            msrDevice.config_setPath(filename);
            msrDevice.config_load(true);
        }
    }

    @Override
    public void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData) {
        Card card = null;
        try {
            // Any parse failure, such as short track fields or non-numeric expiry digits, leaves
            // card null.
            card = parseCardData(flagOfCardData, cardData);
        } catch (Exception e) {
            Logger.log("onReceiveMsgCardData crash, cardData: " + cardData.toString() + ", flagOfCardData: " + flagOfCardData);
            e.printStackTrace();
        }
        // A null card is reported as a swipe message rather than a card message.
        if (card == null)
            reader.sendSwipeMessage();
        else
            reader.sendCardMessage(card);
    }

    @Override
    public void onReceiveMsgToCalibrateReader() {
        Logger.log("onReceiveMsgToCalibrateReader called!");
        // This shared guard is also used by the timeout, user-grant and failure callbacks. All
        // four conditions must hold to start auto-config; otherwise the reader is reset.
        if (reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigAttempted && autoConfigEnabled) {
            startAutoConfig();
        } else {
            reader.sendResetMessage();
        }
    }

    @Override
    public void onReceiveMsgConnected() {
        Logger.log("onReceiveMsgConnected");
        connected = true;
        autoConfigInProgress = false;
        // Marks the reader as a shuttle reader before the compatibility mode is saved.
        reader.selectReaderType(ReaderType.SHUTTLE_READER);

        // Remember which compatibility mode the shuttle connected with
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Saves 2 once ProfileLoadTask has applied a profile without an exception, and 1
        // otherwise.
        if (legacyShuttle) {
            editor.putInt("shuttle_compatibility", 2);
        } else {
            editor.putInt("shuttle_compatibility", 1);
        }

        // apply writes the preference asynchronously, so this returns without waiting for the
        // disk.
        editor.apply();
    }

    @Override
    public void onReceiveMsgDisconnected() {
        Logger.log("onReceiveMsgDisconnected");
        connected = false;
        autoConfigInProgress = false;
        reader.resetReader();
    }

    @Override
    public void onReceiveMsgTimeout(String message) {
        Logger.log("onReceiveMsgTimeout : " + message);
        // The texts are tested in this order, so a message containing both "Timeout error" and
        // "swipe card" restarts the reader.
        if (message.contains("Timeout error")) {
            reader.restartReader();
        } else if (message.contains("swipe card")) {
            // A swipe-card timeout during auto-config ends the run as failed; outside auto-config
            // it re-arms the swipe.
            if (autoConfigInProgress && reader.hasAutoConfigHandler()) {
                Logger.log("Reader calls autoConfigFailed();");
                autoConfigInProgress = false;
                autoConfigAttempted = true;
                reader.notifyAutoConfigFailed();
            } else {
                reader.sendBeginSwipeMessage();
            }
        } else if (message.contains("Auto Config")) {
            // Unlike the swipe-card branch, this leaves autoConfigInProgress unchanged.
            autoConfigAttempted = true;
            reader.notifyAutoConfigFailed();
        } else {
            // Any other timeout text falls back to the shared auto-config guard.
            if (reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigAttempted && autoConfigEnabled) {
                startAutoConfig();
            } else {
                reader.sendResetMessage();
            }
        }
    }

    @Override
    public void onReceiveMsgToConnect() {
        Logger.log("onReceiveMsgToConnect");
    }

    @Override
    public void onReceiveMsgToSwipeCard() {
        Logger.log("onReceiveMsgToSwipeCard");
        // A prompt to swipe is forwarded to the reader as a poll message.
        reader.sendPollMessage();
    }

    @Override
    public boolean getUserGrant(int type, String message) {
        Logger.log("getUserGrant(): type: " + type + " message: " + message);
        boolean granted = false;
        // Types 0, 2 and 4 are granted; 1 and 3 are refused and run the shared guard; any other
        // type is refused with no further action.
        switch (type) {
            case 0:
                granted = true;
                break;
            case 1:
                granted = false;
                if (reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigAttempted && autoConfigEnabled) {
                    startAutoConfig();
                } else {
                    reader.sendResetMessage();
                }
                break;
            case 2:
                granted = true;
                break;
            case 3:
                granted = false;
                if (reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigAttempted && autoConfigEnabled) {
                    startAutoConfig();
                } else {
                    reader.sendResetMessage();
                }
                break;
            case 4:
                granted = true;
                break;
        }
        return granted;
    }

    @Override
    public void onReceiveMsgFailureInfo(int cmdId, String msg) {
        Logger.log("onReceiveMsgFailureInfo: " + msg);
        // A stored profile is reloaded before auto-config is considered.
        if (profileDatabase != null && profileDatabase.hasProfile()) {
            loadProfile();
        } else {
            if (reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigAttempted && autoConfigEnabled) {
                startAutoConfig();
            } else {
                reader.sendResetMessage();
            }
        }
    }


    /**
     * Static, so every controller shares the last parsed command response; it keeps its previous
     * value when a result does not match the expected frame.
     */
    public static String commandResponse = "";

    @Override
    public void onReceiveMsgCommandResult(int cmdId, byte[] cmdData) {
        Logger.log("onReceiveMsgCommandResult called. commandId: " + cmdId);

        // Only command 0x0007 is parsed; other results are only logged.
        if (cmdId == 0x0007) {
            // The frame must start with 0x06, 0x02 and have 0x03 second to last; the payload lies
            // between, so a 10-byte result yields bytes 2 to 7, six bytes in all. With exactly
            // four bytes the payload is empty.
            if (0x06 == cmdData[0] && 0x02 == cmdData[1] && 0x03 == cmdData[cmdData.length - 2]) {
                byte[] newData = new byte[cmdData.length - 4];
                System.arraycopy(cmdData, 2, newData, 0, cmdData.length - 4);
                // The payload is decoded with the platform default charset.
                String resultStr = new String(newData);
                commandResponse = resultStr;
            }
        }
    }

    private Card parseCardData(byte flagOfCardData, byte[] cardData) {
        String trackString = null;
        // Masking with 0x04 leaves only 0x00 or 0x04, and both cases decode the bytes the same
        // way, so trackString is always set.
        byte temp = (byte) (flagOfCardData & 0x04);
        if (temp == 0x00) {
            trackString = new String(cardData);
        }
        if (temp == 0x04) {
            trackString = new String(cardData);
        }

        // The copy gives the Card its own array, independent of the buffer passed in by the SDK.
        byte[] deepCopyCardData = new byte[cardData.length];
        System.arraycopy(cardData, 0, deepCopyCardData, 0, cardData.length);

        // Splitting on '^' must give at least three fields (number, name, expiry data); fewer
        // returns null, and the caller then sends a swipe message.
        String[] tracks = trackString.split("\\^");

        if (tracks.length < 3)
            return null;

        // Characters 12 to 15 of the first field feed CardType.fromNumber, and its last four
        // characters form the masked number; a first field shorter than 16 characters throws,
        // which the caller catches.
        String cardTypeCode = tracks[0].substring(12, 16);
        String last4 = tracks[0].substring(tracks[0].length() - 4, tracks[0].length());
        String number = "**** **** ****" + last4;

        String[] nameArray = tracks[1].split("/");

        StringBuilder nameSb = new StringBuilder(nameArray.length);
        // Name parts split on '/' are appended in reverse, each followed by a space, so
        // "LAST/FIRST" becomes "FIRST LAST " with a trailing space.
        for (int ix = nameArray.length - 1; ix > -1; ix--) {
            nameSb.append(nameArray[ix]);
            nameSb.append(" ");
        }

        // The first four characters of the third field are read as two digits of year then two of
        // month, so "1108" gives year 11 and month 8.
        String tempDate = tracks[2].substring(0, 4);
        Integer expiryMonth = Integer.valueOf(tempDate.substring(2, 4));
        Integer expiryYear = Integer.valueOf(tempDate.substring(0, 2));

        Card card = new Card(number, expiryMonth, expiryYear, "", nameSb.toString(), last4, CardType.fromNumber(cardTypeCode), false);
        card.setCardData(deepCopyCardData);
        return card;
    }

    /**
     * Copies the bundled raw XML into the app's private files directory as valvonix.xml, replacing
     * any earlier copy, and returns its absolute path; any exception is logged and yields null.
     */
    private String getXmlFromRaw() {
        Logger.log("ShuttleReader: getXMLFileFromRaw() called");
        String xmlFilePathAndName = null;
        String fileName = "valvonix.xml";

        try {
            InputStream openRawResource = context.getResources().openRawResource(R.raw.valvonix);
            // available() is taken as the full resource size, and the resource is read in a single
            // call.
            int i = openRawResource.available();
            byte[] arrayOfByte = new byte[i];
            openRawResource.read(arrayOfByte);
            openRawResource.close();
            context.deleteFile(fileName);
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(arrayOfByte);
            fos.close();
            File internalStorageDir = context.getFilesDir();
            // Joining the parent and name rebuilds the files directory path itself.
            String absPath = internalStorageDir.getParent() + File.separator + internalStorageDir.getName();
            xmlFilePathAndName = absPath + File.separator + fileName;
        } catch (Exception e) {
            Logger.log("GetXML Error :" + e.getLocalizedMessage());
        }
        return xmlFilePathAndName;
    }

    private boolean fileExists(String fname) {
        if (fname == null)
            return false;
        File file = new File(fname);
        if (!file.exists())
            return false;
        return true;
    }

    StructConfigParameters profile = null;
    private ProfileDatabase profileDatabase = null;

    private void startAutoConfig() {
        // Re-checks the handler and the attempted flag, because callers other than
        // onReceiveMsgToCalibrateReader may reach this method.
        if (reader.hasAutoConfigHandler() && !autoConfigAttempted) {
            Logger.log("Starting AutoConfigProcess");

            // Auto-config gets the freshly copied bundled XML, or null when that copy is missing.
            String fname = getConfigPath();

            if (!fileExists(fname)) {
                fname = null;
            }

            Logger.log("AutoConfigProcess filename: " + fname);
            msrDevice.task_start_autoConfig(fname);
        } else {
            Logger.log("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
        }
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int progressValue) {
        Logger.log("onReceiveMsgAutoConfigProgress 1: " + progressValue);
        // Progress marks the run as in progress, which stops the guard from starting another run,
        // and is forwarded through sendTimeoutMessage.
        autoConfigInProgress = true;
        reader.sendTimeoutMessage(progressValue);
    }

    @Override
    public void onReceiveMsgProfileFound(StructConfigParameters profile) {
        Logger.log("A profile has been found, trying to connect...");
        autoConfigInProgress = false;
        this.profile = profile;
        // Relies on connectDevice having opened profileDatabase; the profile is committed before
        // it is applied.
        profileDatabase.saveProfile(profile);
        profileDatabase.commit();
        autoConfigAttempted = true;
        // loadProfile uses this.profile, set just above, instead of reading back from the
        // database.
        loadProfile();
        reader.sendCloseMessage();
    }

    /**
     * Completion needs no action here; the outcome is handled in onReceiveMsgProfileFound and
     * onReceiveMsgTimeout.
     */
    @Override
    public void onReceiveMsgAutoConfigFinished() {
    }

    private void setupProfileDatabase() {
        Logger.log("Setting up ProfileDatabase...");
        profileDatabase = new ProfileDatabase(context);
        profileDatabase.open();
    }

    private String getConfigPath() {
        return getXmlFromRaw();
    }

    public void restartReader() {
        // Stops the current device task only while connected.
        if (connected) msrDevice.task_stop();
    }
}
