/*
 * Drives an audio-jack swipe reader through setup and card reads by acting as the callback object
 * for the a.a.b.b_2 handler it creates, and passes results on to the shared Reader. initialize()
 * must run first: it opens the WaveConfigStore, builds and configures the handler, and then does
 * one of three things: loads a stored profile through ProfileLoadTask, loads the bundled XML
 * config through ConfigLoadTask, or asks the Reader for its status. Later callbacks either start
 * auto config, which ends in a(a.a.a.c) storing the found profile and reloading it, or turn swiped
 * track data into a Card. The flags readerConnected, autoConfigProgressing and autoConfigRequested
 * are set by these callbacks and decide whether auto config may start.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.ralnenor.util.CardType;
import com.ralnenor.util.WaveConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Auto config controller for the shuttle swipe reader
 * Contains appropriate methods for auto config
 */

public final class AutoConfigController implements a.a.b.h {

    /**
     * Created in initialize(); startReading(), updateAutoConfigProgress() and the callbacks all
     * call into it, so initialize() must have run. ConfigLoadTask reads this field directly when
     * it finishes.
     */
    a.a.b.b_2 autoConfigHandler = null;
    /**
     * Handed to the handler by ProfileLoadTask. loadProfile() fills it from the store only while
     * it is null, and a(a.a.a.c) replaces it when auto config finds a new one.
     */
    a.a.a.c profile = null;

    // for auto config
    boolean shuttleCompatible = false;
    private WaveConfigStore profileDatabase = null;
    private Context context;
    private Reader reader;
    /**
     * Set once by the constructor; while false, the gate in the callbacks never starts auto
     * config.
     */
    private boolean autoConfigEnabled = false;
    private boolean readerConnected = false;
    private boolean autoConfigProgressing = false;
    /**
     * Set true when auto config is asked for, times out during a swipe, or finds a profile. Only
     * the constructor sets it false, so once it is true this controller never starts auto config
     * again.
     */
    private boolean autoConfigRequested = false;

    public AutoConfigController(Context context, Reader reader, boolean autoConfigEnabled) {
        this.context = context;
        this.reader = reader;
        this.autoConfigRequested = false;
        this.autoConfigEnabled = autoConfigEnabled;
    }

    /**
     * When no connect callback b() has arrived, or c() has reported a disconnect, the Reader's
     * connection is cancelled instead.
     */
    public final void startReading() {
        if (!readerConnected) {
            reader.cancelConnection();
            return;
        }
        autoConfigHandler.e();
    }

    /**
     * Progress is dropped while the reader is disconnected.
     */
    public final void updateAutoConfigProgress(int percentComplete) {
        if (readerConnected) {autoConfigHandler.a(percentComplete);}
    }


    /**
     * Reads the store only when no profile is held, so a profile just set by a(a.a.a.c) is kept.
     * The handler then gets the profile on a worker thread.
     */
    private void loadProfile() {
        a.a.b.a_2.b("Loading profile from database");
        if (profile == null && profileDatabase != null) {
            profile = profileDatabase.getProfile();
        }
        a.a.b.a_2.b("Auto config profile is loading. Profile: " + profile);
        new ProfileLoadTask(this).execute(autoConfigHandler);
    }


    /**
     * Order matters: the store must be open before hasProfile() or getProfile() is used, and the
     * handler must exist before either load path passes it to a task. If shuttle is enabled and
     * compatible and a profile is stored, that profile is loaded. If shuttle is enabled but no
     * profile is stored, or it is not compatible, the bundled config is loaded. If shuttle is not
     * enabled, both are skipped and the Reader is asked for its status.
     */
    public final void initialize() {
        a.a.b.a_2.b("Setting up ProfileDatabase...");
        profileDatabase = new WaveConfigStore(context);
        profileDatabase.open();

        autoConfigHandler = new a.a.b.b_2(this, context);

        autoConfigHandler.a(true);
        autoConfigHandler.a(20);
        autoConfigHandler.a();

        ConfigProfile configProfile = new ConfigProfile(context);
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
        } else {
            reader.requestReaderStatus();
        }
    }

    /**
     * The store is closed only when the handler exists, that is after initialize(); calling this
     * earlier does nothing.
     */
    public final void release() {

        if (autoConfigHandler != null) {
            autoConfigHandler.c();
            autoConfigHandler.b();
            if (profileDatabase != null) {
                profileDatabase.close();
            }
        }
    }


    /**
     * cfgPath stays null when the bundled XML could not be copied out, and null is then passed to
     * the handler. Each extractConfigFile() call rewrites the copy in app storage. Above API level
     * 11 the handler is fed on a worker thread; otherwise both handler calls run on the calling
     * thread.
     */
    private void loadConfig() {
        String cfgPath = null;
        if (fileExists(extractConfigFile())) {
            cfgPath = extractConfigFile();
        }

        a.a.b.a_2.b("Config exists: " + fileExists(extractConfigFile()));

        if (Build.VERSION.SDK_INT > 11) {
            new ConfigLoadTask(this, cfgPath).execute(autoConfigHandler);
        } else {
            a.a.b.a_2.b("Loading config in foreground");
            autoConfigHandler.a(cfgPath);
            autoConfigHandler.b(true);
        }
    }

    /**
     * Decodes the raw swipe bytes as text in the platform default charset; both values of the 0x04
     * bit of the format byte decode the same way. The untouched bytes are copied onto the Card as
     * its MSR data.
     */
    @Override
    public final void a(byte XmlFormatSpecifier, byte[] msrData) {
        String strMsrData = null;
        byte[] idTechMsrByteArray;

        if ((XmlFormatSpecifier & 0x04) == 0) {
            strMsrData = new String(msrData);
        }
        if ((XmlFormatSpecifier & 0x04) == 0x04) {
            strMsrData = new String(msrData);
        }

        a.a.b.a_2.b("!!strMsrData length: " + strMsrData.length());

        idTechMsrByteArray = new byte[msrData.length]; // put as original MSR
        System.arraycopy(msrData, 0, idTechMsrByteArray, 0, msrData.length);

        Card card = null;

        // Track data is split on '^'; fewer than three fields, a first field shorter than 16
        // characters or a third shorter than 4 gives no card and re-enables swipe.
        String arrStr[] = strMsrData.split("\\^");
        int arrLen = arrStr.length;

        if (arrLen < 3 || arrStr[0].length() < 16 || arrStr[2].length() < 4) {
            card = null;
        } else {

            // Characters 12 to 15 of the first field choose the card type; when the first field is
            // exactly 16 characters long, these are the same four characters as last4.
            String cardIssuer = arrStr[0].substring(12, 16);

            a.a.b.a_2.b(cardIssuer);

            String last4 = arrStr[0].substring(arrStr[0].length() - 4, arrStr[0].length());

            // No space comes before the last four digits: last4 4444 gives **** **** ****4444.
            String maskedCardNumber = "**** **** ****" + last4;

            // The name field is split on '/' and rebuilt in reverse order, each part followed by a
            // space: DOE/JOHN becomes JOHN DOE with a trailing space.
            String[] parts = arrStr[1].split("/");
            StringBuilder sb1 = new StringBuilder(parts.length);

            for(int e = parts.length-1;e>=0 ;e--) {
                sb1.append(parts[e]);
                sb1.append(" ");
            }

            // The first four characters of the third field are read as month, then year: 0927
            // gives expMonth 9 and expYear 27. Non-digit characters here throw
            // NumberFormatException out of this method.
            Integer expYear = Integer.valueOf(arrStr[2].substring(0, 4).substring(2, 4));
            Integer expMonth = Integer.valueOf(arrStr[2].substring(0, 4).substring(0, 2));

            card = new Card(maskedCardNumber, expYear, expMonth, "",
                    sb1.toString(), last4, CardType.fromPrefix(cardIssuer));

            card.setMsrData(idTechMsrByteArray);

        }

        // A rejected swipe turns swiping back on so the user can swipe again; a decoded card goes
        // to the Reader.
        if (card == null) {
            reader.enableSwipe(); // I/O swipe enable
        } else {
            reader.processCard(card);
        }
    }

    /**
     * Auto config starts only when the Reader has an auto-config handler, none is in progress,
     * none has been requested yet and the feature is enabled. In every other case the Reader is
     * asked for its status. The same test appears in the callbacks below.
     */
    @Override
    public final void e() {
        a.a.b.a_2.b("onReceiveMsgToCalibrateReader called!");
        if (!reader.hasAutoConfigHandler() || autoConfigProgressing || autoConfigRequested || !autoConfigEnabled) {
            reader.requestReaderStatus();
        } else {
            startAutoConfig();
        }
    }

    /**
     * Records the connection and stores shuttle_compatibility in the SDK's private preferences: 2
     * if ProfileLoadTask has set shuttleCompatible, otherwise 1. apply() writes to disk
     * asynchronously.
     */
    @Override
    public final void b() {
        a.a.b.a_2.b("onReceiveMsgConnected");
        readerConnected = true;
        autoConfigProgressing = false;
        reader.setReaderType(ReaderType.SHUTTLE_READER);
        SharedPreferences prefs = context.getSharedPreferences(
                "com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (shuttleCompatible) {
            prefsEditor.putInt("shuttle_compatibility", 2);
        } else {
            prefsEditor.putInt("shuttle_compatibility", 1);
        }

        prefsEditor.apply();
    }

    /**
     * Clears both state flags, so startReading() cancels and progress updates are dropped until
     * the next connect.
     */
    @Override
    public final void c() {
        a.a.b.a_2.b("onReceiveMsgDisconnected");
        readerConnected = false; // Headset Plugged Out
        autoConfigProgressing = false;
        reader.cancelConnection();
    }

    /**
     * The branches test substrings in order, so a message containing Timeout error never reaches
     * the later tests. A swipe-card timeout during auto config marks auto config as requested,
     * which stops it restarting, and resumes the connection. The same timeout outside auto config
     * disables swiping. Any message that matches none of the tests runs the auto-config gate.
     */
    @Override
    public final void a(String message) {
        a.a.b.a_2.b("onReceiveMsgTimeout : " + message);
        if (message.contains("Timeout error")) {
            reader.retryConnect();
        } else if (message.contains("swipe card")) {
            if (autoConfigProgressing && reader.hasAutoConfigHandler()) {
                a.a.b.a_2.b("Reader calls autoConfigFailed();");
                autoConfigProgressing = false;
                autoConfigRequested = true;
                reader.resumeConnect();
            } else {
                reader.disableSwipe(); // I/O swipe disable
            }
        } else if (message.contains("Auto Config")) {
            autoConfigRequested = true;
            reader.resumeConnect();
        } else {
            if (!reader.hasAutoConfigHandler() || autoConfigProgressing || autoConfigRequested || !autoConfigEnabled) {
                reader.requestReaderStatus();
            } else {
                startAutoConfig();
            }
        }
    }

    @Override
    public final void a() {
        a.a.b.a_2.b("onReceiveMsgToConnect");
    }

    /**
     * Cancels the pending swipe on the Reader.
     */
    @Override
    public final void d() {
        a.a.b.a_2.b("onReceiveMsgToSwipeCard");
        reader.cancelSwipe();
    }


    // asks for user grant.

    @Override
    public final boolean a(int type, String dataTobeSigned) {
        a.a.b.a_2.b("getUserGrant(): type: " + type + " message: " + dataTobeSigned);

        // Types 0, 2 and 4 are granted. Types 1 and 3 run the auto-config gate and are refused.
        // Any other type is refused.
        switch (type) {
            case 0:
                return true;
            case 1:
                if (!reader.hasAutoConfigHandler() || autoConfigProgressing || autoConfigRequested || !autoConfigEnabled) {
                    reader.requestReaderStatus();
                } else {
                    startAutoConfig();
                }
                return false;
            case 2:
                return true;
            case 3:
                if (!reader.hasAutoConfigHandler() || autoConfigProgressing || autoConfigRequested || !autoConfigEnabled) {
                    reader.requestReaderStatus();
                } else {
                    startAutoConfig();
                }
                return false;
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * After a failure, a stored profile is tried again first; without one, the auto-config gate
     * decides.
     */
    @Override
    public final void b(String info) {
        a.a.b.a_2.b("onReceiveMsgFailureInfo: " + info);
        if (profileDatabase != null && profileDatabase.hasProfile()) {
            loadProfile();
        } else {
            if (!reader.hasAutoConfigHandler() || autoConfigProgressing || autoConfigRequested || !autoConfigEnabled) {
                reader.requestReaderStatus();
            } else {
                startAutoConfig();
            }
        }
    }


    // called when there is a command response

    @Override
    public final void a(int cmdID, byte[] resData) {
        a.a.b.a_2.b("onReceiveMsgCommandResult called. commandId: " + cmdID);

        // Only a response to command 7 is unpacked, and only if its first byte is 6, its second
        // byte is 0x02 and its next-to-last byte is 3. The copy takes the bytes between the two
        // leading and two trailing bytes, so a 10-byte response yields indices 2 through 7.
        if (cmdID == 7 && resData[0] == 6 && resData[1] == 0x02 && resData[resData.length - 2] == 3) {
            byte[] tagValue = new byte[resData.length - 4];
            System.arraycopy(resData, 2, tagValue, 0, resData.length - 4);
            new String(tagValue);
        }
    }


    /**
     * Copies the XML resource bundled with the classes into app-private storage, replacing any
     * earlier copy. Returns the copy's absolute path under the files directory, or null if any
     * step throws.
     */
    private String extractConfigFile() {
        String result = null;
        String fileName = "valvonix.xml";
        try {
            InputStream inputStream = AutoConfigController.class.getClassLoader()
                    .getResourceAsStream("com/ralnenor/valvonix.xml");
            // The stream is read until its end, whatever each read() returns; a null stream lands
            // in the catch and returns null.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while ((count = inputStream.read(chunk)) != -1) {
                bytes.write(chunk, 0, count);
            }
            byte[] buffer = bytes.toByteArray();
            inputStream.close();
            context.deleteFile(fileName);

            FileOutputStream fos = context.openFileOutput(fileName,
                    Context.MODE_PRIVATE);
            fos.write(buffer);
            fos.close();

            // set the path
            File fileDir = context.getFilesDir();
            // Parent plus name rebuilds the files directory path, so the result is that directory
            // followed by the file name.
            result = fileDir.getParent() + File.separator + fileDir.getName();
            result += File.separator + fileName;

        } catch (Exception e) {
            a.a.b.a_2.b("GetXML Error :" + e.getLocalizedMessage());
            result = null;
        }

        return result;
    }

    /**
     * A null path, as returned by a failed extraction, counts as missing.
     */
    private static boolean fileExists(String path) {

        if (path == null) {
            return false;
        }

        File file = new File(path);
        if (!file.exists()) {
            return false;
        }

        return true;
    }


    /**
     * Checks only the handler and the requested flag, not progress or the enabled setting; the
     * callers' gate covers those. When the config copy is missing, null is sent as the file name.
     */
    private void startAutoConfig() {
        if (!reader.hasAutoConfigHandler() || autoConfigRequested) {
            a.a.b.a_2.b("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
            return;
        }
        a.a.b.a_2.b("Starting AutoConfigProcess");
        String filename = extractConfigFile();
        if (!fileExists(filename)) {
            filename = null;
        }
        a.a.b.a_2.b("AutoConfigProcess filename: " + filename);
        autoConfigHandler.b(filename);
    }


    /**
     * Any progress report marks auto config as running, which keeps the gate from restarting it
     * until a connect, a disconnect or a found profile clears the flag. The percentage is passed
     * on to the Reader.
     */
    @Override
    public final void a(int percentComplete) {
        a.a.b.a_2.b("onReceiveMsgAutoConfigProgress 1: " + percentComplete);
        autoConfigProgressing = true;
        reader.sendSwipeTimeout(percentComplete);
    }


    /**
     * The found profile is saved and committed before loadProfile() runs. Because this.profile is
     * set first, loadProfile() does not read the store again. Setting autoConfigRequested keeps
     * auto config from starting again.
     */
    @Override
    public final void a(a.a.a.c profile) {
        a.a.b.a_2.b("A profile has been found, trying to connect...");
        autoConfigProgressing = false;
        this.profile = profile;
        profileDatabase.saveProfile(profile);
        profileDatabase.commit();
        autoConfigRequested = true;
        loadProfile();
        reader.onProfileFound();
    }
}
