/*
 * Connects a card-reader library (CardReader) to an app-side Reader listener. It owns the
 * CardReader instance, forwards setup, connect, KSN and teardown calls to it, and turns the
 * library's ReaderHolder callbacks into listener calls, a Card object or log lines. startWalker
 * must run first, because it creates the reader the other calls use, and it may load a stored
 * configuration from the "com.valvonix.sdk" preferences file. That file and the configApplied flag
 * are shared by startup, auto-config, error and KSN handling. Together they decide whether a
 * timeout starts auto-configuration and which compatibility value is saved once a PIN KSN arrives.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalravik.calibrate.CalibrationStatus;
import com.dalravik.calibrate.CardReader;
import com.dalravik.calibrate.CommandData;
import com.dalravik.calibrate.CommandRequest;
import com.dalravik.calibrate.ErrorCode;
import com.dalravik.calibrate.ReaderHolder;
import com.dalravik.calibrate.ResponseData;
import com.dalravik.calibrate.TransactionType;
import com.valvonix.config.ConfigProfile;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ResourceUtil;

import sdk.util.logging.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Every ReaderHolder callback is implemented here; many only log a localized message, and the rest
 * notify the listener or send a follow-up command to the reader.
 */
public final class WalkerReader implements ReaderHolder {

    /**
     * Receives all outcomes: cards, cancellations, retry or stop requests, reader type and
     * auto-config progress.
     */
    private Reader listener;
    
    private Context context;
    /**
     * Null until startWalker runs and again after stopWalker; checkWalkerConnection, requestKsn
     * and several callbacks dereference it without a null check.
     */
    private CardReader walker;
    /**
     * Fixed at construction; when false, a TIMEOUT error asks the listener to reconnect instead of
     * considering auto-configuration.
     */
    private boolean autoConfigOnTimeout = false;
    /**
     * Set once a stored config is loaded, auto-config finishes, or auto-config fails; once true, a
     * later timeout never starts auto-config again, and a PIN KSN is recorded with compatibility
     * 2.
     */
    private boolean configApplied = false;
    /**
     * No shown code assigns this after initialization, so only configApplied and the listener flag
     * gate auto-config.
     */
    private boolean autoConfigAllowed = true;

    /**
     * Only stores its arguments; no reader exists until startWalker is called.
     */
    public WalkerReader(Context context, Reader listener, boolean autoConfigOnTimeout) {
        this.context = context;
        this.listener = listener;
        this.autoConfigOnTimeout = autoConfigOnTimeout;
    }

    /**
     * When the library reports a device, connecting needs a reader from startWalker; when it
     * reports none, the listener is told to stop connecting and nothing is sent to the reader.
     */
    public final void checkWalkerConnection() {
        boolean walkerAvailable = CardReader.isAvailable();
        if (walkerAvailable) {
            this.walker.connect();
        } else {
            this.listener.stopConnecting();
        }
    }

    /**
     * Results arrive asynchronously through onReturnKsn; the reader must already exist.
     */
    public final void requestKsn() {
        DebugLog.log("WalkerReader getKsn");
        this.walker.getKsn();
    }

    /**
     * False both when startWalker has not run (or stopWalker has) and when the library reports no
     * device, so callers can check this before the reader-dependent methods.
     */
    public final boolean isWalkerReady() {
        boolean isReady = false;
        if (this.walker != null) {
            isReady = CardReader.isAvailable();
        }
        return isReady;
    }

    /**
     * Calling this again replaces the reader field with a new, initialized instance without
     * disconnecting or releasing the previous one.
     */
    public final void startWalker() {
        DebugLog.log("WalkerReader instantiated");

        this.walker = new CardReader(this.context, this);
        this.walker.initialize();

        // Profile checks decide what happens next: walker disabled stops the swipe; enabled but
        // not compatible only leaves the reader initialized; enabled and compatible tries the
        // stored config.
        ConfigProfile cp = new ConfigProfile(context);
        if(cp.isWalkerEnabled()) {
            if (cp.isWalkerCompatible()) {

                try {
                    SharedPreferences preferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
                    // Uses the same key that onAutoConfigCompleted writes; a missing key gives an
                    // empty string, which skips loading.
                    String configString = preferences.getString("walker_config_settings", "");

                    if (!configString.isEmpty()) {
                        this.walker.loadConfig(configString);
                        // Set only after loadConfig returns, so a config that throws leaves the
                        // flag false and a later timeout may still start auto-config.
                        this.configApplied = true;
                        DebugLog.log("WalkerReader setting config file...");
                    } else {
                        DebugLog.log("WalkerReader no config settings");
                    }

                } catch (Exception e) {
                    // Any exception from reading preferences or loading the config is swallowed
                    // here; startup continues with the reader already initialized.
                    DebugLog.log("WalkerReader setting config file failed");
                }
            }
        } else {
            this.listener.stopSwipe();
        }


    }

    /**
     * Safe to call repeatedly: after the first call the field is null and nothing happens;
     * callbacks that use the reader should not arrive afterwards.
     */
    public final void stopWalker() {
        if(this.walker != null) {
            this.walker.disconnect();
            this.walker.release();
            this.walker = null;
        }
    }

    // Layout: "52", KSN length (2 hex digits), KSN, track1 length (3 hex digits), track1, track2 length (3 hex digits), track2
    private static String buildEncryptedTrackData(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder();
        sb.append("52");
        // The KSN length is written in hex and padded only to two digits, e.g. a 20-character KSN
        // gives "14".
        String str4 = Integer.toHexString(str.length());
        if (str4.length() == 1) {
            str4 = new StringBuilder("0").append(str4).toString();
        }
        sb.append(str4);
        sb.append(str);
        // Track lengths are padded to three hex digits by two separate checks, e.g. length 5 gives
        // "5", then "05", then "005", and length 80 gives "50", then "050".
        String str5 = Integer.toHexString(str2.length());
        if (str5.length() == 1) {
            str5 = new StringBuilder("0").append(str5).toString();
        }
        if (str5.length() == 2) {
            str5 = new StringBuilder("0").append(str5).toString();
        }
        DebugLog.log(new StringBuilder("enc track1 hex: ").append(str5).toString());
        sb.append(str5);
        sb.append(str2);
        // Same padding as for track 1, so for a KSN "AB", track1 "C" and track2 "DEF" the result
        // is "52" + "02AB" + "001C" + "003DEF".
        String str6 = Integer.toHexString(str3.length());
        if (str6.length() == 1) {
            str6 = new StringBuilder("0").append(str6).toString();
        }
        if (str6.length() == 2) {
            str6 = new StringBuilder("0").append(str6).toString();
        }
        DebugLog.log(new StringBuilder("enc track2 hex: ").append(str6).toString());
        sb.append(str6);
        sb.append(str3);
        return sb.toString();
    }

    @Override
    public final void onWaitingForCard() {
        DebugLog.log("WalkerReader waitingForCard");
        this.listener.endSwipe();
    }

    @Override
    public final void onSwipeCompleted(Hashtable hashtable) {
        DebugLog.log("WalkerReader card swipe completed");
        try {
            // All values are read by key from the library's table and cast to String; a non-String
            // value throws ClassCastException and takes the catch path below.
            String str = (String) hashtable.get("maskedPAN");
            String str2 = (String) hashtable.get("expiryDate");
            String str3 = (String) hashtable.get("encTracks");
            String str4 = (String) hashtable.get("encTrack1");
            String str5 = (String) hashtable.get("encTrack2");
            String str6 = (String) hashtable.get("encTrack3");
            String str7 = (String) hashtable.get("cardHolderName");
            String str8 = (String) hashtable.get("ksn");
            Card walkerCard = null;
            // A card is built only when both encrypted tracks 1 and 2 are present and non-empty;
            // otherwise walkerCard stays null and the swipe is cancelled.
            if (str4 != null && !str4.isEmpty() && str5 != null && !str5.isEmpty()) {

                // The first four characters of the masked PAN choose the card type; a null or
                // shorter-than-four PAN throws here and is handled by the catch block.
                String prefix = str.substring(0, 4);
                String suffix = str.substring(str.length() - 4, str.length());
                // No space is placed before the suffix, so the suffix "1234" gives "**** ****
                // ****1234".
                String numberAsString = new StringBuilder("**** **** ****").append(suffix).toString();

                // A masked PAN ending in "0000" produces no card, which leads to cancelCard rather
                // than processCard.
                if(!suffix.equalsIgnoreCase("0000")) {
                    // The expiry is read as year then month, so "2512" gives year 25 and month 12;
                    // a non-numeric or short value throws and falls into the catch block.
                    Integer expMonth = Integer.valueOf(str2.substring(2, 4));
                    Integer expYear = Integer.valueOf(str2.substring(0, 2));

                    walkerCard = new Card(numberAsString, expMonth, expYear, "", str7, suffix, CardType.fromPrefix(prefix));

                    // The packed string orders the KSN first, then track 1, then track 2; track 3
                    // and the combined encTracks value are only logged.
                    String walkerCardData = buildEncryptedTrackData(str8, str4, str5);
                    walkerCard.setTrackData(walkerCardData);

                    DebugLog.log(new StringBuilder("*** WalkerReader track data *** \n track1: ").append(str4).append("\n track2: ").append(str5).append("\n track3: ").append(str6).append("\n encTracks: ").append(str3).toString());
                    DebugLog.log(new StringBuilder("WalkerReader cardData: ").append(buildEncryptedTrackData(str8, str4, str5)).toString());
                }
            }
            // Exactly one listener outcome follows a swipe with no exception: processCard with the
            // built card, or cancelCard.
            if (walkerCard == null) {
                this.listener.cancelCard();
            } else {
                this.listener.processCard(walkerCard);
            }
        } catch (Exception e) {
            DebugLog.log(new StringBuilder("Exception caught: ").append(e.getLocalizedMessage()).toString());
            this.listener.pauseSwipe();
        }
    }

    @Override
    public final void onFlagResult(boolean isPinKeyInjection) {
        this.listener.emptyHookTwo();
    }

    @Override
    public final void onKeyValueResult(String key, String value) {
        this.listener.emptyHookThree();
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable deviceInfo) {
        DebugLog.log("WalkerReader onReturnDeviceInfo");

        // Each field falls back to an empty string when absent so the summary never contains
        // "null".
        String aspsTrack1 = deviceInfo.get("isSupportedTrack1") == null ? "" : (String) deviceInfo.get("isSupportedTrack1");
        String aspsTrack2 = deviceInfo.get("isSupportedTrack2") == null ? "" : (String) deviceInfo.get("isSupportedTrack2");
        String aspsTrack3 = deviceInfo.get("isSupportedTrack3") == null ? "" : (String) deviceInfo.get("isSupportedTrack3");
        String bootloaderVersion = deviceInfo.get("bootloaderVersion") == null ? "" : (String) deviceInfo.get("bootloaderVersion");
        String firmwareVersion = deviceInfo.get("firmwareVersion") == null ? "" : (String) deviceInfo.get("firmwareVersion");
        String isUsbConnected = deviceInfo.get("isUsbConnected") == null ? "" : (String) deviceInfo.get("isUsbConnected");
        String isCharging = deviceInfo.get("isCharging") == null ? "" : (String) deviceInfo.get("isCharging");
        String batteryLevel = deviceInfo.get("batteryLevel") == null ? "" : (String) deviceInfo.get("batteryLevel");
        String batteryPercentage = deviceInfo.get("batteryPercentage") == null ? "" : (String) deviceInfo.get("batteryPercentage");
        if (deviceInfo.get("hardwareVersion") != null) {
            deviceInfo.get("hardwareVersion");
        }

        String pinKsn = deviceInfo.get("pinKsn") == null ? "" : (String) deviceInfo.get("pinKsn");
        String trackKsn = deviceInfo.get("trackKsn") == null ? "" : (String) deviceInfo.get("trackKsn");
        String emvKsn = deviceInfo.get("emvKsn") == null ? "" : (String) deviceInfo.get("emvKsn");
        String uid = deviceInfo.get("uid") == null ? "" : (String) deviceInfo.get("uid");
        String csn = deviceInfo.get("csn") == null ? "" : (String) deviceInfo.get("csn");

        // The values are chained into one multi-line summary that is only logged; nothing is
        // stored or passed to the listener.
        String text = "";
        String bootloaderStr = text + "bootloader: "+bootloaderVersion+"\n";
        String firmwareStr = bootloaderStr + "firmware: "+firmwareVersion+"\n";
        String isUsbConnectedStr = firmwareStr + "usb connected: "+isUsbConnected+"\n";
        String isChargingStr = isUsbConnectedStr + "charging: "+isCharging+"\n";
        String batteryLevelStr = isChargingStr + "battery level: "+batteryLevel+"\n";
        String batteryPercentageStr = batteryLevelStr + "battery %: "+batteryPercentage+"\n";
        String track1SupporterStr = batteryPercentageStr + "track1 supporter: "+aspsTrack1+"\n";
        String track2SupporterStr = track1SupporterStr + "track2 supporter: "+aspsTrack2+"\n";
        String track3SupporterStr = track2SupporterStr + "track3 supporter: "+aspsTrack3+"\n";
        String pinKsnStr = track3SupporterStr + "pinKsn: "+pinKsn+"\n";
        String trackKsnStr = pinKsnStr + "trackKsn: "+trackKsn+"\n";
        String emvKsnStr = trackKsnStr + "emvKsn: "+emvKsn+"\n";
        String uidStr = emvKsnStr + "uid: "+uid+"\n";
        String csnStr = uidStr + "csn: "+csn+"\n";

        DebugLog.log(new StringBuilder("WalkerReader info: ").append(csnStr).toString());
    }
    
    @Override
    public final void onReturnTransactionResult(CommandRequest requestResult, Hashtable data) {
        DebugLog.log("WalkerReader onReturnTransactionResult");

        // Stays empty for APPROVED and for any result not listed below; the message is only
        // logged.
        String message = "";
        if (requestResult != CommandRequest.APPROVED) {
            if (requestResult == CommandRequest.TERMINATED) {
                message = this.getLocalizedString("transaction_terminated");
            } else if (requestResult == CommandRequest.DECLINED) {
                message = this.getLocalizedString("transaction_declined");
            } else if (requestResult == CommandRequest.CANCEL) {
                message = this.getLocalizedString("transaction_cancel");
            } else if (requestResult == CommandRequest.CAPK_FAIL) {
                message = this.getLocalizedString("transaction_capk_fail");
            } else if (requestResult == CommandRequest.NOT_ICC) {
                message = this.getLocalizedString("transaction_not_icc");
            } else if (requestResult == CommandRequest.CARD_BLOCKED) {
                message = this.getLocalizedString("transaction_card_blocked");
            } else if (requestResult == CommandRequest.DEVICE_ERROR) {
                message = this.getLocalizedString("transaction_device_error");
            } else if (requestResult == CommandRequest.CARD_NOT_SUPPORTED) {
                message = this.getLocalizedString("card_not_supported");
            } else if (requestResult == CommandRequest.MISSING_MANDATORY_DATA) {
                message = this.getLocalizedString("missing_mandatory_data");
            } else if (requestResult == CommandRequest.NO_EMV_APPS) {
                message = this.getLocalizedString("no_emv_apps");
            } else if (requestResult == CommandRequest.INVALID_ICC_DATA) {
                message = this.getLocalizedString("invalid_icc_data");
            } else if (requestResult == CommandRequest.CONDITION_NOT_SATISFIED) {
                message = this.getLocalizedString("condition_not_satisfied");
            } else if (requestResult == CommandRequest.APPLICATION_BLOCKED) {
                message = this.getLocalizedString("application_blocked");
            } else if (requestResult == CommandRequest.ICC_CARD_REMOVED) {
                message = this.getLocalizedString("icc_card_removed");
            }
        }

        // data must be non-null; the receipt line is appended after a newline even when the result
        // message is empty.
        if (data.get("receiptData") != null) {
            String receiptData = (String) data.get("receiptData");
            message += "\n" + this.getLocalizedString("receipt_data") + receiptData;
        }
        DebugLog.log(new StringBuilder("WalkerReader onReturnTransactionResult: ").append(message).toString());
    }

    @Override
    public final void onReturnBatchData() {
        DebugLog.log("WalkerReader onReturnBatchData");
    }

    @Override
    public final void onReturnReversalData() {
        DebugLog.log("WalkerReader onReturnReversalData");
    }

    @Override
    public final void onReturnKsn(Hashtable ksn) {
        DebugLog.log("WalkerReader onReturnKsn");

        // Missing entries become empty strings, so a missing pinKsn reaches the emptiness check
        // below as "".
        String pinKsn = ksn.get("pinKsn") == null ? "" : (String) ksn.get("pinKsn");
        String trackKsn = ksn.get("trackKsn") == null ? "" : (String) ksn.get("trackKsn");
        String emvKsn = ksn.get("emvKsn") == null ? "" : (String) ksn.get("emvKsn");
        String uid = ksn.get("uid") == null ? "" : (String) ksn.get("uid");
        String csn = ksn.get("csn") == null ? "" : (String) ksn.get("csn");

        String text = "";
        String pinkKsnStr = text + this.getLocalizedString("pin_ksn") + pinKsn+"\n";
        String trackKsnStr = pinkKsnStr + this.getLocalizedString("track_ksn") + trackKsn+"\n";
        String emvKsnStr = trackKsnStr + this.getLocalizedString("emv_ksn") + emvKsn+"\n";
        String uidStr = emvKsnStr + this.getLocalizedString("uid") + uid+"\n";
        String csnStr = uidStr + this.getLocalizedString("csn") + csn+"\n";

        DebugLog.log(new StringBuilder("WalkerReader ksn info: ").append(csnStr).toString());

        // Only a non-empty PIN KSN records compatibility and reader type; a reply with no PIN KSN
        // only logs.
        if(pinKsn != null && !pinKsn.isEmpty()) {
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // 2 when a stored or auto-generated config is in use, 1 otherwise
            if(this.configApplied) {
                editor.putInt("walker_compatibility", 2);
            }  else {
                editor.putInt("walker_compatibility", 1);
            }
            // apply() writes asynchronously, so another instance reading the same key right away
            // may briefly see the old value.
            editor.apply();
            // Sent after every non-empty PIN KSN, including the one requested at the end of
            // onAutoConfigCompleted.
            this.listener.setReaderType(3);
        }
    }

    @Override
    public final void onRequestSelectApplication() {
        DebugLog.log("WalkerReader onRequestSelectApplication");
    }

    @Override
    public final void onRequestSetAmount() {
        DebugLog.log("WalkerReader onRequestSetAmount");
        // The reader is given fixed literal arguments; this class keeps no amount of its own.
        this.walker.startTransaction("1.00", "0", "840", TransactionType.GOODS);
    }

    @Override
    public final void onRequestVerifyID() {
        DebugLog.log("WalkerReader onRequestVerifyID");
        this.walker.requestVerifyId(true);
    }

    @Override
    public final void onRequestCheckServerConnectivity() {
        DebugLog.log("WalkerReader onRequestCheckServerConnectivity");
    }

    @Override
    public final void onRequestOnlineProcess() {
        DebugLog.log("WalkerReader onRequestOnlineProcess");
    }

    @Override
    public final void onRequestTerminalTime() {
        DebugLog.log("WalkerReader onRequestTerminalTime");
        // Sends the current time as twelve digits (two each for year, month, day, hour, minute and
        // second), using the device's default time zone and locale.
        this.walker.setTerminalTime(new SimpleDateFormat("yyMMddHHmmss").format(Calendar.getInstance().getTime()));
    }

    @Override
    public final void onRequestDisplayText(CommandData cmdData) {
        // Values not matched below keep the empty message; the text is only logged and nothing is
        // shown to the user from here.
        String message = "";

        if (cmdData == CommandData.AMOUNT) {
            message = this.getLocalizedString("amount");
        } else if (cmdData == CommandData.AMOUNT_OK_OR_NOT) {
            message = this.getLocalizedString("amount_ok");
        } else if (cmdData ==  CommandData.APPROVED) {
            message = this.getLocalizedString("approved");
        } else if (cmdData == CommandData.CALL_YOUR_BANK) {
            message = this.getLocalizedString("call_your_bank");
        } else if (cmdData ==  CommandData.CANCEL_OR_ENTER) {
            message = this.getLocalizedString("cancel_or_enter");
        } else if (cmdData == CommandData.CARD_ERROR) {
            message = this.getLocalizedString("card_error");
        } else if (cmdData == CommandData.DECLINED) {
            message = this.getLocalizedString("decline");
        } else if (cmdData == CommandData.ENTER_AMOUNT) {
            message = this.getLocalizedString("enter_amount");
        } else if (cmdData == CommandData.ENTER_PIN) {
            message = this.getLocalizedString("enter_pin");
        } else if (cmdData == CommandData.INCORRECT_PIN) {
            message = this.getLocalizedString("incorrect_pin");
        } else if (cmdData == CommandData.INSERT_CARD) {
            message = this.getLocalizedString("insert_card");
        } else if (cmdData == CommandData.NOT_ACCEPTED) {
            message = this.getLocalizedString("not_accepted");
        } else if (cmdData == CommandData.PIN_OK) {
            message = this.getLocalizedString("pin_ok");
        } else if (cmdData == CommandData.PLEASE_WAIT) {
            message = this.getLocalizedString("wait");
        } else if (cmdData == CommandData.PROCESSING_ERROR) {
            message = this.getLocalizedString("processing_error");
        } else if (cmdData == CommandData.REMOVE_CARD) {
            message = this.getLocalizedString("remove_card");
        } else if (cmdData == CommandData.USE_CHIP_READER) {
            message = this.getLocalizedString("use_chip_reader");
        } else if (cmdData == CommandData.USE_MAG_STRIPE) {
            message = this.getLocalizedString("use_mag_stripe");
        } else if (cmdData == CommandData.TRY_AGAIN) {
            message = this.getLocalizedString("try_again");
        } else if (cmdData == CommandData.REFER_TO_YOUR_PAYMENT_DEVICE) {
            message = this.getLocalizedString("refer_payment_device");
        } else if (cmdData == CommandData.TRANSACTION_TERMINATED) {
            message = this.getLocalizedString("transaction_terminated");
        } else if (cmdData == CommandData.TRY_ANOTHER_INTERFACE) {
            message = this.getLocalizedString("try_another_interface");
        } else if (cmdData == CommandData.ONLINE_REQUIRED) {
            message = this.getLocalizedString("online_required");
        } else if (cmdData == CommandData.PROCESSING) {
            message = this.getLocalizedString("processing");
        } else if (cmdData == CommandData.WELCOME) {
            message = this.getLocalizedString("welcome");
        } else if (cmdData == CommandData.PRESENT_ONLY_ONE_CARD) {
            message = this.getLocalizedString("present_one_card");
        } else if (cmdData == CommandData.CAPK_LOADING_FAILED) {
            message = this.getLocalizedString("capk_failed");
        } else if (cmdData == CommandData.LAST_PIN_TRY) {
            message = this.getLocalizedString("last_pin_try");
        }


        DebugLog.log("WalkerReader onRequestDisplayText");
        DebugLog.log(new StringBuilder("WalkerReader onRequestDisplayText : ").append(message).toString());
    }

    @Override
    public final void onRequestClearDisplay() {
        DebugLog.log("WalkerReader onRequestClearDisplay");
    }

    @Override
    public final void onRequestFinalConfirm() {
        DebugLog.log("WalkerReader onRequestFinalConfirm");
    }

    @Override
    public final void onAutoConfigProgressUpdate(double progress) {
        DebugLog.log(new StringBuilder("WalkerReader onAutoConfigProgressUpdate: %").append(progress).toString());
        // The percentage is truncated, not rounded, when passed on, e.g. 42.7 becomes 42.
        this.listener.setTimeoutValue((int) progress);
    }

    @Override
    public final void onAutoConfigCompleted(boolean isDefaultSettings, String config) {
        DebugLog.log("WalkerReader onAutoConfigCompleted");
        // Set before the KSN request below, so the resulting onReturnKsn stores compatibility 2
        // and later timeouts do not restart auto-config.
        this.configApplied = true;
        this.listener.disconnectReader();

        SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();

        // Default settings clear every key in the preferences file, removing any saved config and
        // compatibility value; other results save the config for startWalker to load next time.
        if(isDefaultSettings) {
            edit.clear().apply();
        } else {
            try {

                edit.putInt("walker_compatibility", 2);
                edit.putString("walker_config_settings", config);
                edit.apply();
                DebugLog.log("WalkerReader saving config settings...");
            } catch (Exception e) {
                DebugLog.log("WalkerReader error saving config settings");
            }
        }
        DebugLog.log("WalkerReader getKsn");
        // Requested in both branches, so finishing auto-config always continues to a KSN read, and
        // a non-empty PIN KSN there sets the reader type.
        this.walker.getKsn();
    }

    @Override
    public final void onAutoConfigError(CalibrationStatus status) {
        // Marking the config as applied even on failure keeps a later timeout from starting
        // auto-config again; the next timeout stops the swipe instead.
        this.configApplied = true;
        // PHONE_NOT_SUPPORTED restarts then stops the swipe in that order; INTERRUPTED only
        // restarts it; any other status only sets the flag.
        if(status == CalibrationStatus.PHONE_NOT_SUPPORTED) {
            DebugLog.log("WalkerReader onAutoConfigError: Phone not supported");
            this.listener.restartSwipe();
            this.listener.stopSwipe();
        } else if (status == CalibrationStatus.INTERRUPTED) {
            DebugLog.log("WalkerReader onAutoConfigError: Interrupted");
            this.listener.restartSwipe();
        }
    }

    @Override
    public final void onBatteryLow(ResponseData batteryLevel) {
        DebugLog.log("WalkerReader onBatteryLow");
        // Both low levels trigger the same hook; any other level does nothing beyond the log line.
        if(batteryLevel == ResponseData.LOW) {
            listener.emptyHookOne();
        } else if (batteryLevel == ResponseData.CRITICALLY_LOW) {
            listener.emptyHookOne();
        }
    }

    @Override
    public final void onError(ErrorCode errorStatus) {

        // The localized text is only logged; each branch's listener action is what affects the
        // connection.
        String text = "";

        // CMD_NOT_AVAILABLE, UNKNOWN, CRC_ERROR and COMM_ERROR always ask the listener to
        // reconnect; the remaining codes other than TIMEOUT only log.
        if(errorStatus == ErrorCode.CMD_NOT_AVAILABLE) {
            text = this.getLocalizedString("command_not_available");
            this.listener.retryConnect();
        } else if (errorStatus == ErrorCode.TIMEOUT) {
            text = this.getLocalizedString("device_no_response");
            // With auto-config on timeout enabled, a TIMEOUT never triggers a reconnect; it starts
            // auto-config, stops the swipe, or just logs, depending on the checks below.
            if(this.autoConfigOnTimeout) {
                if (this.listener.autoConfigEnabled) {
                    // Auto-config runs at most once per instance: any path that sets configApplied
                    // sends later timeouts to stopSwipe.
                    if(!this.configApplied && this.autoConfigAllowed) {
                        DebugLog.log("WalkerReader: Starting AutoConfigProcess");
                        this.walker.startAutoConfig();
                    } else {
                        DebugLog.log("WalkerReader: AutoConfig has already ran");
                        this.listener.stopSwipe();
                    }
                } else {
                    DebugLog.log("WalkerReader: AutoConfig cannot run");
                }
            } else {
                // Without auto-config on timeout, a TIMEOUT is treated like the communication
                // errors and retries the connection.
                this.listener.retryConnect();
            }
        } else if (errorStatus == ErrorCode.DEVICE_RESET) {
            text = this.getLocalizedString("device_reset");
        } else if (errorStatus == ErrorCode.UNKNOWN) {
            text = this.getLocalizedString("unknown_error");
            this.listener.retryConnect();
        } else if (errorStatus == ErrorCode.DEVICE_BUSY) {
            text = this.getLocalizedString("device_busy");
        } else if (errorStatus == ErrorCode.INPUT_OUT_OF_RANGE) {
            text = this.getLocalizedString("out_of_range");
        } else if (errorStatus == ErrorCode.INPUT_INVALID_FORMAT) {
            text = this.getLocalizedString("invalid_format");
        } else if (errorStatus == ErrorCode.INPUT_ZERO_VALUES) {
            text = this.getLocalizedString("zero_values");
        } else if (errorStatus == ErrorCode.INPUT_INVALID) {
            text = this.getLocalizedString("input_invalid");
        } else if (errorStatus == ErrorCode.CASHBACK_NOT_SUPPORTED) {
            text = this.getLocalizedString("cashback_not_supported");
        } else if (errorStatus == ErrorCode.CRC_ERROR) {
            text = this.getLocalizedString("crc_error");
            this.listener.retryConnect();
        } else if (errorStatus == ErrorCode.COMM_ERROR) {
            text = this.getLocalizedString("comm_error");
            this.listener.retryConnect();
        }

        DebugLog.log(new StringBuilder("WalkerReader onError: ").append(text).toString());
    }

    @Override
    public final void onPowerDown() {
        DebugLog.log("WalkerReader powerDown");
    }

    @Override
    public final void onNoDeviceDetected() {
        DebugLog.log("WalkerReader no device detected");
    }

    @Override
    public final void onDevicePlugged() {
        DebugLog.log("WalkerReader device plugged in");
    }

    @Override
    public final void onDeviceUnplugged() {
        DebugLog.log("WalkerReader device unplugged");
    }

    /**
     * Looks up a string resource by its name at runtime, so each key passed in must exist as a
     * string resource in the app's package.
     */
    private String getLocalizedString(String key) {
        return this.context.getString(ResourceUtil.getResourceId(this.context, "string", key));
    }

}
