/*
 * Drives a card reader through magnetic-swipe and chip (EMV) payments, and passes each reader
 * event on to a ReaderCallbacks listener supplied by the host. The host first calls
 * initializeReader, which binds the shared static reader to this object as its listener. It then
 * calls beginTransaction or waitForSwipe; these set the state held in emvTransaction and call
 * checkCard. The reader answers through the CardReaderListener methods below, which branch on that
 * state and usually call checkCard again to keep polling. A chip card continues through
 * onEmvCardNumber, onRequestOnlineProcess and onReturnBatchData, and its final result is shown
 * only after both the reader outcome and the batch upload reply have been counted.
 */
package com.ralnenor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ralnenor.interfaces.ValvoNixPaymentHandler;
import com.ralnenor.interfaces.ValvoNixReaderRequestHandler;
import com.ralnenor.interfaces.ValvoNixRequestHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.CFEMVTransactionState;
import com.ralnenor.models.Card;
import com.ralnenor.models.ValvoNix;
import com.ralnenor.models.ValvoNixError;
import com.ralnenor.models.Charge;
import com.ralnenor.util.CardType;
import com.ralnenor.util.ConnectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the reader's listener, so every reader event arrives here. Many callbacks only log;
 * the ones that act read or update the fields below.
 */
public final class CardReaderManager implements CardReader.CardReaderListener {

    /**
     * Prefix for every log line, built from the runtime class name.
     */
    private final String tag = "[" + getClass().getSimpleName() + "] - ";

    /**
     * Static, so one reader is shared by every instance of this class. initializeReader replaces
     * it and destroyReader sets it to null. After that, methods that use it without a null check
     * throw NullPointerException.
     */
    private static CardReader reader;
    /**
     * Host listener that receives every user-facing message and result. onBatteryLow2 is the only
     * place that checks it for null.
     */
    private ReaderCallbacks callbacks;

    private final ConfigStore configStore;

    /**
     * Set once a reader configuration is in effect: loaded from preferences in initializeReader,
     * produced by auto-config, or after any auto-config error. While it is set, runAutoConfig
     * reports DEVICE_NOT_SUPPORTED instead of starting, and onKsnResult records compatibility 2
     * rather than 1.
     */
    private boolean configApplied = false;

    private final Context context;

    /**
     * CAPK list from the last onCapkList, which is static like the reader. It is walked one entry
     * at a time using capkIndex.
     */
    private static List<CapkEntry> capkList;

    /**
     * True while the manager expects the card to be taken out. onCardCheckResult ignores card
     * results while it is set, and onWaitingForCard2 schedules onCardRemoved, which clears it.
     */
    private boolean waitingForCardRemoval = false;

    /**
     * Delays the call to onCardRemoved. Each onCardCheckResult cancels a pending call, so a fresh
     * card result takes priority over the delayed removal handling.
     */
    private final CallbackScheduler cardRemovalScheduler = new CallbackScheduler();

    /**
     * Track KSN from the latest onKsnResult, passed to showStatus.
     */
    private String lastTrackKsn = "";

    /**
     * Filled by onReaderInfo with the reported firmware version, or an empty string when the
     * reader leaves it out.
     */
    private String firmwareVersion = null;

    /**
     * Taken from the constructor. When true, a reader TIMEOUT error starts auto-config instead of
     * showing DEVICE_TIMEOUT.
     */
    private boolean retryOnTimeout = false;

    /**
     * Read by onPowerDown. While it is true and processingOnline is false, a power-down goes to
     * showCardRemoved instead of restarting the card check.
     */
    private boolean swipeTimeoutEnabled = true;

    /**
     * Extra values from beginTransaction, handed to processOnlineTlv with the online request.
     */
    private HashMap<String,Object> transactionParams = null;

    /**
     * Application chosen for a multi-application chip card, or -1 when none has been chosen. Once
     * it is set, onRequestSelectApplication reuses it instead of asking the host again.
     * beginTransaction resets it; restartEmvTransaction does not.
     */
    private int selectedAppIndex;

    /**
     * Counts KSN requests in the current busy-retry cycle. requestKsn increments it; onKsnResult
     * and the final busy error reset it to zero.
     */
    private int busyRetryCount = 0;

    /**
     * Number of NOT_ICC results seen while waiting for a dip since beginTransaction. The third one
     * switches the transaction to FALLBACK.
     */
    private int notIccCount = 0;

    /**
     * Delays the repeated requestKsn after a DEVICE_BUSY error.
     */
    private final CallbackScheduler busyRetryScheduler = new CallbackScheduler();

    private boolean autoConfigAllowed = true;

    private CardReader.InterfaceType swipeOrInsertMode = CardReader.InterfaceType.SWIPE_OR_INSERT;

    /**
     * Holds the state of the current payment together with its amount, charge and card details.
     * Nearly every callback branches on its state.
     */
    private EmvTransaction emvTransaction;

    /**
     * Checked by onPowerDown. It is set true around beginChipTransaction and cleared afterwards,
     * but it stays true when an inserted card arrives in any other state.
     */
    private boolean processingOnline = false;

    /**
     * Counts how many times a transaction result has arrived, either from the
     * reader or from the batch data upload.
     */
    private int transactionResultCount = 0;

    /**
     * Receiver for request results. onCapkDetail is the only callback here that passes data to it.
     */
    private ValvoNixReaderRequestHandler requestHandler;

    /**
     * Host-side receiver for every message, card, result and error this manager produces. It also
     * answers isAutoConfigNeeded, which runAutoConfig asks before starting.
     */
    public interface ReaderCallbacks {
        void showMessage(CFEMVMessage message);
        void showCardEvent(EmvReaderState cardEvent);
        void showCapkList(List<CapkEntry> capkList);
        void showTransactionResult(CFEMVMessage result, Charge charge, Boolean signatureRequired);

        void resetCardState();
        void promptCardInsert();
        void finishTransaction();
        void onAutoConfigDone();
        void onAutoConfigFailed();

        void onKsnStored();
        void onTransactionStarted();
        void onTransactionCancelled();

        /**
         * Consulted by runAutoConfig. When it returns false, runAutoConfig only logs and does
         * nothing else.
         */
        boolean isAutoConfigNeeded();

        void showApplicationChoices(ArrayList<String> appChoices);
        void showTransactionSummary(String type, String lastFourDigits, String cardType);
        void showCard(Card newCard);

        void showStatus(String status);
        void clearStatus();

        void showProgress(int progress);
        void showSwipeFailed();
        void showRequireDip();
        @SuppressWarnings("WeakerAccess") void showLowBattery();
        void showCardRemoved();
        @SuppressWarnings("WeakerAccess") void showError(ValvoNixError error);
    }

    /**
     * Starts with an EmvTransaction that has no amount and with no application selected, and
     * stores the retry-on-timeout choice. It does not create a reader, so initializeReader must
     * run before any method that uses one.
     */
    public CardReaderManager(Context context, boolean retryRequired, ReaderCallbacks callbacks) {
        this.context = context;
        emvTransaction = new EmvTransaction(context);
        this.callbacks = callbacks;
        configStore = new ConfigStore(context);
        retryOnTimeout = retryRequired;
        selectedAppIndex = -1;
    }

    @SuppressWarnings("WeakerAccess")
    public void ensureReaderReady() {
        if (!reader.isDevicePresent()) {
            callbacks.resetCardState();
            return;
        }

        waitForSwipe();
    }

    @SuppressWarnings("WeakerAccess")
    public void requestKsn() {
        if(reader == null) return;

        busyRetryCount++;
        Logger.debug(tag + "getKsn");
        reader.requestKsn();
    }

    @SuppressWarnings("WeakerAccess")
    public void requestCapkList(ValvoNixReaderRequestHandler handler) {
        Logger.verbose(tag + "getCAPKList");
        requestHandler = handler;
        reader.requestCapkList();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isReaderReady() {
        // Returns false both before initializeReader and after destroyReader.
        if(reader == null) return false;
        return reader.isDevicePresent();
    }

    @SuppressWarnings("WeakerAccess")
    public void setSwipeTimeoutOverride(boolean enableTimeout) {
        Logger.debug(tag + "override swipe timeout: " + enableTimeout);
        swipeTimeoutEnabled = enableTimeout;
    }

    @SuppressWarnings("WeakerAccess")
    public void beginTransaction(double chargeAmount, HashMap extraParams) {
        transactionParams = extraParams;
        notIccCount = 0;
        transactionResultCount = 0;
        selectedAppIndex = -1;

        // The merchant account type chooses between the chip and swipe flows. The same check
        // appears in restartEmvTransaction and in the ICC card case.
        if(ValvoNix.getInstance().isEMVMerchantAccount()) {
            emvTransaction = new EmvTransaction(context, chargeAmount, extraParams);
            emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            reader.checkCard();
        } else {
            waitForSwipe();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void restartEmvTransaction() {
        if(ValvoNix.getInstance().isEMVMerchantAccount()) {
            emvTransaction = emvTransaction.copy();
            // Reset so that the next reader outcome and the next batch reply are paired from
            // scratch.
            transactionResultCount = 0;
            emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            reader.checkCard();
        } else {
            waitForSwipe();
        }
    }

    @SuppressWarnings("WeakerAccess") public void waitForSwipe() {
        // Changes only the state of the current transaction, so an EMV transaction keeps its
        // amount and card details.
        emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_SWIPE);
        callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
        reader.checkCard();
    }

    @SuppressWarnings("WeakerAccess") public void markFailedCardDip() {
        // Flags that the card must come out before anything else. Card check results are ignored
        // until onCardRemoved clears the flag.
        Logger.debug(tag + "failedCardDip");
        waitingForCardRemoval = true;
        reader.checkCard();
    }

    /**
     * Runs from the delayed task in onWaitingForCard2 and from onRequestDisplayText when the
     * reader asks for a card. If a removal was expected, it prompts for the next step according to
     * the state and polls again. If not, it treats the removal as an interrupted chip read: it
     * resets the reader, restarts the EMV transaction and reports ICC_CARD_REMOVED.
     */
    public void onCardRemoved() {
        Logger.debug(tag + "cardRemoved(): waitingForCardRemoval = " + waitingForCardRemoval);
        if(waitingForCardRemoval) {
            waitingForCardRemoval = false;

            // States other than these three show no prompt but still continue to
            // onTransactionStarted and polling.
            if(emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                callbacks.showMessage(CFEMVMessage.USE_CHIP_READER);
            }else if(emvTransaction.getState() == CFEMVTransactionState.ERRORED_OUT) {
                callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
            }else if(emvTransaction.getState() == CFEMVTransactionState.FALLBACK) {
                callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
            }

            callbacks.onTransactionStarted();
            // The reader may have been destroyed before this delayed call runs; the resulting
            // NullPointerException is only logged.
            try {
                reader.checkCard();
            }catch (NullPointerException npe) {
                Logger.debug(tag + "cardRemoved: Error calling checkCard: "+ npe.getLocalizedMessage());
            }
        }else {
            // reset the reader so the transaction can start over
            // when the card is swiped or inserted.
            reader.reset();
            restartEmvTransaction();
            callbacks.showTransactionResult(CFEMVMessage.ICC_CARD_REMOVED, null, false);
        }
    }

    /**
     * Stores the index so that a repeat request from the reader in the same transaction is
     * answered without asking the host.
     */
    @SuppressWarnings("WeakerAccess") public void selectApplication(int chosenApp) {
        Logger.debug("********** selectApplication (applicationSelection - "+ chosenApp +") **********");
        this.selectedAppIndex = chosenApp;
        reader.selectApplication(chosenApp);
    }

    /**
     * Any previous reader is released first, so only one instance is listening. A saved
     * configuration string, written by onAutoConfigCompleted, is applied only when the device
     * supports saved configs and the string is non-empty. Applying it sets configApplied, which
     * stops runAutoConfig from starting later. Errors while reading or applying it are logged and
     * do not set the flag.
     */
    @SuppressWarnings("WeakerAccess") public void initializeReader() {
        Logger.debug(tag + "initializeReader");
        if(reader != null) reader.release();

        // Registers this manager as the listener that receives every callback below.
        reader = CardReader.getInstance(context, this);
        reader.start();
        reader.setActive(true);

        DeviceSupportChecker supportChecker = new DeviceSupportChecker(context);
        if(supportChecker.isSupported()) {
            if(supportChecker.supportsSavedConfig()) {
                try {
                    SharedPreferences prefs = this.context.getSharedPreferences(
                            "com.valvonix.sdk", Context.MODE_PRIVATE);
                    String settings = prefs.getString("walker_config_settings", "");
                    // The empty default means nothing was saved, so the reader keeps its own
                    // settings.
                    if(!settings.isEmpty()) {
                        reader.applyConfig(settings);
                        configApplied = true;
                        Logger.debug(tag + "setting config file...");
                    }
                    else {
                        Logger.debug(tag + "no config settings");
                    }
                } catch (Exception e) {
                    Logger.debug(tag + "setting config file failed");
                }
            }
        }else {
            callbacks.showError(ValvoNixError.DEVICE_NOT_SUPPORTED);
        }
    }

    /**
     * Shuts the reader down, stops reading and clears the shared reference. A NullPointerException
     * during this is logged, with its message when it has one.
     */
    @SuppressWarnings("WeakerAccess") public void destroyReader() {
        Logger.debug(tag + "destroy");
        try {
            if (reader != null) {
                reader.shutdown();
                reader.setActive(false);
                reader.stopReading();
                reader = null;
            }
        }catch (NullPointerException npe) {
            if(npe.getMessage() != null && npe.getMessage().length() > 0) Logger.debug(npe.getMessage());
            else Logger.debug(tag + "failed to destroy reader!");
        }
    }

    /**
     * Checks the service code of a magnetic swipe - determines
     * if it requires a dip instead.
     */
    private boolean isChipServiceCode(String serviceCode) {
        if(serviceCode.length() > 0) {
            String firstDigit = serviceCode.substring(0,1);
            return firstDigit.equals("2") || firstDigit.equals("6");
        }
        return true;
    }

    /**
     * Returns null in three cases: a chip service code swiped with a non-zero amount while
     * fallback is still possible and the state is not FALLBACK (after prompting for the chip
     * reader and polling); both track fields missing or empty; or last four digits of 0000. Other
     * bad data, such as a null or too-short PAN or a malformed expiry, throws to the caller.
     */
    private Card buildSwipedCard(Hashtable<String, String> decodeData) throws Exception {
        Logger.debug(tag + "swipedCard()");

        // A chip card is sent back to the chip reader only while canFallback() is true. A zero
        // amount, or the FALLBACK state, lets the swipe through.
        if (isChipServiceCode(decodeData.get("serviceCode")) && emvTransaction.canFallback()) {
            if(emvTransaction.getAmount() != 0.0 && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {
                // don't process any further if emv transaction
                Logger.debug(tag + "onReturnCheckCardResult: swipedCard: case 1");
                callbacks.showMessage(CFEMVMessage.USE_CHIP_READER);
                reader.checkCard();
                return null;
            }
        }

        Logger.debug(tag + "swipedCard: case 2");
        try {
            // An empty masked PAN falls back to the plain PAN field.
            String maskedPAN = decodeData.get("maskedPAN");
            if (maskedPAN.isEmpty()) {
                maskedPAN = decodeData.get("PAN");
            }

            String encryptedDate = decodeData.get("expiryDate");
            String encryptedKsn = decodeData.get("encTracks");

            String rawTrack1 = decodeData.get("encTrack1");
            String rawTrack2 = decodeData.get("encTrack2");
            String rawTrack3 = decodeData.get("encTrack3");

            String nameOnCard = decodeData.get("cardHolderName");
            // Either spelling of the cardholder-name key is accepted, and surrounding spaces are
            // trimmed.
            if (nameOnCard == null) nameOnCard = decodeData.get("cardholderName");
            if (nameOnCard != null) nameOnCard = nameOnCard.trim();

            String KSN = decodeData.get("ksn");

            // A swipe with neither track yields no card instead of an exception.
            if ((rawTrack1 == null || rawTrack1.isEmpty()) && (rawTrack2 == null || rawTrack2.isEmpty())) {
                return null;
            }

            boolean fallback = false;
            if (emvTransaction.getState() == CFEMVTransactionState.FALLBACK) fallback = true;

            // A 16-character PAN gives firstSix from characters 0 to 5 and lastFour from
            // characters 12 to 15. A PAN shorter than six characters throws
            // StringIndexOutOfBoundsException.
            String firstSix = maskedPAN.substring(0, 6);
            String lastFour = maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
            // There is no space before the last four digits, so the result looks like **** ****
            // ****1234.
            String _maskedCardNum = "**** **** ****" + lastFour;

            if (lastFour.equalsIgnoreCase("0000")) return null;

            // The expiry string is read as a two-digit year followed by a two-digit month.
            // Non-digit characters make Integer.valueOf throw NumberFormatException.
            Integer expiryMonth = Integer.valueOf(encryptedDate.substring(2, 4));
            Integer expiryYear = Integer.valueOf(encryptedDate.substring(0, 2));
            // The KSN must be non-null here, because buildEncryptedTracks reads its length. A null
            // track is passed as an empty string and gets a length field of 000.
            String encryptedCardData = buildEncryptedTracks(KSN, rawTrack1 == null ? "" : rawTrack1,
                    rawTrack2 == null ? "" : rawTrack2);
            // A swipe carries no CVC, so an empty value is passed.
            String encryptedCvc = "";

            Card newCard = new Card(_maskedCardNum, expiryMonth, expiryYear, encryptedCvc,
                    nameOnCard, firstSix, lastFour, CardType.fromFirstTwo(firstSix), fallback);
            newCard.setEncryptedCardData(encryptedCardData);

            return newCard;
        }catch (Exception e) {
            throw e;
        }
    }

    /**
     * Constructs the encrypted tracks string from the KSN and the track data
     */
    private String buildEncryptedTracks(String ksn, String track1, String track2) {
        StringBuilder builder = new StringBuilder();

        builder.append("52"); // tag

        String length = Integer.toHexString(ksn.length());

        if(length.length() == 1) length = "0"+ length;
        builder.append(length);
        builder.append(ksn);

        length = Integer.toHexString(track1.length());
        if(length.length() == 1) length = "0"+ length;
        if(length.length() == 2) length = "0"+ length;

        builder.append(length);
        builder.append(track1);

        length = Integer.toHexString(track2.length());
        if(length.length() == 1) length = "0"+ length;
        if(length.length() == 2) length = "0"+ length;

        builder.append(length);
        builder.append(track2);

        return builder.toString();
    }

    /**
     * Auto-configure the device
     */
    public void runAutoConfig() {
        Logger.debug(tag + "runAutoConfig");
        if(callbacks.isAutoConfigNeeded()) {
            if(!configApplied && autoConfigAllowed) {
                Logger.debug(tag + "runAutoConfig: Starting AutoConfig process");
                reader.startAutoConfig();
            }
            else {
                Logger.debug(tag + "runAutoConfig: AutoConfig has already run");
                callbacks.showError(ValvoNixError.DEVICE_NOT_SUPPORTED);
            }
        }
        else {
            Logger.debug(tag + "runAutoConfig: AutoConfig cannot run");
        }
    }

    /**
     * Looks up a string resource by its name at run time. A missing resource yields an empty
     * string instead of an exception, so callers can join the result directly.
     */
    private String getStringResource(String id) {
        String response;
        try {
            int stringId = ResourceLookup.getIdentifier(this.context, "string", id);
            response = context.getString(stringId);
        }
        catch(Resources.NotFoundException notFound) {
            response = "";
        }

        return response;
    }

    /**
     * Any exception from stopReading is swallowed, so this can be called when no read is running.
     */
    public void stopSwipe() {
        Logger.debug(tag + "StopSwipe");
        if(reader != null) try { reader.stopReading(); } catch (Exception writeIsntStartedException) {}
    }

    /**
     * Sends the amount unchanged as decimal text, so 12.5 becomes "12.5", together with the same
     * fixed arguments used in startEmvChipTransaction.
     */
    public void setTransactionAmount(double amount) {
        Logger.debug(tag + "transactionAmount("+ amount +")");
        reader.setAmount(String.valueOf(amount), "0.00", "840", CardReader.TransactionType.GOODS);
    }

    /**
     * Called from onEmvCardNumber. A positive stored amount is divided by 100 before it is sent,
     * so a stored 1250.0 goes out as "12.5". A zero amount skips setAmount, and the chip read
     * starts without one. With no transaction object, the host resets its card state and the
     * reader is destroyed.
     */
    private void startEmvChipTransaction() {
        // if the transaction is lost, reset the reader so the transaction can be restarted
        if(emvTransaction != null) {
            if(emvTransaction.getAmount() > 0) {
                Logger.debug(tag + "startEMVTransaction");
                reader.setAmount(String.valueOf(emvTransaction.getAmount() / 100), "0.00", "840", CardReader.TransactionType.GOODS);
            }
            reader.startEmv(CardReader.StartMode.START);
        } else {
            Logger.debug(tag + "startEMVTransaction - transaction lost...resetting reader");
            callbacks.resetCardState();
            destroyReader();
        }
    }

    /**
     * The error text is only logged; the host always receives SWIPE_INVALID.
     */
    private void onSwipeFailed(String error) {
        Logger.debug(tag + "swipeFailedWithError("+ error +")");
        callbacks.showError(ValvoNixError.SWIPE_INVALID);
    }

    /**
     * The reply arrives in onReaderInfo, which logs the fields and keeps the firmware version.
     */
    public void requestDeviceInfo(ValvoNixReaderRequestHandler handler) {
        Logger.verbose(tag + "getDeviceInfo");
        // request the info
        requestHandler = handler;
        reader.requestDeviceInfo();
    }
    
    /* Cardreader Callbacks */

    @Override
    public void onWaitingForCard2(CardReader.InterfaceType type) {
        Logger.debug(tag + "onWaitingForCard("+ type.toString() +")");

        if(waitingForCardRemoval) {
            // once the card is removed, alert the activity
            cardRemovalScheduler.schedule(2, new CallbackScheduler.Task() {
                @Override public void run() {
                    CardReaderManager.this.onCardRemoved();
                }
            });
        }

        callbacks.finishTransaction();
    }

    @Override
    public void onReaderReady() {
        // currently unused
        return;
    }

    @Override
    public void onReaderStatusChanged() {
        // currently unused
        return;
    }

    @Override
    public void onReaderStopped() {
        // currently unused
        return;
    }

    @Override
    public void onCardCheckResult(CardReader.SwipeStatus status, Hashtable<String,String> decodeData) {
        Logger.debug(tag + "onReturnCheckCardResult("+ status.toString() +")");

        // A pending onCardRemoved is dropped, because this card result replaces it.
        cardRemovalScheduler.cancel();
        // While a removal is awaited, results are ignored and polling continues. The reader is
        // recreated first if it was destroyed.
        if(waitingForCardRemoval) {
            Logger.debug(tag +"onReturnCheckCardResult: skipping - waiting for card removal");
            if(reader == null) initializeReader();
            reader.checkCard();
            return;
        }

        // Label used only in the closing log line.
        String confirmedFailure = "";

        callbacks.clearStatus();

        switch (status) {
            // Reports an invalid swipe and keeps polling, recreating the reader if it was
            // destroyed.
            case BAD_SWIPE: {
                confirmedFailure = "BAD SWIPE";
                callbacks.showSwipeFailed();
                callbacks.showError(ValvoNixError.SWIPE_INVALID);
                if(reader == null) initializeReader();
                reader.checkCard();
                break;
            }
            // buildSwipedCard may already have prompted for the chip reader and polled again. The
            // service code is then read again here to decide whether a swipe is acceptable: always
            // while waiting for a swipe or in fallback, and otherwise only when the code does not
            // call for a chip.
            case MCR: {
                confirmedFailure = "MCR";
                try {
                    Card newCard = buildSwipedCard(decodeData);

                    // A missing service code throws here and ends in the swipe-failed handling
                    // below.
                    String firstChar = decodeData.get("serviceCode").substring(0, 1);
                    boolean requiresChip = firstChar.equals("2") || firstChar.equals("6");

                    if (emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE ||
                            emvTransaction.getState() == CFEMVTransactionState.FALLBACK ||
                                !requiresChip) {
                        if (newCard != null) {
                            Logger.debug(tag + "onReturnCheckCardResult: case MCR: card != null");
                            callbacks.showCard(newCard);
                        } else {
                            // A null card covers unreadable tracks, a 0000 ending and a chip swipe
                            // that was sent back to the chip reader. All of them are reported as
                            // invalid swipes, and polling resumes.
                            Logger.debug(tag + "onReturnCheckCardResult: case MCR: card == null");
                            callbacks.showSwipeFailed();
                            callbacks.showError(ValvoNixError.SWIPE_INVALID);
                            reader.checkCard();
                        }
                    } else {
                        Logger.debug(tag + "onReturnCheckCardResult: case MCR: require dip");
                        callbacks.showRequireDip();
                        reader.checkCard();
                    }
                } catch (Exception e) {
                    // Any parsing failure while building the card is shown as an invalid swipe,
                    // and polling resumes.
                    Logger.debug(tag + "onReturnCheckCardResult: case MCR: Error: " + e.getLocalizedMessage());
                    callbacks.showSwipeFailed();
                    callbacks.showError(ValvoNixError.SWIPE_INVALID);
                    reader.checkCard();
                    e.printStackTrace();
                }
                break;
            }
            case NO_RESPONSE: {
                // Shows the failure without polling again.
                confirmedFailure = "NO RESPONSE";
                callbacks.showSwipeFailed();
                break;
            }
            case MAG_HEAD_FAIL: {
                // onSwipeFailed sends SWIPE_INVALID, then the swipe-failed view is shown and
                // polling resumes.
                confirmedFailure = "MAG HEAD FAILURE";
                onSwipeFailed("Magnetic Head Failure");
                callbacks.showSwipeFailed();
                reader.checkCard();
                break;
            }
            case TRACK2_ONLY: {
                // Shows the failure without polling again.
                confirmedFailure = "TRACK 2 ONLY";
                callbacks.showSwipeFailed();
                break;
            }
            case USE_ICC_CARD: {
                // The early return above means no removal is awaited at this point. While waiting
                // for a dip, the card must be taken out and inserted again. In any other state
                // that is neither swipe nor fallback, polling simply resumes. While a swipe is
                // expected, the host is told to use the magnetic reader.
                confirmedFailure = "USE ICC CARD";
                if(!waitingForCardRemoval && emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    // present failed card to start over
                    markFailedCardDip();
                }else {
                    if(emvTransaction.getState() != CFEMVTransactionState.WAITING_FOR_SWIPE
                            && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {
                        reader.checkCard();
                    }else {
                        callbacks.showSwipeFailed();
                        callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
                        reader.checkCard();
                    }
                }
                break;
            }
            case NONE: {
                confirmedFailure = "NO CARD";
                if(waitingForCardRemoval) {
                    waitingForCardRemoval = false;
                    callbacks.onTransactionStarted();
                }
                break;
            }
            case NOT_ICC: {
                // While waiting for a dip, each result counts toward fallback: the first two ask
                // for another dip and wait for the card to be removed, and the third (notIccCount
                // 3) switches to FALLBACK and asks for a swipe. In other states it either polls
                // again or, when a swipe is expected, asks for the magnetic reader and waits for
                // the card to come out.
                confirmedFailure = "NOT ICC CARD";
                if(!waitingForCardRemoval &&
                        emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    // failed attempt. remove it from the slot before trying again
                    Logger.debug(tag +"onReturnCheckCardResult (Not ICC) - not waiting for " +
                            "removal, waiting for dip");

                    notIccCount++;

                    if(notIccCount > 2) {
                        callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
                        emvTransaction.setState(CFEMVTransactionState.FALLBACK);
                        reader.checkCard();
                    }else {
                        callbacks.showMessage(CFEMVMessage.TRY_DIP_AGAIN);
                        markFailedCardDip();
                    }

                }else {
                    if(emvTransaction.getState() != CFEMVTransactionState.WAITING_FOR_SWIPE
                            && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {
                        // not waiting for a swipe, so restart the card check

                            Logger.debug(tag + "onReturnCheckCardResult (Not ICC) - else");
                            reader.checkCard();

                    }else {
                        Logger.debug(tag + "onReturnCheckCardResult (Not ICC) - waiting for swipe or fallback");
                        callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
                        waitingForCardRemoval = true;
                        reader.checkCard();

                    }
                }
                break;
            }
            case ICC: {
                // Inserted chip card. Only EMV merchant accounts go on; other accounts get
                // DIP_NOT_SUPPORTED, and polling stops.
                if(ValvoNix.getInstance().isEMVMerchantAccount()) {
                    confirmedFailure = "INSERTED CARD";
                    callbacks.onTransactionCancelled();

                    if(emvTransaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                        callbacks.showCardEvent(EmvReaderState.CARD_INSERTED);
                        callbacks.showMessage(CFEMVMessage.PLEASE_WAIT);
                        emvTransaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);


                        // processingOnline is set only for the span of the beginChipTransaction
                        // call and is cleared as soon as that call returns.
                        this.processingOnline = true;
                        reader.beginChipTransaction(); // starts the chip transaction for the inserted card
                        this.processingOnline = false;
                    } else {
                        // A card inserted while not waiting for a dip does not start a chip read.
                        // processingOnline stays true on these paths, so a later onPowerDown polls
                        // again instead of reporting the card removed.
                        if(emvTransaction.getState() != CFEMVTransactionState.WAITING_FOR_SWIPE
                                && emvTransaction.getState() != CFEMVTransactionState.FALLBACK) {

                            // not waiting for a swipe, so restart the card check
                            this.processingOnline = true;
                            reader.checkCard();

                        }else {

                            callbacks.showMessage(CFEMVMessage.USE_MAG_READER);
                            waitingForCardRemoval = true;
                            this.processingOnline = true;
                            reader.checkCard();

                        }
                    }
                }else {
                    callbacks.showError(ValvoNixError.DIP_NOT_SUPPORTED);
                }
                break;
            }
            default: {
                break;
            }
        }

        Logger.debug(tag + "onReturnCheckCardResult: card swipe completed: "+ confirmedFailure);
    }

    @Override
    public void onEncryptPinFailed(boolean success) {
        Logger.debug("Exception onReturnEncryptPinResult("+ success +")");
    }

    @Override
    public void onEncryptPinFailedDetail(Hashtable<String, String> results) {
        Logger.debug("Exception onReturnEncryptPinResult");
    }

    @Override
    public void onEncryptDataFailed(boolean success, Hashtable<String, String> results) {
        Logger.debug("Exception onReturnEncryptDataResult");
    }

    @Override
    public void onReaderInfo(Hashtable<String, String> readerInfo) {

        String isSupportedTrack1 = readerInfo.get("isSupportedTrack1")==null?"":readerInfo.get("isSupportedTrack1");
        String isSupportedTrack2 = readerInfo.get("isSupportedTrack2")==null?"":readerInfo.get("isSupportedTrack2");
        String isSupportedTrack3 = readerInfo.get("isSupportedTrack3")==null?"":readerInfo.get("isSupportedTrack3");
        String bootloaderVersion = readerInfo.get("bootloaderVersion")==null?"":readerInfo.get("bootloaderVersion");
        firmwareVersion = readerInfo.get("firmwareVersion")==null?"":readerInfo.get("firmwareVersion");
        String isUsbConnected = readerInfo.get("isUsbConnected")==null?"":readerInfo.get("isUsbConnected");
        String isCharging = readerInfo.get("isCharging")==null?"":readerInfo.get("isCharging");
        String batteryLevel = readerInfo.get("batteryLevel")==null?"":readerInfo.get("batteryLevel");
        String batteryPercentage = readerInfo.get("batteryPercentage")==null?"":readerInfo.get("batteryPercentage");
        String hardwareVersion = readerInfo.get("hardwareVersion")==null?"":readerInfo.get("hardwareVersion");

        String pinKsn = readerInfo.get("pinKsn")==null?"":readerInfo.get("pinKsn");
        String trackKsn = readerInfo.get("trackKsn")==null?"":readerInfo.get("trackKsn");
        String emvKsn = readerInfo.get("emvKsn")==null?"":readerInfo.get("emvKsn");
        String uid = readerInfo.get("uid")==null?"":readerInfo.get("uid");
        String csn = readerInfo.get("csn")==null?"":readerInfo.get("csn");

        String formatID = readerInfo.get("formatID")==null?"":readerInfo.get("formatID");

        StringBuilder strBld = new StringBuilder();
        strBld.append("bootloader_version " + bootloaderVersion + "\n");
        strBld.append("firmwareVersion " + firmwareVersion + "\n");
        strBld.append("isUsbConnected " + isUsbConnected + "\n");
        strBld.append("isCharging " + isCharging + "\n");
        strBld.append("batteryLevel " + batteryLevel + "\n");
        strBld.append("batteryPercentage " + batteryPercentage + "\n");
        strBld.append("hardwareVersion " + hardwareVersion + "\n");
        strBld.append("isSupportedTrack1 " + isSupportedTrack1 + "\n");
        strBld.append("isSupportedTrack2 " + isSupportedTrack2 + "\n");
        strBld.append("isSupportedTrack3 " + isSupportedTrack3 + "\n");
        strBld.append("pinKsn " + pinKsn + "\n");
        strBld.append("trackKsn " + trackKsn + "\n");
        strBld.append("emvKsn " + emvKsn + "\n");
        strBld.append("uid " + uid + "\n");
        strBld.append("csn " + csn + "\n");
        strBld.append("formatID " + formatID + "\n");

        Logger.debug(tag + "info: "+ strBld.toString());
    }

    /**
     * Index of the next CAPK entry to request; it is static like capkList.
     */
    private static int capkIndex = 0;

    @Override
    public void onCapkList(List<CapkEntry> capkList) {
        Logger.verbose(tag + "onReturnCAPKList");
        CardReaderManager.capkList = capkList;
        capkIndex = 0;
        CapkEntry entry = CardReaderManager.capkList.get(capkIndex++);
        reader.requestCapkDetail(entry.location);
        callbacks.showCapkList(capkList);
    }

    @Override
    public void onCapkLocation(String location) {
        Logger.debug(tag + "onReturnCAPKLocation("+ location +")");
    }

    @Override
    public void onCapkUpdateResult(boolean result) {
        Logger.debug(tag + "onReturnUpdateCAPKResult("+ result +")");
    }

    @Override
    public void onCapkDetail(CapkEntry capkEntry) {
        Logger.verbose(tag + "onReturnCAPKDetail for location " + capkEntry.location);
        JSONObject capkData = new JSONObject();
        try {
            capkData.put("index", capkEntry.index);
            capkData.put("RID", capkEntry.rid);
            capkData.put("modulus", capkEntry.modulus);
            capkData.put("location", capkEntry.location);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(requestHandler != null) try {
            requestHandler.onRequestResult(capkData.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            Logger.verbose(tag + "onReturnCapkDetail: "+ capkData.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // capkIndex already points past the entry just requested, so the chain stops after the
        // last entry.
        if(capkIndex < capkList.size()) {
            CapkEntry entry = CardReaderManager.capkList.get(capkIndex++);
            reader.requestCapkDetail(entry.location);
        }
    }

    @Override
    public void onEmvReportList(Hashtable<String, String> report) {
        Logger.debug(tag + "onReturnEmvReportList");
        StringBuilder strBld = new StringBuilder();
        Object[] keyArr = report.keySet().toArray();
        Arrays.sort(keyArr);
        for(Object o : keyArr) {
            String key = (String) o;
            String value = report.get(key);
            strBld.append(key + ": " + value + "\n");
        }
    }

    @Override
    public void onEmvReport(String report) {
        Logger.debug(tag + "onReturnEmvReport");
        StringBuilder strBld = new StringBuilder();
        Hashtable<String, String> decodeData = CardReader.decodeTlv(report);
        Object[] keyArr = decodeData.keySet().toArray();
        Arrays.sort(keyArr);
        for(Object o : keyArr) {
            String key = (String) o;
            if (key.matches(".*[a-z].*") == false) {
                String value = decodeData.get(key);
                strBld.append(key + ": " + value + "\n");
            }
        }
    }

    @Override
    public void onTransactionResult(CardReader.Outcome outcome, final Hashtable<String, String> result) {
        Logger.debug(tag + "onReturnTransactionResult("+ outcome.toString() +")");

        CFEMVMessage message = CFEMVMessage.UNKNOWN;

        switch(outcome) {
            case CARD_NOT_SUPPORTED: message = CFEMVMessage.CARD_NOT_SUPPORTED; break;
            case DECLINED: {
                emvTransaction.setState(CFEMVTransactionState.DECLINED);
                emvTransaction.setCharge(null);
                message = CFEMVMessage.DECLINED;
                break;
            }
            case DEVICE_ERROR: message = CFEMVMessage.DEVICE_ERROR; break;
            case CARD_BLOCKED: message = CFEMVMessage.CARD_BLOCKED; break;
            case APPROVED:
                emvTransaction.setState(CFEMVTransactionState.APPROVED);
                message = CFEMVMessage.APPROVED;
                break;
            case APPLICATION_BLOCKED: message = CFEMVMessage.APPLICATION_BLOCKED; break;
            case CONDITION_NOT_SATISFIED:
                message = CFEMVMessage.CONDITIONS_NOT_SATISFIED;
                break;
            case INVALID_ICC_DATA: message = CFEMVMessage.INVALID_ICC_DATA; break;
            case ICC_CARD_REMOVED: {
                emvTransaction.setState(CFEMVTransactionState.ICC_CARD_REMOVED);
                // The void result arrives later and is only logged; the charge is cleared right
                // away either way.
                Charge.processVoid(emvTransaction.getChargeToken(), new ValvoNixPaymentHandler() {
                    @Override
                    public void transactionSuccessful(Charge charge) {
                        Logger.debug(tag +"onReturnTransactionResult - ICC_CARD_REMOVED: void successful");
                    }

                    @Override
                    public void transactionFailed(ValvoNixError error) {
                        Logger.debug(tag +"onReturnTransactionResult - ICC_CARD_REMOVED: void failed - "+ error.toString());
                    }
                });
                emvTransaction.setCharge(null);
                message = CFEMVMessage.ICC_CARD_REMOVED;
                break;
            }
            case MISSING_MANDATORY_DATA: message = CFEMVMessage.MISSING_DATA; break;
            case NO_EMV_APPS: message = CFEMVMessage.NO_EMV_APP; break;
            case TERMINATED: message = CFEMVMessage.TERMINATED; break;
            case CAPK_FAIL: message = CFEMVMessage.CAPK_FAIL; break;
            case NOT_ICC: {
                // The first two NOT_ICC outcomes return TRY_DIP_AGAIN. The third (notIccCount 3)
                // moves the transaction to FALLBACK and polls for a swipe.
                notIccCount++;

                if(notIccCount > 2) {
                    message = CFEMVMessage.USE_MAG_READER;
                    emvTransaction.setState(CFEMVTransactionState.FALLBACK);
                    reader.checkCard();
                }else {
                    message = CFEMVMessage.TRY_DIP_AGAIN;
                }
                break;
            }
            default: break;
        }

        // an approved result is only given once both this result and the batch data
        // response have arrived
        transactionResultCount++;

        // A non-approved outcome is shown at once without a charge, and the card must be removed
        // before the next check. For an approved outcome: if the batch reply came first, the count
        // is now 2 and the result is shown with the charge and signature flag; otherwise the count
        // is 1, and onReturnBatchData shows the result later.
        if(emvTransaction.getState() != CFEMVTransactionState.APPROVED) {
            callbacks.showTransactionResult(message, null,
                    false);

            waitingForCardRemoval = true;
            reader.checkCard();
        }else if(transactionResultCount > 1) {
            Logger.debug(tag + "giving transaction result from onReturnTransactionResult");

            waitingForCardRemoval = true;
            reader.checkCard();
            callbacks.showTransactionResult(message, emvTransaction.getCharge(),
                    emvTransaction.getSignatureRequired());
        }else {
            Logger.debug(tag + "skipping transaction result from onReturnTransactionResult");
        }
    }

    @Override
    public void onTerminalSettingRead(CardReader.TlvStatus status, String terminalSettingData) {
        Logger.debug(tag + "onReturnReadTerminalSettingResult("+ status +", "+ terminalSettingData);
    }

    @Override
    public void onEmvCardNumber(String cardNumber) {
        Logger.debug(tag + "onReturnEmvCardNumber");

        emvTransaction.setSignatureData(Card.signatureDataOf(cardNumber));
        emvTransaction.setCardholderId(Card.cardholderIdOf(cardNumber));
        String chargeId = CardType.fromFirstTwo(cardNumber).getName();
        emvTransaction.setChargeId(chargeId);
        startEmvChipTransaction();
    }

    @Override
    public void onReversalData(String tlvData) {
        Logger.debug(tag + "onReturnReversalData");
        Charge.processVoid(emvTransaction.getChargeToken(), new ValvoNixPaymentHandler() {
            @Override
            public void transactionSuccessful(Charge charge) {
                Logger.debug(tag +"onReturnReversalData: transactionSuccessful");
            }

            @Override
            public void transactionFailed(ValvoNixError error) {
                Logger.debug(tag +"onReturnReversalData: transactionFailed: "+ error.getMessage());
            }
        });
    }

    @Override
    public void onIccPowerOn(boolean success, String ATR, String ATRString, int atrLength) {
        Logger.debug(tag + "onReturnPowerOnIccResult("+ success +")");
    }

    @Override
    public void onIccPowerOff(boolean response) {
        Logger.debug(tag + "onReturnPowerOffIccResult("+ response +")");
    }

    @Override
    public void onApduResult(boolean success, String apduResponse, int apduResponseLength) {
        Logger.debug(tag + "onReturnApduResult("+ success +")");
    }

    @Override
    public void onApduResultPkcs7(boolean success, String apduResponse) {
        Logger.debug( tag + "onReturnApduResultWithPkcs7Padding("+ success +")");
    }

    @Override
    public void onViposApduResult(String apduResponse) {
        Logger.debug(tag + "onReturnViposExchangeApduResult("+ apduResponse +")");
    }

    @Override
    public void onViposBatchApduResult(Hashtable<Integer, String> responses) {
        Logger.debug(tag + "onReturnViposBatchExchangeApduResult");
    }

    @Override
    public void onEmvCardBalance(boolean success, String balance) {
        Logger.debug(tag + "onReturnEmvCardBalance("+ success +", "+ balance +")");
    }

    @Override
    public void onEmvCardData(boolean success, String data) {
        Logger.debug(tag + "onReturnEmvCardDataResult("+ success +")");
    }

    @Override
    public void onEmvLoadLog(String[] strings) {
        Logger.debug(tag + "onReturnEmvLoadLog");
    }

    @Override
    public void onEmvTransactionLog(String[] strings) {
        Logger.debug(tag + "onReturnEmvTransactionLog");
    }

    @Override
    public void onNfcDataResult(CardReader.NfcDataExchangeStatus status, String data, int dataLength) {
        Logger.debug(tag + "onReturnNfcDataResult: nfcDataExchangeStatus("+ status +", "+ data +", "+ dataLength +")");
    }

    @Override
    public void onNfcPowerOff(boolean success) {
        Logger.debug(tag + "onReturnPowerOffNfcResult("+ success +")");
    }

    @Override
    public void onNfcPowerOn(boolean success, String ATR, int atrLength) {
        Logger.debug(tag + "onReturnPowerOnNfcResult("+ success +", "+ ATR +", "+ atrLength +")");
    }

    @SuppressWarnings("WeakerAccess") @Override
    public void onKsnResult(Hashtable<String, String> ksnData) {
        Logger.debug(tag + "onReturnKsn");

        // reset retry counter
        busyRetryCount = 0;

        Logger.debug(tag +"onReturnKsn");

        // Each missing key becomes an empty string.
        String pinKsn = ksnData.get("pinKsn")==null? "" : ksnData.get("pinKsn");
        String trackKsn = ksnData.get("trackKsn")==null? "" : ksnData.get("trackKsn");
        String emvKsn = ksnData.get("emvKsn")==null? "" : ksnData.get("emvKsn");
        String uid = ksnData.get("uid")==null? "" : ksnData.get("uid");
        String csn = ksnData.get("csn")==null? "" : ksnData.get("csn");

        if(trackKsn != null) {
            lastTrackKsn = trackKsn;

            callbacks.showStatus(lastTrackKsn);
        }

        // Build the KSN info
        StringBuilder strBld = new StringBuilder();
        strBld.append(getStringResource("pin_ksn") + pinKsn + "\n");
        strBld.append(getStringResource("track_ksn") + trackKsn + "\n");
        strBld.append(getStringResource("emv_ksn") + emvKsn + "\n");
        strBld.append(getStringResource("uid") + uid + "\n");
        strBld.append(getStringResource("csn") + csn + "\n");

        if(pinKsn != null && !pinKsn.isEmpty()) {

            // Written in the background through apply(), into the same preference file that
            // initializeReader reads.
            SharedPreferences.Editor editor = this.context.getSharedPreferences("com.valvonix.sdk",
                    Context.MODE_PRIVATE).edit();

            if (configApplied) {
                editor.putInt("walker_compatibility", 2);
            } else {
                editor.putInt("walker_compatibility", 1);
            }

            editor.apply();

            callbacks.onKsnStored();
        }
    }

    @Override
    public void onTerminalSettingUpdated(CardReader.TlvStatus tlvStatus) {
        Logger.debug(tag + "onReturnUpdateTerminalSettingResult("+ tlvStatus.toString() +")");
        return;
    }

    @Override
    public void onRequestSetAmount() {
        Logger.debug(tag + "onRequestSetAmount");

        callbacks.promptCardInsert();
    }

    @Deprecated
    @Override
    public void onRequestPinEntryLegacy() {
        Logger.debug(tag + "(deprecated)onRequestPinEntry");
    }

    @Override
    public void onRequestVerifyId(String pinData) {
        Logger.debug(tag + "onRequestVerifyID");
        boolean isApproved = true;
        reader.sendVerifyIdResult(isApproved);
    }

    @Override
    public void onRequestTerminalTime() {
        Logger.debug(tag + "onRequestTerminalTime");
        String timeFormat = "yyMMddHHmmss";
        SimpleDateFormat formatter = new SimpleDateFormat(timeFormat);
        String timeData = formatter.format(Calendar.getInstance().getTime());
        reader.sendTerminalTime(timeData);
    }

    @Override
    public void onRequestDisplayText(CardReader.MessageId displayMessage) {
        CFEMVMessage message = null;

        switch(displayMessage) {
            case AMOUNT: message = CFEMVMessage.AMOUNT_OK; break;
            case AMOUNT_OK_OR_NOT: message = CFEMVMessage.AMOUNT_OK; break;
            case CALL_YOUR_BANK: message = CFEMVMessage.CALL_BANK; break;
            case CANCEL_OR_ENTER:
                message = CFEMVMessage.UNKNOWN;
                break;
            case CARD_ERROR: message = CFEMVMessage.CARD_ERROR; break;
            case DECLINED: message = CFEMVMessage.DECLINED; break;
            case ENTER_AMOUNT: message = CFEMVMessage.ENTER_AMOUNT; break;
            case ENTER_PIN: message = CFEMVMessage.ENTER_PIN; break;
            case INCORRECT_PIN: message = CFEMVMessage.INCORRECT_PIN; break;
            case INSERT_CARD: message = CFEMVMessage.INSERT_CARD; break;
            case LAST_PIN_TRY: message = CFEMVMessage.UNKNOWN; break;
            case NOT_ACCEPTED: message = CFEMVMessage.NOT_ACCEPTED; break;
            case ONLINE_REQUIRED: message = CFEMVMessage.ONLINE_REQUIRED; break;
            case PIN_OK: message = CFEMVMessage.PIN_OK; break;
            case PLEASE_WAIT: message = CFEMVMessage.PLEASE_WAIT; break;
            case PRESENT_ONLY_ONE_CARD: message = CFEMVMessage.PRESENT_ONLY_ONE_CARD; break;
            case PROCESSING: message = CFEMVMessage.PROCESSING; break;
            case PROCESSING_ERROR: message = CFEMVMessage.PROCESSING_ERROR; break;

            // These 3 messages are set to unknown, so they are not shown
            case CAPK_LOADING_FAILED: message = CFEMVMessage.UNKNOWN; break;
            case REFER_TO_YOUR_PAYMENT_DEVICE: message = CFEMVMessage.UNKNOWN; break;
            case TRY_ANOTHER_INTERFACE: message = CFEMVMessage.UNKNOWN; break;

            case TRANSACTION_TERMINATED: message = CFEMVMessage.TRANSACTION_CANCELLED; break;
            case TRY_AGAIN: message = CFEMVMessage.TRY_AGAIN; break;
            case USE_CHIP_READER: message = CFEMVMessage.USE_CHIP_READER; break;
            case USE_MAG_STRIPE: message = CFEMVMessage.USE_MAG_READER; break;
            case WELCOME: message = CFEMVMessage.WELCOME; break;
        }

        if(message == null || message == CFEMVMessage.UNKNOWN) {
            Logger.debug(tag + "onRequestDisplayText - "+ displayMessage.toString() +" (blocked)");
        }else {
            Logger.debug(tag + "onRequestDisplayText - "+ displayMessage.toString());
            callbacks.showMessage(message);
        }

        if(message == CFEMVMessage.INSERT_CARD) onCardRemoved();
    }

    @Override
    public void onRequestClearDisplay() {
        Logger.debug(tag + "onRequestClearDisplay");
        callbacks.showMessage(null);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        Logger.debug(tag + "onRequestSelectApplication");

        if(selectedAppIndex < 0) callbacks.showApplicationChoices(appList);
        else {
            Logger.debug(tag + "onRequestSelectApplication: skipped");
            selectApplication(selectedAppIndex);
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        Logger.debug(tag + "onRequestFinalConfirm");
        callbacks.showTransactionSummary(emvTransaction.getSignatureData(), emvTransaction.getCardholderId(), emvTransaction.getChargeId());
    }

    @SuppressWarnings("WeakerAccess") public void sendConfirmation(Boolean accepted) {
        reader.sendFinalConfirmResult(accepted);
    }

    @Override
    public void onRequestOnlineProcess(final String requestData) {
        Logger.debug(tag + "onRequestOnlineProcess");

        if(ConnectionUtils.isDeviceOffline(context)) {
            reader.sendOnlineProcessResult((String) null);
            return;
        }

        emvTransaction.processOnlineTlv(requestData, transactionParams, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject info) {
                try {
                    Logger.debug(tag +"onlineProcessTLV: Response = "+ info.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // the response data is either the response itself or its "options" object
                JSONObject responseData;
                try {
                    // A reply whose status is a string is used directly. A reply without a status,
                    // or with a non-string status, is read from its options object.
                    if(info.has("status") && info.get("status") instanceof String) responseData = info;
                    else responseData = (JSONObject) info.get("options");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.debug(tag + "onRequestOnlineProcess: Invalid Response");
                    if(reader != null) reader.sendOnlineProcessResult((String) null);
                    return;
                }

                // Send the tlv data if possible, otherwise send null
                if(reader != null) {
                    if(responseData.has("response_tlv")) {
                        try {
                            reader.sendOnlineProcessResult(responseData.getString("response_tlv"));
                        } catch (JSONException e) {
                            reader.sendOnlineProcessResult((String) null);
                            e.printStackTrace();
                        }
                    }
                    else {
                        Logger.debug(tag + "onRequestOnlineProcess: Invalid Response");
                        reader.sendOnlineProcessResult((String) null);
                    }
                }
                else {
                    // If the reader was destroyed while the request was out, a new one is created
                    // and the host sees DEVICE_ERROR instead.
                    initializeReader();
                    callbacks.showTransactionResult(CFEMVMessage.DEVICE_ERROR, null, false);
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject responseData) {
                try {
                    Logger.debug(tag +"onRequestOnlineProcess: onlineProcessTLV: fail: "+ responseData.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.debug(tag +"onRequestOnlineProcess: onlineProcessTLV: fail: "+ error.toString());
                }

                if(responseData.has("options")) {
                    try {
                        JSONObject optionsData = responseData.getJSONObject("options");

                        if(!optionsData.has("response_tlv")) {
                            Logger.debug(tag +"onRequestOnlineProcess - failed with no tlv");
                        }
                        else {
                            try {
                                reader.sendOnlineProcessResult(optionsData.getString("response_tlv"));
                                Logger.debug(tag +"onRequestOnlineProcess - failed but sending tlv");
                                return;
                            } catch (JSONException jsonError) {
                                Logger.debug(tag +"onRequestOnlineProcess - failed with malformed tlv");
                                jsonError.printStackTrace();
                            }
                        }

                    } catch (JSONException optionsObjectError) {
                        Logger.debug(tag +"onRequestOnlineProcess - failed with malformed options");
                        optionsObjectError.printStackTrace();
                    }

                }
                else {
                    Logger.debug(tag +"onRequestOnlineProcess - failed with no options");
                }

                reader.sendOnlineProcessResult((String) null);
                callbacks.showError(error);
            }
        });
    }

    @Override
    public void onRequestConnectivityCheck() {
        Logger.debug(tag +"onRequestCheckServerConnectivity");
        boolean result = true;
        reader.sendServerConnectivity(result);
    }

    @Override
    public void onReturnBatchData(String tlvData) {
        Logger.debug(tag +"onReturnBatchData");
        emvTransaction.sendBatchTlv(tlvData, new ValvoNixRequestHandler() {
            @Override
            public void requestSuccessful(JSONObject responseData) {
                try {
                    Logger.debug(tag+"sendBatchTLV: Response = " + responseData.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                transactionResultCount++;

                // Example: the reader outcome APPROVED arrives first (count 1, skipped), then this
                // success raises the count to 2 and the approved result is shown with the charge.
                // If this reply had come first, the count of 1 would leave the result to
                // onTransactionResult.
                if(emvTransaction.getState() == CFEMVTransactionState.APPROVED
                        && transactionResultCount > 1) {

                    Logger.debug(tag +"giving transaction result from onReturnBatchData");

                    waitingForCardRemoval = true;
                    reader.checkCard();

                    callbacks.showTransactionResult(CFEMVMessage.APPROVED, emvTransaction.getCharge(),
                            emvTransaction.getSignatureRequired());

                }else {
                    Logger.debug(tag +"skipping transaction result from onReturnBatchData");
                }
            }

            @Override
            public void requestFailed(ValvoNixError error, JSONObject responseData) {
                Logger.debug(tag +"onReturnBatchData: sendBatchTLV: fail: error: "+ error.toString());

                transactionResultCount++;

                // A failed upload marks the transaction declined. The declined result is shown
                // only if the reader outcome has already been counted, and this path does not ask
                // for the card to be removed.
                emvTransaction.setState(CFEMVTransactionState.DECLINED);

                if(transactionResultCount > 1) {

                    Logger.debug(tag +"giving transaction result from onReturnBatchData");

                    callbacks.showTransactionResult(CFEMVMessage.DECLINED, emvTransaction.getCharge(),
                            false);

                }else {
                    Logger.debug(tag +"skipping transaction result from onReturnBatchData");
                }
            }
        });
    }

    @Override
    public void onReturnTransactionLog(String transactionLog) {
        Logger.debug(tag +"onReturnTransactionLog");
        return;
    }

    @Override
    public void onAutoConfigProgress(double progressInPercent) {
        Logger.debug(tag + "onAutoConfigProgressUpdate(" + progressInPercent + ")");

        callbacks.showProgress((int) progressInPercent);
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, final String configData) {
        Logger.debug(tag +"onAutoConfigCompleted");
        configApplied = true;

        callbacks.onAutoConfigDone();

        SharedPreferences.Editor editor = context.getSharedPreferences("com.valvonix.sdk",
                Context.MODE_PRIVATE).edit();

        if(isDefaultSettings) {
            editor.clear();
            editor.apply();
        }
        else {
            // save the settings if not the default settings
            try {
                editor.putInt("walker_compatibility", 2);
                editor.putString("walker_config_settings", configData);
                editor.apply();
                Logger.debug(tag + "saving config settings...");
            }catch (Exception e) {
                Logger.debug(tag + "error saving config settings");
            }
        }

        requestKsn();
    }

    @Override
    public void onAutoConfigError2(CardReader.InterruptReason autoConfigError) {
        Logger.debug(tag + "onAutoConfigError("+ autoConfigError.toString() +")");
        configApplied = true;

        switch(autoConfigError) {
            case PHONE_NOT_SUPPORTED: {
                Logger.debug(tag +"onAutoConfigError: Phone not supported");
                callbacks.onAutoConfigFailed();
                callbacks.showError(ValvoNixError.DEVICE_NOT_SUPPORTED);
                break;
            }
            case INTERRUPTED: {
                Logger.debug(tag +"onAutoConfigError: Interrupted");
                callbacks.onAutoConfigFailed();
                break;
            }
            default: {
                Logger.debug(tag +"onAutoConfigError: Unknown");
                break;
            }
        }
    }

    @Override
    public void onBatteryLow2(CardReader.BatteryLevel batteryStatus) {
        Logger.debug(tag + "onBatteryLow("+ batteryStatus.toString() +")");

        if(callbacks != null) callbacks.showLowBattery();
        else destroyReader();
    }

    @Override
    public void onDeviceHere2(boolean response) {
        Logger.debug(tag + "onDeviceHere("+ response +")");
    }

    @Override
    public void onReaderError(CardReader.ErrorCode error, String errorMessage) {
        Logger.debug(tag + "onError("+ error.toString() +")");

        String localizedError = "";

        switch(error) {
            case CMD_NOT_AVAILABLE: {
                localizedError = getStringResource("command_not_available");
                break;
            }
            case UNKNOWN: {
                localizedError = getStringResource("unknown_error");
                break;
            }
            case TIMEOUT: {
                if(retryOnTimeout) runAutoConfig();
                else callbacks.showError(ValvoNixError.DEVICE_TIMEOUT);
                return;
            }
            // Retry trace: requestKsn sets the count to 1. A busy error raises it to 2 and
            // schedules a retry, whose requestKsn makes it 3. The next busy error raises it to 4
            // and retries again, making it 5. The busy error after that resets the count to 0 and
            // shows READER_BUSY, after three KSN requests in all. A count of 0 shows READER_BUSY
            // at once and then also reaches the generic error below.
            case DEVICE_BUSY: {
                localizedError = getStringResource("device_busy");

                // the device may only be busy for a moment, so the KSN request
                // is retried a few times before the reader is reported as busy
                if(busyRetryCount == 0) {
                    callbacks.showError(ValvoNixError.READER_BUSY);
                }else {
                    if(busyRetryCount < 4) {
                        // request the KSN again
                        busyRetryCount++;
                        // Waits a delay of 1 through busyRetryScheduler before requesting the KSN
                        // again.
                        busyRetryScheduler.schedule(1, new CallbackScheduler.Task() {
                            @Override public void run() {
                                CardReaderManager.this.requestKsn();
                            }
                        });
                    }else {
                        busyRetryCount = 0;
                        callbacks.showError(ValvoNixError.READER_BUSY);
                    }
                    return;
                }
                break;
            }
            case INPUT_OUT_OF_RANGE: {
                localizedError = getStringResource("out_of_range");
                break;
            }
            case INPUT_INVALID_FORMAT: {
                localizedError = getStringResource("invalid_format");
                break;
            }
            case INPUT_ZERO_VALUES: {
                localizedError = getStringResource("zero_values");
                break;
            }
            case INPUT_INVALID: {
                localizedError = getStringResource("input_invalid");
                break;
            }
            case CASHBACK_NOT_SUPPORTED: {
                localizedError = getStringResource("cashback_not_supported");
                break;
            }
            case CRC_ERROR: {
                localizedError = getStringResource("crc_error");
                break;
            }
            case COMM_ERROR: {
                localizedError = getStringResource("comm_error");
                break;
            }
            default: break;
        }

        ValvoNixError toThrow = new ValvoNixError(error.name(), 1);

        callbacks.showError(toThrow);
        Logger.debug(tag + "onError: "+ localizedError);
    }

    @Override
    public void onPowerDown() {
        Logger.debug(tag +"onPowerDown");

        // if we're not processing online and swipe timeout not present, assume the user
        // intended to power down the reader. otherwise turn it back on
        if(!processingOnline && swipeTimeoutEnabled) callbacks.showCardRemoved();
        else {
            Logger.debug(tag +"powering back on");
            // Calling setSwipeTimeoutOverride(false) makes every power-down take this path.
            reader.checkCard();
        }
    }

    @Override
    public void onDeviceNotDetected() {
        Logger.debug(tag +"no device detected");
    }

    @Override
    public void onDevicePlugged() {
        Logger.debug(tag + "onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        Logger.debug(tag + "onDeviceUnplugged");
    }

    @Deprecated
    @Override
    public void onLegacyEvent(CardReader.LegacyEventType event, String data) {
        return;
    }

    @Deprecated
    @Override
    public void onLegacyStatus(String status) {
        return;
    }

    @Deprecated
    @Override
    public void onLegacyError(String error) {
        return;
    }
}
