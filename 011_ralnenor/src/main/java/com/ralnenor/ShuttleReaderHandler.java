/*
 * Drives a shuttle card reader through AutoConfigHandler and turns its listener callbacks into
 * Reader calls. startConnection opens ProfileDatabase, starts the handler with a 20-second
 * timeout, and checks DeviceSupportChecker: an unsupported shuttle is reported, and otherwise a
 * stored ReaderConfig2 or the XML config copied from the raw resources is loaded. Calibration,
 * user-grant and failure callbacks may start auto-configuration, and a profile it finds is saved
 * to the database and then loaded. onConnected writes shuttle_compatibility 2 or 1 to preferences,
 * depending on whether a profile was loaded, which DeviceSupportChecker reads on the next start.
 * Swiped track data is parsed into a Card.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnenor.models.Card;
import com.ralnenor.models.Reader;
import com.ralnenor.models.ReaderType;
import com.ralnenor.util.CardType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ShuttleReaderHandler implements ShuttleListener
{
    private Context context;
    private Reader reader;
    private AutoConfigHandler autoConfigHandler;
    /**
     * True only between onConnected and onDisconnected; card reads, cancels and timeout changes go
     * to the handler only while it is set.
     */
    private boolean connected;
    /**
     * Set by progress callbacks and cleared when a profile is found or the reader connects or
     * disconnects; while it is set, no further auto-configuration starts.
     */
    private boolean autoConfigInProgress;
    /**
     * Set only in onProfileFound, after which this instance never starts auto-configuration again.
     */
    private boolean autoConfigStarted;
    /**
     * Written from the background load task when loadProfile returns without throwing, and read in
     * onConnected to choose the compatibility code.
     */
    private boolean profileLoaded;
    /**
     * Static and public, so the last command 7 result is shared by every instance.
     */
    public static String commandResult = "";

    /**
     * CONSTRUCTOR
     */
    public ShuttleReaderHandler(Context context, Reader reader)
    {
        autoConfigHandler = null;
        connected = false;
        autoConfigInProgress = false;
        autoConfigStarted = false;
        profileLoaded = false;
        this.context = context;
        this.reader = reader;

        autoConfigStarted = false;
    }

    /**
     * Without a connection the read is not attempted and the reader is told it is disconnected.
     */
    public void startCardRead()
    {
        if(connected == false)
        {
            reader.readerDisconnected();
        }
        else
        {
            autoConfigHandler.readCard();
        }
    }

    public void cancelCardRead()
    {
        if(connected == true)
            autoConfigHandler.cancel();
    }

    public void setSwipeTimeout(int timeout) {
        if (connected) {
            autoConfigHandler.setTimeout(timeout);
        }
    }

    /**
     * The flag is only logged; the handler timeout is always set to 0. It needs startConnection
     * first, because autoConfigHandler is null until then.
     */
    public void overrideSwipeTimeout(boolean useDefaultTimeout) {
        Logger.log("ShuttleReader: override swipe timeout: " + useDefaultTimeout);
        autoConfigHandler.setTimeout(0);
    }

    public void loadProfileAsync()
    {
        Logger.log("Loading profile from database");
        // A profile already held is reused. In onProfileFound the database is closed before this
        // runs, and that works only because profile is already set, so getConfig is skipped.
        if (this.profile == null && this.profileDatabase != null)
        {
            this.profile = this.profileDatabase.getConfig();
        }

        Logger.log("Auto config profile is loading. Profile: " + this.profile);

        class LoadProfileTask extends AsyncTask<AutoConfigHandler, Integer, Long>
        {
            @Override
            protected Long doInBackground(AutoConfigHandler... handler)
            {
                //handler is the AutoConfigHandler we'll be using to load the profile
                if (handler[0] == null) { return null; }

                // Any exception from loadProfile is swallowed, and profileLoaded then stays false.
                try {
                    Logger.log("Loading profile in background");
                    handler[0].loadProfile(profile);
                    profileLoaded = true; // Keeps track if the profile is loaded into the reader
                }
                catch(Exception ex) {

                }

                //return a value to send to onPostExecute
                return null;
            }
        }

        //run our LoadProfileTask in the background
        new LoadProfileTask().execute(this.autoConfigHandler);
    }


    public void startConnection()
    {
        // The database is opened before the handler exists because both branches below may read
        // it.
        setupProfileDatabase();

        autoConfigHandler = new AutoConfigHandler(this, context);
        autoConfigHandler.setDebugEnabled(true);
        autoConfigHandler.setTimeout(20);
        autoConfigHandler.start();

        DeviceSupportChecker configProfile = new DeviceSupportChecker(context);
        // An untested shuttle (code 0) counts as enabled and configurable, so a first run takes
        // the stored-profile or bundled-config path.
        if (configProfile.isShuttleEnabled()) {
            if (configProfile.isShuttleConfigurable()) {
                if (this.profileDatabase != null && this.profileDatabase.hasProfile()) {
                    loadProfileAsync();
                }
                else { // No profile -- try loading bundled config (will need to auto-config if device isn't supported)
                    loadConfigAsync();
                }
            }
            else {
                loadConfigAsync();
            }
        }
        else {
            reader.deviceNotSupported();
        }
    }

    /**
     * Disconnects the card reader.
     */
    public void disconnect()
    {
        // The database is released only when a handler was created, which means only after
        // startConnection.
        if (autoConfigHandler != null) {
            autoConfigHandler.stop();
            autoConfigHandler.release();
            if (profileDatabase != null) {
                profileDatabase.release();
            }
        }
    }

    private void loadConfigAsync()
    {
        // getXmlFromRaw copies the resource again on each call; filename is null when extraction
        // fails, and the handler is then given null.
        final String filename = !fileExists(this.getXmlFromRaw()) ? null : getXmlFromRaw();

        Logger.log("Config exists: " + fileExists(this.getXmlFromRaw()));

        // Above API 11 the load runs on an AsyncTask, and finish() is called on the main thread
        // once loading and applying are done.
        if(Build.VERSION.SDK_INT > 11)
        {
            class LoadConfigTask extends AsyncTask<AutoConfigHandler, Integer, Long>
            {
                @Override
                protected Long doInBackground(AutoConfigHandler... handler)
                {
                    Logger.log("Loading config in background");
                    handler[0].loadConfig(filename);
                    handler[0].applyConfig(true);
                    //return a value to send to onPostExecute
                    return null;
                }

                /**
                 * Called from onPostExecute, so it runs only after doInBackground has loaded and
                 * applied the config.
                 */
                protected void finishLoading(Long result)
                {
                    autoConfigHandler.finish();
                    super.onPostExecute(result);
                }

                @Override
                protected void onPostExecute(Long result) {
                    finishLoading(result);
                }
            }

            //run our LoadConfigTask in the background
            new LoadConfigTask().execute(this.autoConfigHandler);
        }
        else
        {
            Logger.log("Loading config in foreground");
            autoConfigHandler.loadConfig(filename);
            autoConfigHandler.applyConfig(true);
        }
    }

    //-------------------AutoConfigHandler interface methods---------

    @Override
    public void onCardDataReceived(byte flagOfCardData, byte [] cardData) {
        Card card = null;
        try{
            card = parseCardData(flagOfCardData, cardData);
        }catch (Exception e) {
            Logger.log("onReceiveMsgCardData crash, cardData: "
                    + cardData.toString() + ", flagOfCardData: "
                    + flagOfCardData);
            e.printStackTrace();
        }

        // A parse error or too few fields both end in swipeFailed.
        if(card == null) {
            this.reader.swipeFailed();
        } else {
            this.reader.swipeCompleted(card);
        }
    }

    @Override
    public void onCalibrateRequested() {
        Logger.log("onReceiveMsgToCalibrateReader called!");
        // Auto-configuration starts only when the reader supports it and none is running or
        // already done; otherwise the device is reported unsupported.
        if(this.reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigStarted)
        {
            startAutoConfig();
        }
        else
        {
            this.reader.deviceNotSupported();
        }
    }

    @Override
    public void onConnected() {
        Logger.log("onReceiveMsgConnected");
        connected = true;
        autoConfigInProgress = false;
        reader.readerConnected2(ReaderType.SHUTTLE_READER);

        // Save if the device is configured properly so we know if we need to run auto config or not later
        SharedPreferences preferences = context.getSharedPreferences("com.valvonix.sdk", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Uses the same preference file and key that DeviceSupportChecker reads.
        if (profileLoaded) {
            editor.putInt("shuttle_compatibility", 2); // 2 = supported with profile, 1 = supported without profile
        }
        else {
            editor.putInt("shuttle_compatibility", 1); // 2 = supported with profile, 1 = supported without profile
        }
        editor.apply();
    }

    @Override
    public void onDisconnected() {
        Logger.log("onReceiveMsgDisconnected");
        connected = false;
        autoConfigInProgress = false;
        // notify caller and exit
        reader.readerDisconnected();
    }

    @Override
    public void onTimeout(String message) {
        Logger.log("onReceiveMsgTimeout : " + message);
        reader.deviceTimeout();
    }

    @Override
    public void onConnecting() {
        Logger.log("onReceiveMsgToConnect");
    }

    @Override
    public void onSwipeRequested() {
        Logger.log("onReceiveMsgToSwipeCard");
        this.reader.readyToSwipe();
    }

    @Override
    public boolean onUserGrant(int type, String msg) {
        Logger.log("getUserGrant(): type: " + type + " message: " + msg);
        boolean result = false;
        // Types 0, 2 and 4 are granted. Types 1 and 3 try auto-configuration and return false, and
        // any other type returns false.
        switch (type) {
            case 0:
                result = true;
                break;
            case 1:
                if(this.reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigStarted)
                {
                    startAutoConfig();
                }
                else
                {
                    this.reader.deviceNotSupported();
                }
                break;
            case 2:
                result = true;
                break;
            case 3:
                if(this.reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigStarted)
                {
                    startAutoConfig();
                }
                else
                {
                    this.reader.deviceNotSupported();
                }
                break;
            case 4:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onFailureInfo(int type, String msg)
    {
        Logger.log("onReceiveMsgFailureInfo: " + msg);

        // A stored profile is tried before auto-configuration.
        if (profileDatabase != null && this.profileDatabase.hasProfile()) {
            loadProfileAsync();
        }
        else if (this.reader.hasAutoConfigHandler() && !autoConfigInProgress && !autoConfigStarted) {
            startAutoConfig();
        }
        else {
            this.reader.deviceNotSupported();
        }
    }

    @Override
    public void onCommandResult(int commandId, byte[] result) {
        Logger.log("onReceiveMsgCommandResult called. commandId: " + commandId);
        if(commandId == 7){
            // Accepted only when the first two bytes are 6 and 2 and the second to last is 3. The
            // copy drops two bytes at each end, so a 10-byte result gives bytes 2 to 7 as a
            // 6-character string in the platform charset.
            if(6 == result[0] && 2 == result[1] && 3 == result[result.length-2]){
                byte[] resultBytes = new byte[result.length - 4];
                System.arraycopy(result, 2, resultBytes, 0, result.length - 4);
                commandResult = new String(resultBytes);
            }
        }
    }

    //------------------UTILITY METHODS------------------------------------

    private Card parseCardData(byte flagOfCardData, byte[] cardData) {
        byte relFlag = 0x04;
        // Masking with 0x04 leaves only 0x00 or 0x04, so one of the two branches below always sets
        // cardDataString, and both decode the bytes the same way.
        byte trackFlag = (byte) ((flagOfCardData) & (relFlag));
        String cardDataString=null;
        if (trackFlag==0x00) {
            cardDataString = new String(cardData);
        }

        if (trackFlag==0x04){
            cardDataString = new String(cardData);
        }

        byte[] rawBytes = new byte[cardData.length];
        System.arraycopy(cardData, 0, rawBytes, 0, cardData.length);

        String cardHolderName;
        String maskedPAN, lastFour;
        int expirationMonth;
        int expirationYear;

        // Fields are split on '^'; fewer than three fields returns null, which the caller reports
        // as swipeFailed.
        String[] track1parse = cardDataString.split("\\^");
        if (track1parse.length < 3) {
            return null;
        }

        // The first six digits are taken from characters 12 to 17 of the first field, and the last
        // four from its end.
        String firstSix = track1parse[0].substring(12, 18);
        lastFour = track1parse[0].substring(track1parse[0].length() - 4, track1parse[0].length());
        maskedPAN = "**** **** ****" + lastFour;

        // "LAST/FIRST" becomes "FIRST LAST ", with a trailing space because a space follows every
        // part.
        String[] nameSplit = track1parse[1].split("/");
        StringBuilder nameBuffer = new StringBuilder(nameSplit.length);
        for(int index=nameSplit.length-1; index>-1; index--) {
            nameBuffer.append(nameSplit[index]);
            nameBuffer.append(" ");
        }
        cardHolderName = nameBuffer.toString();

        // The first four characters of the third field are read as YYMM, so "2712" gives month 12
        // and year 27.
        String expDate = track1parse[2].substring(0, 4);
        expirationMonth = Integer.valueOf(expDate.substring(2, 4));
        expirationYear = Integer.valueOf(expDate.substring(0, 2));

        Card card = new Card(maskedPAN, expirationMonth, expirationYear, "", cardHolderName, firstSix, lastFour, CardType.fromFirstTwo(firstSix), false);
        // The unparsed bytes are kept on the card in full.
        card.setCardDataHex(rawBytes);
        return card;
    }

    /*
     * Returns the XML config file in our raw folder as an absolute file path, extracting as needed.
     */
    private String getXmlFromRaw() {
        Logger.log("ShuttleReader: getXMLFileFromRaw() called");
        String filePath = null;

        try {
            String fileName = "valvonix.xml";
            Resources myAppResources = context.getResources();
            // With no raw/valvonix resource the identifier is 0, openRawResource throws, and
            // null is returned.
            int file = myAppResources.getIdentifier("raw/valvonix", "raw", context.getPackageName());

            InputStream inputStream = myAppResources.openRawResource(file);
            // The buffer is sized from available() and filled with one read.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // Any earlier copy is deleted so that the file always holds the current resource.
            context.deleteFile(fileName);
            FileOutputStream outputStream;
            outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            outputStream.write(buffer);
            outputStream.close();

            // The path is rebuilt from the parent of the files directory and its name, giving the
            // absolute path of the copy inside getFilesDir().
            File pathFile = context.getFilesDir();
            String packageName = pathFile.getParent();
            String fileNameDirectory = pathFile.getName();
            filePath = packageName + File.separator + fileNameDirectory;
            filePath += File.separator + fileName;
        }
        catch (Exception e){
            Logger.log("GetXML Error :" +e.getLocalizedMessage());
        }
        return filePath;
    }

    private boolean fileExists(String filename) {
        if (filename == null) {
            return false;
        }

        File file = new File(filename);
        if (!file.exists()) {
            return false;
        }
        else {
            return true;
        }
    }
    //-------- Auto Config

    private ReaderConfig2 profile = null;
    /**
     * Opened in startConnection and closed in onProfileFound or released in disconnect.
     */
    private ProfileDatabase profileDatabase = null;

    private void startAutoConfig() {
        // Starts the auto config process with the bundled config file, if present
        if(this.reader.hasAutoConfigHandler() && !autoConfigStarted)
        {
            Logger.log("Starting AutoConfigProcess");

            String filename = getConfigFilePath();
            // A missing bundled file is passed as null, so auto-configuration starts without it.
            if(!fileExists(filename)) {
                filename = null;
            }

            Logger.log("AutoConfigProcess filename: " + filename);
            autoConfigHandler.startWithFile(filename, true);
        }
        else
        {
            Logger.log("Unable to start AutoConfigProcess -- AutoConfigHanlder not configured");
        }
    }

    @Override
    public void onAutoConfigProgress(int progress) {
        Logger.log("onReceiveMsgAutoConfigProgress 1: " + progress);
        // Marking progress here blocks other callbacks from starting a second run while this one
        // goes on.
        autoConfigInProgress = true;

        // Pass the progress to the reader
        reader.autoConfigUpdate2(progress);
    }

    @Override
    public void onProfileFound(ReaderConfig2 profile) {
        Logger.log("A profile has been found, trying to connect...");
        autoConfigInProgress = false;
        // A profile was found: save it and try to connect again
        this.profile = profile;
        this.profileDatabase.saveConfig(profile);

        // Close the profile database
        this.profileDatabase.close();

        // Set before loading so that later calibration or grant callbacks report the device as
        // unsupported instead of starting again.
        autoConfigStarted = true;
        loadProfileAsync();
        reader.autoConfigFinished();
    }

    @Override
    public void onAutoConfigFinished() {
    }

    // SDK Helper Methods
    private void setupProfileDatabase() {
        // A new database is created and opened each time startConnection runs.
        Logger.log("Setting up ProfileDatabase...");
        profileDatabase = new ProfileDatabase(context);
        profileDatabase.open();
    }

    private String getConfigFilePath() {
        return getXmlFromRaw();
    }
}
