/*
 * Connects the app's Reader listener to an EMV card-reader controller and turns the controller's
 * callbacks into listener calls. connectDevice creates the controller with this object as its
 * callback target, and every later event arrives through the overridden methods. A successful
 * swipe becomes a Card with a masked number and a length-prefixed encrypted-track string, which
 * goes to the listener. A returned PIN KSN sets the reader type and records a compatibility level.
 * connectDevice, onError, onAutoConfigCompleted, onAutoConfigError and onReturnKsn share
 * auto-configuration state through autoConfigDone and the app's shared preferences, where a saved
 * configuration string is reused on the next connect.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.emv.swipe.AutoConfigError;
import com.emv.swipe.BatteryStatus;
import com.emv.swipe.Capk;
import com.emv.swipe.CheckCardMode;
import com.emv.swipe.ControllerError;
import com.emv.swipe.DisplayText;
import com.emv.swipe.EmvController;
import com.emv.swipe.EmvControllerListener;
import com.emv.swipe.NfcDataExchangeStatus;
import com.emv.swipe.TerminalSettingStatus;
import com.emv.swipe.TransactionResult;
import com.emv.swipe.TransactionType;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import sdk.util.log.Logger;

/**
 * Holds one controller handle at a time and answers every listener callback; many callbacks only
 * write a debug line.
 */
public final class WalkerReader implements EmvControllerListener {
    /**
     * Used for shared preferences, string resources and as the context the controller is created
     * with.
     */
    private Context appContext;
    /**
     * Receives the outcomes of the card check, swipe, KSN, auto-configuration and error handling
     * below.
     */
    private Reader listener;
    /**
     * Null until connectDevice runs and again after disconnectDevice. startCardCheck, requestKsn,
     * onRequestSetAmount, onRequestVerifyID, onRequestTerminalTime and the auto-config paths use
     * it without a null check, so they need a connected controller.
     */
    private EmvController device;
    /**
     * When false, a controller TIMEOUT retries the connection instead of starting
     * auto-configuration.
     */
    private boolean autoConfigEnabled;
    /**
     * Becomes true once a stored configuration is applied, or after auto-configuration completes
     * or fails. It then blocks a second auto-configuration run and makes onReturnKsn record
     * compatibility level 2 instead of 1.
     */
    private boolean autoConfigDone;
    /**
     * Set to true in the constructor, and no method here reassigns it, so the onError gate depends
     * only on autoConfigDone.
     */
    private boolean autoConfigAllowed;
    /**
     * Defaults to SWIPE_OR_INSERT, and no method here changes it.
     */
    private CheckCardMode checkCardMode;

    /**
     * The flag is first reset to false and then overwritten with the argument, so the argument's
     * value is the one that holds. The controller is not created here; connectDevice must run
     * before any device call.
     */
    public WalkerReader(Context context, Reader reader, boolean autoConfigEnabled) {
        this.autoConfigEnabled = false;
        this.autoConfigDone = false;
        this.autoConfigAllowed = true;
        this.checkCardMode = CheckCardMode.SWIPE_OR_INSERT;
        this.appContext = context;
        this.listener = reader;
        this.autoConfigEnabled = autoConfigEnabled;
    }

    /**
     * If the controller reports no device plugged in, the listener's cancelConnection runs and no
     * card check starts.
     */
    public final void startCardCheck() {
        if (!this.device.isDevicePlugged()) {
            this.listener.cancelConnection();
            return;
        }

        // the options table is built but not passed on to the controller
        WalkerReader walkerReader = this;
        Hashtable options;
        (options = new Hashtable()).put("checkCardTimeout", "120");
        options.put("checkCardMode", walkerReader.checkCardMode);
        // The controller's card check is started without arguments, so its own timeout and mode
        // apply.
        walkerReader.device.checkCard();
    }

    /**
     * The answer arrives asynchronously in onReturnKsn.
     */
    public final void requestKsn() {
        Logger.debug("WalkerReader getKsn");
        this.device.getKsn();
    }

    /**
     * Returns false both before connectDevice and after disconnectDevice, because device is null
     * then.
     */
    public final boolean isDeviceConnected() {
        return this.device == null?false:this.device.isDevicePlugged();
    }

    /**
     * Creates the controller, starts its audio channel and enables plug detection. It then decides
     * what happens before any card check: apply a saved configuration, ask the listener for reader
     * status, or wait for controller events.
     */
    public final void connectDevice() {
        Logger.debug("WalkerReader instantiated");
        // Passing this makes every controller event come back to the callback methods of this
        // class.
        this.device = EmvController.getInstance(this.appContext, this);
        this.device.startAudio();
        this.device.setDetectDevice(true);
        ConfigProfile configProfile;
        // With the walker profile disabled, only requestReaderStatus runs. With it enabled but not
        // compatible, nothing more happens here, and any follow-up comes from controller callbacks
        // such as onError.
        if((configProfile = new ConfigProfile(this.appContext)).isWalkerEnabled()) {
            if(configProfile.isWalkerCompatible()) {
                try {
                    SharedPreferences preferences;
                    String configSettings;
                    // The saved string comes from onAutoConfigCompleted. An empty default means no
                    // earlier auto-configuration was saved with custom settings.
                    if(!(configSettings = (preferences = this.appContext.getSharedPreferences("com.valvonix.sdk", 0)).getString("walker_config_settings", "")).isEmpty()) {
                        // Setting autoConfigDone right after applying the string stops a later
                        // TIMEOUT in onError from starting auto-configuration again.
                        this.device.setAutoConfig(configSettings);
                        this.autoConfigDone = true;
                        Logger.debug("WalkerReader setting config file...");
                        return;
                    }

                    // Reached when the profile is compatible but nothing is stored. An exception
                    // from preferences or setAutoConfig is only logged, so connection continues
                    // without a configuration.
                    Logger.debug("WalkerReader no config settings");
                } catch (Exception e) {
                    Logger.debug("WalkerReader setting config file failed");
                }
            }
        } else {
            this.listener.requestReaderStatus();
        }
    }

    /**
     * Calling it twice, or before connectDevice, does nothing because device is then null.
     */
    public final void disconnectDevice() {
        if(this.device != null) {
            this.device.stopAudio();
            this.device.setDetectDevice(false);
            // After release the handle is dropped, so connectDevice must be called again to get a
            // fresh controller before any other device call.
            this.device.release();
            this.device = null;
        }
    }

    // Builds the card data: "52", then the KSN and both encrypted tracks, each preceded by its length in hex
    private static String buildEncryptedTracks(String ksn, String encTrack1, String encTrack2) {
        StringBuilder builder;
        (builder = new StringBuilder()).append("52");

        String lengthHex;
        // Integer.toHexString gives lowercase hex with no padding, so a one-digit length gets a
        // leading zero. For example, a 20-character KSN gives "14", and a 10-character one gives
        // "a", which becomes "0a". A length of 256 or more gives three digits, which pass through
        // unpadded.
        if((lengthHex = Integer.toHexString(ksn.length())).length() == 1) {
            lengthHex = (new StringBuilder()).append("0").append(lengthHex).toString();
        }

        builder.append(lengthHex);
        builder.append(ksn);
        // Track lengths are padded to three hex digits in two steps. One digit first becomes two,
        // and the next check then turns any two digits into three. Example: 80 characters gives
        // "50", which becomes "050"; 10 characters gives "a", then "0a", then "00a".
        if((lengthHex = Integer.toHexString(encTrack1.length())).length() == 1) {
            lengthHex = (new StringBuilder()).append("0").append(lengthHex).toString();
        }

        if(lengthHex.length() == 2) {
            lengthHex = (new StringBuilder()).append("0").append(lengthHex).toString();
        }

        // The log shows only the computed length field, not the track.
        Logger.debug((new StringBuilder()).append("enc track1 hex: ").append(lengthHex).toString());
        builder.append(lengthHex);
        builder.append(encTrack1);
        if((lengthHex = Integer.toHexString(encTrack2.length())).length() == 1) {
            lengthHex = (new StringBuilder()).append("0").append(lengthHex).toString();
        }

        if(lengthHex.length() == 2) {
            lengthHex = (new StringBuilder()).append("0").append(lengthHex).toString();
        }

        Logger.debug((new StringBuilder()).append("enc track2 hex: ").append(lengthHex).toString());
        builder.append(lengthHex);
        builder.append(encTrack2);
        return builder.toString();
    }

    /**
     * Called when the controller starts waiting for a card. The listener is told cancelSwipe with
     * no further checks.
     */
    @Override
    public final void onWaitingForCard(CheckCardMode checkCardMode) {
        Logger.debug((new StringBuilder()).append("WalkerReader onWaitingForCard: CheckCardMode: ").append(checkCardMode).toString());
        this.listener.cancelSwipe();
    }

    /**
     * Reads the swipe fields from the controller's table and builds a Card only when both
     * encrypted tracks are present and the PAN does not end in "0000". Otherwise the listener gets
     * enableSwipe. Any exception, such as a null or short PAN or a malformed expiry date, is
     * caught and turned into disableSwipe.
     */
    @Override
    public final void onCardSwiped(Hashtable result) {
        Logger.debug("WalkerReader card swipe completed");

        Card card = null;
        try {
            Hashtable swipeData = result;
            WalkerReader walkerReader = this;
            String pan = (String)swipeData.get("PAN");
            String expiryDate = (String)swipeData.get("expiryDate");
            String encTracks = (String)swipeData.get("encTracks");
            String encTrack1 = (String)swipeData.get("encTrack1");
            String encTrack2 = (String)swipeData.get("encTrack2");
            String encTrack3 = (String)swipeData.get("encTrack3");
            String cardholderName = (String)swipeData.get("cardholderName");
            String ksn = (String)swipeData.get("ksn");
            // A null or empty track 1 or track 2 skips card creation, and the method ends in
            // enableSwipe below.
            if(encTrack1 != null && !encTrack1.isEmpty() && encTrack2 != null && !encTrack2.isEmpty()) {
                // The first four PAN digits choose the card type through CardType.fromPrefix. A
                // PAN under four characters throws and lands in the catch block.
                String prefix = pan.substring(0, 4);
                String lastFour;
                // No space is added before the last four digits. For example, a PAN ending 4242
                // gives "**** **** ****4242".
                String maskedNumber = "**** **** ****" + (lastFour = pan.substring(pan.length() - 4, pan.length()));
                Integer first;
                Integer second;
                Card swipedCard;
                // A PAN ending in "0000" leaves card null, so the listener gets enableSwipe
                // instead of processCard.
                if(!(lastFour.equalsIgnoreCase("0000"))) {
                    // The expiry string is split by position: first is characters 2 to 3, second
                    // is characters 0 to 1. For example, "2709" gives first 9 and second 27. A
                    // string shorter than four characters throws into the catch block.
                    first = Integer.valueOf(expiryDate.substring(2, 4));
                    second = Integer.valueOf(expiryDate.substring(0, 2));
                    (swipedCard = new Card(maskedNumber, first, second, "", cardholderName, lastFour, CardType.fromPrefix(prefix))).setCardData(buildEncryptedTracks(ksn, encTrack1, encTrack2));
                    Logger.debug((new StringBuilder()).append("*** WalkerReader track data *** \n track1: ").append(encTrack1).append("\n track2: ").append(encTrack2).append("\n track3: ").append(encTrack3).append("\n encTracks: ").append(encTracks).toString());
                    // The card-data string is built a second time here only for the log; the Card
                    // already holds its own copy.
                    Logger.debug((new StringBuilder()).append("WalkerReader cardData: ").append(buildEncryptedTracks(ksn, encTrack1, encTrack2)).toString());
                    card = swipedCard;
                }
            }

            Card readCard;
            // Reaching processCard needs both tracks and a PAN not ending in "0000"; every other
            // swipe ends here.
            if((readCard = card) == null) {
                this.listener.enableSwipe();
                return;
            }

            this.listener.processCard(readCard);
        } catch (Exception e) {
            Logger.debug((new StringBuilder()).append("Exception caught: ").append(e.getLocalizedMessage()).toString());
            this.listener.disableSwipe();
            return;
        }

    }

    /**
     * Logs the result, then calls Reader's static onDisconnectCallback; the local reader variable
     * is never used.
     */
    @Override
    public final void onReturnEncryptPinResult(boolean isSuccess) {
        Logger.debug((new StringBuilder()).append("Exception onReturnEncryptPinResult: isSuccess: ").append(isSuccess).toString());
        Reader reader = this.listener;
        Reader.onDisconnectCallback();
    }

    /**
     * Logs the table, then calls Reader's static onErrorCallback whatever the data holds.
     */
    @Override
    public final void onReturnEncryptPinData(Hashtable data) {
        Logger.debug((new StringBuilder()).append("Exception onReturnEncryptPinResult: stringStringHashtable: ").append(data).toString());
        Reader reader = this.listener;
        Reader.onErrorCallback();
    }

    /**
     * Only logs the encrypted data and KSN; nothing is forwarded to the listener.
     */
    @Override
    public final void onReturnEncryptDataResult(String encryptedData, String ksn) {
        Logger.debug((new StringBuilder()).append("Exception onReturnEncryptDataResult: encryptedData: ").append(encryptedData).append(",ksn: ").append(ksn).toString());
    }

    /**
     * Each expected key that is missing is replaced by an empty string, so the log always has all
     * sixteen labelled lines. A non-String value would throw ClassCastException from its cast.
     */
    @Override
    public final void onReturnDeviceInfo(Hashtable deviceInfo) {
        String supportedTrack1 = deviceInfo.get("isSupportedTrack1") == null?"":(String)deviceInfo.get("isSupportedTrack1");
        String supportedTrack2 = deviceInfo.get("isSupportedTrack2") == null?"":(String)deviceInfo.get("isSupportedTrack2");
        String supportedTrack3 = deviceInfo.get("isSupportedTrack3") == null?"":(String)deviceInfo.get("isSupportedTrack3");
        String bootloaderVersion = deviceInfo.get("bootloaderVersion") == null?"":(String)deviceInfo.get("bootloaderVersion");
        String firmwareVersion = deviceInfo.get("firmwareVersion") == null?"":(String)deviceInfo.get("firmwareVersion");
        String usbConnected = deviceInfo.get("isUsbConnected") == null?"":(String)deviceInfo.get("isUsbConnected");
        String charging = deviceInfo.get("isCharging") == null?"":(String)deviceInfo.get("isCharging");
        String batteryLevel = deviceInfo.get("batteryLevel") == null?"":(String)deviceInfo.get("batteryLevel");
        String batteryPercentage = deviceInfo.get("batteryPercentage") == null?"":(String)deviceInfo.get("batteryPercentage");
        String hardwareVersion = deviceInfo.get("hardwareVersion") == null?"":(String)deviceInfo.get("hardwareVersion");
        String pinKsn = deviceInfo.get("pinKsn") == null?"":(String)deviceInfo.get("pinKsn");
        String trackKsn = deviceInfo.get("trackKsn") == null?"":(String)deviceInfo.get("trackKsn");
        String emvKsn = deviceInfo.get("emvKsn") == null?"":(String)deviceInfo.get("emvKsn");
        String uid = deviceInfo.get("uid") == null?"":(String)deviceInfo.get("uid");
        String csn = deviceInfo.get("csn") == null?"":(String)deviceInfo.get("csn");
        String formatId = deviceInfo.get("formatID") == null?"":(String)deviceInfo.get("formatID");
        StringBuilder builder;
        (builder = new StringBuilder()).append((new StringBuilder()).append("bootloader_version ").append(bootloaderVersion).append("\n").toString());
        builder.append((new StringBuilder()).append("firmwareVersion ").append(firmwareVersion).append("\n").toString());
        builder.append((new StringBuilder()).append("isUsbConnected ").append(usbConnected).append("\n").toString());
        builder.append((new StringBuilder()).append("isCharging ").append(charging).append("\n").toString());
        builder.append((new StringBuilder()).append("batteryLevel ").append(batteryLevel).append("\n").toString());
        builder.append((new StringBuilder()).append("batteryPercentage ").append(batteryPercentage).append("\n").toString());
        builder.append((new StringBuilder()).append("hardwareVersion ").append(hardwareVersion).append("\n").toString());
        builder.append((new StringBuilder()).append("isSupportedTrack1 ").append(supportedTrack1).append("\n").toString());
        builder.append((new StringBuilder()).append("isSupportedTrack2 ").append(supportedTrack2).append("\n").toString());
        builder.append((new StringBuilder()).append("isSupportedTrack3 ").append(supportedTrack3).append("\n").toString());
        builder.append((new StringBuilder()).append("pinKsn ").append(pinKsn).append("\n").toString());
        builder.append((new StringBuilder()).append("trackKsn ").append(trackKsn).append("\n").toString());
        builder.append((new StringBuilder()).append("emvKsn ").append(emvKsn).append("\n").toString());
        builder.append((new StringBuilder()).append("uid ").append(uid).append("\n").toString());
        builder.append((new StringBuilder()).append("csn ").append(csn).append("\n").toString());
        builder.append((new StringBuilder()).append("formatID ").append(formatId).append("\n").toString());
        Logger.debug((new StringBuilder()).append("WalkerReader info: ").append(builder.toString()).toString());
    }

    /**
     * Lists each key's location, rid and index, numbered from 0 in list order. An empty list logs
     * only the prefix.
     */
    @Override
    public final void onReturnCAPKList(List capkList) {
        StringBuilder builder;
        builder = new StringBuilder();

        for(int index = 0; index < capkList.size(); ++index) {
            Capk capk = (Capk)capkList.get(index);
            builder.append((new StringBuilder()).append("\n").append(index).append(": ").toString());
            builder.append((new StringBuilder()).append("\n location ").append(capk.location).toString());
            builder.append((new StringBuilder()).append("\n rid ").append(capk.rid).toString());
            builder.append((new StringBuilder()).append("\n index ").append(capk.index).toString());
            builder.append("\n");
        }

        Logger.debug((new StringBuilder()).append("WalkerReader onReturnCAPKList: ").append(builder.toString()).toString());
    }

    /**
     * Logs every field of a single key, including exponent, modulus, checksum and size.
     */
    @Override
    public final void onReturnCAPKDetail(Capk capk) {
        StringBuilder builder;
        (builder = new StringBuilder()).append((new StringBuilder()).append("\n location ").append(capk.location).toString());
        builder.append((new StringBuilder()).append("\n rid ").append(capk.rid).toString());
        builder.append((new StringBuilder()).append("\n index ").append(capk.index).toString());
        builder.append((new StringBuilder()).append("\n exponent ").append(capk.exponent).toString());
        builder.append((new StringBuilder()).append("\n modulus ").append(capk.modulus).toString());
        builder.append((new StringBuilder()).append("\n checksum ").append(capk.checksum).toString());
        builder.append((new StringBuilder()).append("\n size ").append(capk.size).toString());
        builder.append("\n");
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnCAPKDetail: ").append(builder.toString()).toString());
    }

    /**
     * Overload for a detail already formatted as text; it is logged unchanged.
     */
    @Override
    public final void onReturnCAPKDetail(String detail) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnCAPKDetail: ").append(detail).toString());
    }

    /**
     * Only logs success or failure; no state changes.
     */
    @Override
    public final void onReturnUpdateCAPKResult(boolean isSuccess) {
        if(isSuccess) {
            Logger.debug("WalkerReader onReturnUpdateCAPKResult: Update CAPK success");
        } else {
            Logger.debug("WalkerReader onReturnUpdateCAPKResult: Update CAPK Fail");
        }
    }

    /**
     * Sorts the keys so the log order does not depend on Hashtable iteration order. Arrays.sort
     * needs mutually comparable keys and the values must be Strings, or the method throws.
     */
    @Override
    public final void onReturnEmvReportList(Hashtable reportList) {
        StringBuilder builder;
        builder = new StringBuilder();
        Object[] keys;
        // Keys sort in natural String order, so "5A" comes before "9F02", which comes before
        // "DF01".
        Arrays.sort(keys = reportList.keySet().toArray());
        Object[] sortedKeys = keys;
        int length = keys.length;

        for(int index = 0; index < length; ++index) {
            Object key = sortedKeys[index];
            String value = (String)reportList.get(key);
            builder.append((new StringBuilder()).append(key).append(": ").append(value).append("\n").toString());
        }

        Logger.debug((new StringBuilder()).append("WalkerReader onReturnEmvReportList: ").append(builder.toString()).toString());
    }

    /**
     * Decodes the TLV report with the controller's static decoder, sorts its keys and logs each
     * qualifying key with its value.
     */
    @Override
    public final void onReturnEmvReport(String report) {
        StringBuilder builder;
        builder = new StringBuilder();
        Hashtable decoded;
        Object[] keys;
        Arrays.sort(keys = (decoded = EmvController.decodeTlv(report)).keySet().toArray());
        Object[] sortedKeys = keys;
        int length = keys.length;

        for(int index = 0; index < length; ++index) {
            Object key;
            String tag;
            // only tags without lowercase letters are listed
            if(!(tag = (String)(key = sortedKeys[index])).matches(".*[a-z].*")) {
                String value = (String)decoded.get(key);
                builder.append((new StringBuilder()).append(key).append(": ").append(value).append("\n").toString());
            }
        }

        Logger.debug((new StringBuilder()).append("WalkerReader onReturnEmvReport: ").append(builder.toString()).toString());
    }

    /**
     * Builds a localized message from the result and any receipt data, then only logs it; the
     * listener is not notified.
     */
    @Override
    public final void onReturnTransactionResult(TransactionResult transactionResult, Hashtable data) {
        Logger.debug("WalkerReader onReturnTransactionResult");
        String message = "";
        // APPROVED, and any result not named in the chain, leave the message empty.
        if(transactionResult != TransactionResult.APPROVED) {
            if(transactionResult == TransactionResult.TERMINATED) {
                message = this.getLocalizedString("transaction_terminated");
            } else if(transactionResult == TransactionResult.DECLINED) {
                message = this.getLocalizedString("transaction_declined");
            } else if(transactionResult == TransactionResult.CANCEL) {
                message = this.getLocalizedString("transaction_cancel");
            } else if(transactionResult == TransactionResult.CAPK_FAIL) {
                message = this.getLocalizedString("transaction_capk_fail");
            } else if(transactionResult == TransactionResult.NOT_ICC) {
                message = this.getLocalizedString("transaction_not_icc");
            } else if(transactionResult == TransactionResult.CARD_BLOCKED) {
                message = this.getLocalizedString("transaction_card_blocked");
            } else if(transactionResult == TransactionResult.DEVICE_ERROR) {
                message = this.getLocalizedString("transaction_device_error");
            } else if(transactionResult == TransactionResult.CARD_NOT_SUPPORTED) {
                message = this.getLocalizedString("card_not_supported");
            } else if(transactionResult == TransactionResult.MISSING_MANDATORY_DATA) {
                message = this.getLocalizedString("missing_mandatory_data");
            } else if(transactionResult == TransactionResult.NO_EMV_APPS) {
                message = this.getLocalizedString("no_emv_apps");
            } else if(transactionResult == TransactionResult.INVALID_ICC_DATA) {
                message = this.getLocalizedString("invalid_icc_data");
            } else if(transactionResult == TransactionResult.CONDITION_NOT_SATISFIED) {
                message = this.getLocalizedString("condition_not_satisfied");
            } else if(transactionResult == TransactionResult.APPLICATION_BLOCKED) {
                message = this.getLocalizedString("application_blocked");
            } else if(transactionResult == TransactionResult.ICC_CARD_REMOVED) {
                message = this.getLocalizedString("icc_card_removed");
            }
        }

        // data must not be null, because get is called on it. Receipt data is appended after a
        // newline, even when the result message is empty.
        if(data.get("receiptData") != null) {
            message = message + "\n" + this.getLocalizedString("receipt_data") + (String)data.get("receiptData");
        }

        Logger.debug((new StringBuilder()).append("WalkerReader onReturnTransactionResult: ").append(message).toString());
    }

    /**
     * Only logs; batch data is not read or forwarded.
     */
    @Override
    public final void onReturnBatchData() {
        Logger.debug("WalkerReader onReturnBatchData");
    }

    /**
     * Only logs; reversal data is not read or forwarded.
     */
    @Override
    public final void onReturnReversalData() {
        Logger.debug("WalkerReader onReturnReversalData");
    }

    /**
     * On success it logs the ATR and its length. The "ksn:" line is always written without a
     * value.
     */
    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String atr, int atrLength) {
        if(isSuccess) {
            String content = "";
            String header = (new StringBuilder()).append(content).append("onReturnPowerOnIccResult :\n").toString();
            String withKsn;
            String withAtr = (withKsn = header + "ksn: \n") + "atr: " + atr + "\n";
            String withAtrLength = withAtr + "atrLength: " + atrLength + "\n";
            Logger.debug((new StringBuilder()).append("WalkerReader onReturnPowerOnIccResult:").append(withAtrLength).toString());
        } else {
            Logger.debug("WalkerReader onReturnPowerOnIccResult: Failed");
        }

    }

    /**
     * Only logs the outcome of powering the chip card off.
     */
    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnPowerOffIccResult:").append(isSuccess).toString());
    }

    /**
     * Only logs the APDU response, or failure.
     */
    @Override
    public final void onReturnApduResult(boolean isSuccess, String apdu) {
        if(isSuccess) {
            Logger.debug((new StringBuilder()).append("WalkerReader onReturnApduResult: Success - ").append(apdu).toString());
        } else {
            Logger.debug("WalkerReader onReturnApduResult: Fail");
        }

    }

    /**
     * Only logs the chip card data, or failure.
     */
    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        if(isSuccess) {
            Logger.debug((new StringBuilder()).append("WalkerReader onReturnEmvCardDataResult: Success - ").append(cardData).toString());
        } else {
            Logger.debug("WalkerReader onReturnEmvCardDataResult: Fail");
        }

    }

    /**
     * Only logs the NFC exchange status and response.
     */
    @Override
    public final void onReturnNfcDataResult(NfcDataExchangeStatus status, String response, int responseLength) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnNfcDataResult: nfcDataExchangeStatus: ").append(status).append(",response: ").append(response).append(",responseLength: ").append(responseLength).toString());
    }

    /**
     * Only logs whether NFC power-off succeeded.
     */
    @Override
    public final void onReturnPowerOffNfcResult(boolean isSuccess) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnPowerOffNfcResult: isSuccess: ").append(isSuccess).toString());
    }

    /**
     * Only logs the NFC power-on result and its data.
     */
    @Override
    public final void onReturnPowerOnNfcResult(boolean isSuccess, String data, int dataLength) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnPowerOnNfcResult: isSuccess: ").append(isSuccess).append(",data: ").append(data).append(",dataLength: ").append(dataLength).toString());
    }

    /**
     * Answer to getKsn from requestKsn or onAutoConfigCompleted. A non-empty PIN KSN is taken as
     * proof that the reader responds: a compatibility level is saved and the listener is told the
     * reader type.
     */
    @Override
    public final void onReturnKsn(Hashtable ksnData) {
        Logger.debug("WalkerReader onReturnKsn");
        // Missing keys become empty strings, so pinKsn is never null and the empty check below
        // decides on its own.
        String pinKsn = ksnData.get("pinKsn") == null?"":(String)ksnData.get("pinKsn");
        String trackKsn = ksnData.get("trackKsn") == null?"":(String)ksnData.get("trackKsn");
        String emvKsn = ksnData.get("emvKsn") == null?"":(String)ksnData.get("emvKsn");
        String uid = ksnData.get("uid") == null?"":(String)ksnData.get("uid");
        String csn = ksnData.get("csn") == null?"":(String)ksnData.get("csn");
        StringBuilder builder;
        (builder = new StringBuilder()).append(this.getLocalizedString("pin_ksn") + pinKsn + "\n");
        builder.append(this.getLocalizedString("track_ksn") + trackKsn + "\n");
        builder.append(this.getLocalizedString("emv_ksn") + emvKsn + "\n");
        builder.append(this.getLocalizedString("uid") + uid + "\n");
        builder.append(this.getLocalizedString("csn") + csn + "\n");
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnKsn: ").append(builder.toString()).toString());
        // The record is made only when a PIN KSN was returned; otherwise the method ends after
        // logging.
        if(pinKsn != null && !pinKsn.isEmpty()) {
            SharedPreferences.Editor editor = this.appContext.getSharedPreferences("com.valvonix.sdk", 0).edit();
            // Level 2 records that auto-configuration was applied or attempted in this session,
            // and level 1 that the reader answered without it. onAutoConfigCompleted also writes 2
            // on its own for custom settings.
            if(this.autoConfigDone) {
                editor.putInt("walker_compatibility", 2);
            } else {
                editor.putInt("walker_compatibility", 1);
            }

            // apply writes the preferences asynchronously, so the listener call below does not
            // wait for the disk write.
            editor.apply();
            this.listener.setReaderType(ReaderType.WALKER_READER);
        }
    }

    /**
     * Only logs the status of a terminal-setting update.
     */
    @Override
    public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnUpdateTerminalSettingResult: TerminalSettingStatus").append(status).toString());
    }

    /**
     * Only logs the status and value of a terminal-setting read.
     */
    @Override
    public final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String value) {
        Logger.debug((new StringBuilder()).append("WalkerReader onReturnReadTerminalSettingResult: TerminalSettingStatus").append(status).append(",value: ").append(value).toString());
    }

    /**
     * Only logs the offered applications; no selection is sent back to the controller.
     */
    @Override
    public final void onRequestSelectApplication(ArrayList applications) {
        Logger.debug((new StringBuilder()).append("WalkerReader onRequestSelectApplication: ").append(applications).toString());
    }

    /**
     * Answers the controller's amount request with fixed values: amount "1.00", no cashback,
     * currency code "840" and type GOODS. The amounts are passed as strings in that argument
     * order.
     */
    @Override
    public final void onRequestSetAmount() {
        Logger.debug("WalkerReader onRequestSetAmount");
        String amount = "1.00";
        String cashbackAmount = "0";
        TransactionType transactionType = TransactionType.GOODS;
        String currencyCode = "840";
        this.device.setAmount(amount, cashbackAmount, currencyCode, transactionType);
    }

    /**
     * Always confirms the ID check with true, without asking anyone.
     */
    @Override
    public final void onRequestVerifyID() {
        Logger.debug("WalkerReader onRequestVerifyID");
        this.device.sendVerifyIdResult(true);
    }

    /**
     * Only logs; no connectivity result is sent back.
     */
    @Override
    public final void onRequestCheckServerConnectivity() {
        Logger.debug("WalkerReader onRequestCheckServerConnectivity");
    }

    /**
     * Only logs; no online processing result is sent back.
     */
    @Override
    public final void onRequestOnlineProcess() {
        Logger.debug("WalkerReader onRequestOnlineProcess");
    }

    /**
     * Sends the current time as twelve digits (two-digit year, month, day, hours, minutes,
     * seconds) from Calendar.getInstance, so it uses the default time zone and locale.
     */
    @Override
    public final void onRequestTerminalTime() {
        Logger.debug("WalkerReader onRequestTerminalTime");
        SimpleDateFormat dateFormat = (new SimpleDateFormat("yyMMddHHmmss"));
        String terminalTime = dateFormat.format(Calendar.getInstance().getTime());
        this.device.sendTerminalTime(terminalTime);
    }

    /**
     * Maps each display prompt to a localized string and only logs it. Values not named in the
     * chain leave the text empty.
     */
    @Override
    public final void onRequestDisplayText(DisplayText displayText) {
        String text = "";
        if(displayText == DisplayText.AMOUNT) {
            text = this.getLocalizedString("amount");
        } else if(displayText == DisplayText.AMOUNT_OK_OR_NOT) {
            text = this.getLocalizedString("amount_ok");
        } else if(displayText == DisplayText.APPROVED) {
            text = this.getLocalizedString("approved");
        } else if(displayText == DisplayText.CALL_YOUR_BANK) {
            text = this.getLocalizedString("call_your_bank");
        } else if(displayText == DisplayText.CANCEL_OR_ENTER) {
            text = this.getLocalizedString("cancel_or_enter");
        } else if(displayText == DisplayText.CARD_ERROR) {
            text = this.getLocalizedString("card_error");
        } else if(displayText == DisplayText.DECLINED) {
            text = this.getLocalizedString("decline");
        } else if(displayText == DisplayText.ENTER_AMOUNT) {
            text = this.getLocalizedString("enter_amount");
        } else if(displayText == DisplayText.ENTER_PIN) {
            text = this.getLocalizedString("enter_pin");
        } else if(displayText == DisplayText.INCORRECT_PIN) {
            text = this.getLocalizedString("incorrect_pin");
        } else if(displayText == DisplayText.INSERT_CARD) {
            text = this.getLocalizedString("insert_card");
        } else if(displayText == DisplayText.NOT_ACCEPTED) {
            text = this.getLocalizedString("not_accepted");
        } else if(displayText == DisplayText.PIN_OK) {
            text = this.getLocalizedString("pin_ok");
        } else if(displayText == DisplayText.PLEASE_WAIT) {
            text = this.getLocalizedString("wait");
        } else if(displayText == DisplayText.PROCESSING_ERROR) {
            text = this.getLocalizedString("processing_error");
        } else if(displayText == DisplayText.REMOVE_CARD) {
            text = this.getLocalizedString("remove_card");
        } else if(displayText == DisplayText.USE_CHIP_READER) {
            text = this.getLocalizedString("use_chip_reader");
        } else if(displayText == DisplayText.USE_MAG_STRIPE) {
            text = this.getLocalizedString("use_mag_stripe");
        } else if(displayText == DisplayText.TRY_AGAIN) {
            text = this.getLocalizedString("try_again");
        } else if(displayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
            text = this.getLocalizedString("refer_payment_device");
        } else if(displayText == DisplayText.TRANSACTION_TERMINATED) {
            text = this.getLocalizedString("transaction_terminated");
        } else if(displayText == DisplayText.TRY_ANOTHER_INTERFACE) {
            text = this.getLocalizedString("try_another_interface");
        } else if(displayText == DisplayText.ONLINE_REQUIRED) {
            text = this.getLocalizedString("online_required");
        } else if(displayText == DisplayText.PROCESSING) {
            text = this.getLocalizedString("processing");
        } else if(displayText == DisplayText.WELCOME) {
            text = this.getLocalizedString("welcome");
        } else if(displayText == DisplayText.PRESENT_ONLY_ONE_CARD) {
            text = this.getLocalizedString("present_one_card");
        } else if(displayText == DisplayText.CAPK_LOADING_FAILED) {
            text = this.getLocalizedString("capk_failed");
        } else if(displayText == DisplayText.LAST_PIN_TRY) {
            text = this.getLocalizedString("last_pin_try");
        }

        // Two log lines are written: a fixed marker, then the resolved text.
        Logger.debug("WalkerReader onRequestDisplayText");
        Logger.debug((new StringBuilder()).append("WalkerReader onRequestDisplayText : ").append(text).toString());
    }

    /**
     * Only logs; there is no display state to clear here.
     */
    @Override
    public final void onRequestClearDisplay() {
        Logger.debug("WalkerReader onRequestClearDisplay");
    }

    /**
     * Only logs; no confirmation is sent back.
     */
    @Override
    public final void onRequestFinalConfirm() {
        Logger.debug("WalkerReader onRequestFinalConfirm");
    }

    /**
     * Forwards auto-configuration progress to the listener's sendSwipeTimeout as a whole number.
     * The cast truncates, so 42.7 becomes 42.
     */
    @Override
    public final void onAutoConfigProgressUpdate(double percentage) {
        Logger.debug((new StringBuilder()).append("WalkerReader onAutoConfigProgressUpdate: %").append(percentage).toString());
        this.listener.sendSwipeTimeout((int)percentage);
    }

    /**
     * Marks auto-configuration done, resets the listener's card data, saves or clears the
     * settings, and then asks for the KSN. The reply in onReturnKsn confirms the reader and sets
     * the reader type.
     */
    @Override
    public final void onAutoConfigCompleted(boolean isDefaultSettings, String configSettings) {
        Logger.debug("WalkerReader onAutoConfigCompleted");
        this.autoConfigDone = true;
        this.listener.resetCardData();
        SharedPreferences.Editor editor = this.appContext.getSharedPreferences("com.valvonix.sdk", 0).edit();
        // Default settings clear every key in the preferences file, not only the
        // auto-configuration ones, so connectDevice finds no stored string next time.
        if(isDefaultSettings) {
            editor.clear().apply();
        } else {
            try {
                // The custom settings are stored under the key that connectDevice reads, so the
                // next connect applies them without running auto-configuration again.
                editor.putInt("walker_compatibility", 2);
                editor.putString("walker_config_settings", configSettings);
                editor.apply();
                Logger.debug("WalkerReader saving config settings...");
            } catch (Exception e) {
                Logger.debug("WalkerReader error saving config settings");
            }
        }

        WalkerReader walkerReader = this;
        Logger.debug("WalkerReader getKsn");
        // Same call as requestKsn; because autoConfigDone is already true, onReturnKsn records
        // level 2.
        walkerReader.device.getKsn();
    }

    /**
     * Any auto-configuration error marks the process done, so a later TIMEOUT in onError will not
     * start it again.
     */
    @Override
    public final void onAutoConfigError(AutoConfigError autoConfigError) {
        this.autoConfigDone = true;
        // An unsupported phone resumes the connection and also asks the listener for reader
        // status. An interruption only resumes the connection, and other errors change no more
        // than the flag.
        if(autoConfigError == AutoConfigError.PHONE_NOT_SUPPORTED) {
            Logger.debug("WalkerReader onAutoConfigError: Phone not supported");
            this.listener.resumeConnect();
            this.listener.requestReaderStatus();
        } else if(autoConfigError == AutoConfigError.INTERRUPTED) {
            Logger.debug("WalkerReader onAutoConfigError: Interrupted");
            this.listener.resumeConnect();
        }

    }

    /**
     * Both LOW and CRITICALLY_LOW call Reader's static onConnectCallback; any other status is only
     * logged.
     */
    @Override
    public final void onBatteryLow(BatteryStatus batteryStatus) {
        Logger.debug((new StringBuilder()).append("WalkerReader onBatteryLow:").append(batteryStatus).toString());
        if(batteryStatus == BatteryStatus.LOW) {
            Reader reader = this.listener;
            Reader.onConnectCallback();
        } else if(batteryStatus == BatteryStatus.CRITICALLY_LOW) {
            Reader reader = this.listener;
            Reader.onConnectCallback();
        }

    }

    /**
     * Chooses a localized message for each error and, for some errors, tells the listener to retry
     * the connection. The message is only logged.
     */
    @Override
    public final void onError(ControllerError error) {
        String message = "";
        // CMD_NOT_AVAILABLE, UNKNOWN, CRC_ERROR and COMM_ERROR retry the connection. The other
        // errors named here only set the message.
        if(error == ControllerError.CMD_NOT_AVAILABLE) {
            message = this.getLocalizedString("command_not_available");
            this.listener.retryConnect();
        } else if(error == ControllerError.TIMEOUT) {
            message = this.getLocalizedString("device_no_response");
            if(this.autoConfigEnabled) {
                if(this.listener.hasAutoConfigHandler()) {
                    if(!this.autoConfigDone && this.autoConfigAllowed) {
                        Logger.debug("WalkerReader: Starting AutoConfigProcess");
                        // Progress and results come back through onAutoConfigProgressUpdate, then
                        // onAutoConfigCompleted or onAutoConfigError.
                        this.device.startAutoConfig();
                    } else {
                        Logger.debug("WalkerReader: AutoConfig has already ran");
                        this.listener.requestReaderStatus();
                    }
                } else {
                    // No handler on the listener means this timeout only produces a log line; no
                    // retry or status request follows.
                    Logger.debug("WalkerReader: AutoConfig cannot run");
                }
            } else {
                this.listener.retryConnect();
            }
        } else if(error == ControllerError.DEVICE_RESET) {
            message = this.getLocalizedString("device_reset");
        } else if(error == ControllerError.UNKNOWN) {
            message = this.getLocalizedString("unknown_error");
            this.listener.retryConnect();
        } else if(error == ControllerError.DEVICE_BUSY) {
            message = this.getLocalizedString("device_busy");
        } else if(error == ControllerError.INPUT_OUT_OF_RANGE) {
            message = this.getLocalizedString("out_of_range");
        } else if(error == ControllerError.INPUT_INVALID_FORMAT) {
            message = this.getLocalizedString("invalid_format");
        } else if(error == ControllerError.INPUT_ZERO_VALUES) {
            message = this.getLocalizedString("zero_values");
        } else if(error == ControllerError.INPUT_INVALID) {
            message = this.getLocalizedString("input_invalid");
        } else if(error == ControllerError.CASHBACK_NOT_SUPPORTED) {
            message = this.getLocalizedString("cashback_not_supported");
        } else if(error == ControllerError.CRC_ERROR) {
            message = this.getLocalizedString("crc_error");
            this.listener.retryConnect();
        } else if(error == ControllerError.COMM_ERROR) {
            message = this.getLocalizedString("comm_error");
            this.listener.retryConnect();
        }

        Logger.debug((new StringBuilder()).append("WalkerReader onError: ").append(message).toString());
    }

    /**
     * Only logs; device stays set, so a later call still uses the same controller.
     */
    @Override
    public final void onPowerDown() {
        Logger.debug("WalkerReader onPowerDown");
    }

    /**
     * Only logs; no retry or listener call follows.
     */
    @Override
    public final void onNoDeviceDetected() {
        Logger.debug("WalkerReader no device detected");
    }

    /**
     * Only logs; plug state is read on demand through isDevicePlugged instead.
     */
    @Override
    public final void onDevicePlugged() {
        Logger.debug("WalkerReader onDevicePlugged");
    }

    /**
     * Only logs; startCardCheck checks the plug state itself before each card check.
     */
    @Override
    public final void onDeviceUnplugged() {
        Logger.debug("WalkerReader onDeviceUnplugged");
    }

    /**
     * Looks up a string resource by name through ResourceHelper, then resolves it with
     * Context.getString. An id that matches no resource makes getString throw
     * Resources.NotFoundException.
     */
    private String getLocalizedString(String name) {
        return this.appContext.getString(ResourceHelper.getResourceId(this.appContext, "string", name));
    }
}
