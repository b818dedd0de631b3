/*
 * Bridges a card reader SDK's listener interface to the app's CardReaderCallbacks. The public
 * methods start card checks and transactions on the static controller `walker`, and the SDK then
 * reports back through the on... callbacks, which turn each result into listener calls. The
 * EmvTransaction2 state (WAITING_FOR_DIP, WAITING_FOR_SWIPE, FALLBACK and others) decides how each
 * check-card result is handled. A chip read runs checkCard, an ICC result, getEmvCardNumber,
 * onReturnEmvCardNumber, beginEmvProcessing, then the application selection, final confirm, online
 * process and batch requests, and ends in onReturnTransactionResult. initReader must run first,
 * since it creates `walker`, and auto-config output is stored in the "com.valvonix.sdk"
 * preferences for the next init.
 */
package com.ralnenor.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralnenor.util.CardType;
import com.ralnenor.util.EmvMessageResolver;
import com.ralnenor.util.Logger;
import com.ralnenor.util.ResourceIds;
import com.ralnenor.util.TaskQueue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public final class WalkerReader
        implements com.bbpos.emvswipe.EmvSwipeListener {

    CardReaderCallbacks listener;
    /**
     * Static, so every instance shares one controller: initReader replaces it and destroyReader
     * sets it to null for all of them. startCardCheck, startTransaction and the callbacks
     * dereference it without a null check.
     */
    static com.bbpos.emvswipe.EmvSwipeController walker;

    private final Context context;

    /**
     * A value of -1 means no application has been chosen yet. startTransaction resets it to -1,
     * selectApplication stores the listener's choice, and onRequestSelectApplication reads it.
     */
    private int selectedApplication;

    /**
     * Written only by onReturnKsn, which also hands the new value to listener.onMessage.
     */
    private String lastTrackKsn = "";
    /**
     * Stays null until onReturnDeviceInfo runs, which sets it to "" when the key is absent. Either
     * value makes isFirmwareAtLeast return false, so check-card parameters leave out the mode.
     */
    private String firmwareVersion = null;

    /**
     * Read only when onError receives TIMEOUT: true runs runAutoConfig, false reports
     * DEVICE_TIMEOUT to the listener.
     */
    private boolean retryOnTimeout = false;
    /**
     * Set by initReader when a saved config is applied, and by both auto-config completion
     * callbacks. Once it is true, runAutoConfig reports DEVICE_NOT_SUPPORTED instead of starting,
     * and onReturnKsn stores compatibility 2 instead of 1.
     */
    private boolean autoConfigDone = false;
    /**
     * Read only by runAutoConfig, where it is a second gate next to autoConfigDone.
     */
    private boolean autoConfigAllowed = true;
    /**
     * While this is true, onReturnCheckCardResult only re-polls the reader and returns, and
     * onCardRemoved takes its "removal expected" branch instead of treating the removal as an
     * interrupted transaction.
     */
    private boolean waitingForCardRemoval = false;

    /**
     * onWaitingForCard schedules a task on this queue while a removal is awaited, and each
     * check-card result cancels it.
     */
    private final TaskQueue cardCheckQueue = new TaskQueue();
    /**
     * onError uses this queue to schedule a delayed retry task when the reader reports DEVICE_BUSY
     * during a KSN request.
     */
    private final TaskQueue busyRetryQueue = new TaskQueue();

    /**
     * Sent to the reader only when isFirmwareAtLeast(9) holds; older or unknown firmware gets no
     * mode parameter.
     */
    private com.bbpos.emvswipe.CardCheckMode checkCardMode = com.bbpos.emvswipe.CardCheckMode.SWIPE_OR_INSERT;

    private final EmvMessageResolver displayTextMapper;

    private EmvTransaction2 transaction;

    /**
     * A null value leaves the timeout out of the check-card parameters, so the reader's own
     * default applies.
     */
    private Integer swipeTimeout = null;

    /**
     * Stored by startTransaction and later passed unchanged to transaction.createCharge in
     * onRequestOnlineProcess.
     */
    private HashMap transactionOptions = null;
    /**
     * requestKsn increments this count and onReturnKsn resets it to 0. A DEVICE_BUSY error uses it
     * to decide whether to retry or report READER_BUSY.
     */
    private int busyRetryCount = 0;
    /**
     * Counts NOT_ICC transaction results since the last startTransaction. The third one moves the
     * transaction to FALLBACK.
     */
    private int notIccCount = 0;

    /**
     * onPowerDown notifies the listener of the transaction state only while this is true. The ICC
     * branch of onReturnCheckCardResult sets it.
     */
    private boolean inChipTransaction = false;

    /**
     * Builds an empty EmvTransaction2, so state queries in callbacks work before any transaction
     * starts. The SDK controller is not touched here; initReader creates it.
     */
    public WalkerReader(Context context, boolean retryOnTimeout, CardReaderCallbacks listener) {
        this.context = context;
        this.transaction = new EmvTransaction2(context);
        this.listener = listener;
        this.displayTextMapper = new EmvMessageResolver(context);
        this.retryOnTimeout = retryOnTimeout;

        this.selectedApplication = -1;
    }

    /**
     * When no device is present, the listener gets onReaderAttached and no check starts. Otherwise
     * a check starts with any timeout and mode parameters.
     */
    public void startCardCheck() {
        if (!walker.isDevicePresent()) {
            listener.onReaderAttached();
        } else {
            startCardCheckWithParams();
        }
    }

    /**
     * The count is raised before getKsn, so a DEVICE_BUSY reply to this request finds a nonzero
     * count and is retried instead of reported at once.
     */
    public void requestKsn() {
        if (walker == null) return;

        busyRetryCount += 1;
        Logger.log("WalkerReader getKsn");
        walker.getKsn();
    }

    /**
     * Reports false after destroyReader or before initReader, because the static controller is
     * null then.
     */
    public boolean isDeviceConnected() {
        if (walker == null) {
            return false;
        } else {
            return walker.isDevicePresent();
        }
    }

    public void setSwipeTimeout(Integer timeout) {
        Logger.log("WalkerReader override swipe timeout: " + timeout);
        this.swipeTimeout = timeout;
    }

    /**
     * Resets the per-transaction counters. An EMV merchant account gets a fresh transaction built
     * from amount and options, waiting for a dip. Other accounts take the swipe path, which keeps
     * the existing transaction object and only changes its state. In that case the amount is not
     * stored in it.
     */
    public void startTransaction(double amount, HashMap options) {
        transactionOptions = options;
        notIccCount = 0;
        selectedApplication = -1;
        if (ValvoNix.getInstance().isEMVMerchantAccount()) {
            this.transaction = new EmvTransaction2(context, amount, options);
            this.transaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            walker.checkCard();
        } else {
            startSwipeTransaction();
        }
    }

    /**
     * Starts a new dip attempt on a copy of the current transaction. Unlike startTransaction, it
     * leaves notIccCount and selectedApplication as they are, so fallback counting and the chosen
     * application carry over.
     */
    public void restartChipTransaction() {
        if (ValvoNix.getInstance().isEMVMerchantAccount()) {
            transaction = this.transaction.copy();
            transaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);
            walker.checkCard();
        } else {
            startSwipeTransaction();
        }
    }

    /**
     * Marks the transaction as waiting for a swipe before polling. onReturnCheckCardResult then
     * routes an inserted chip card to a "use mag reader" prompt instead of EMV processing.
     */
    public void startSwipeTransaction() {
        transaction.setState(CFEMVTransactionState.WAITING_FOR_SWIPE);
        listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
        walker.checkCard();
    }

    /**
     * The flag is set before polling, so each result from this check only re-polls until
     * onCardRemoved clears it.
     */
    public void waitForCardRemoval() {
        waitingForCardRemoval = true;
        walker.checkCard();
    }

    /**
     * Handles two cases. If a removal was awaited, the flag is cleared, a prompt is chosen from
     * the transaction state, and polling resumes. Otherwise the removal is treated as a card
     * pulled mid-transaction: the check is cancelled, a new dip attempt starts, and the listener
     * gets ICC_CARD_REMOVED with no charge and no fallback. onRequestDisplayText also calls this
     * when the reader asks to insert a card.
     */
    public void onCardRemoved() {
        Logger.log("WalkerReader: cardRemoved(): waitingForCardRemoval = " + waitingForCardRemoval);

        if (waitingForCardRemoval) {
            waitingForCardRemoval = false;
            // WAITING_FOR_DIP prompts for the chip reader; ERRORED_OUT and FALLBACK prompt for the
            // swipe reader. Any other state shows no prompt but still reaches onSignatureRequired
            // and the new poll.
            if (transaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                listener.onEmvMessage(CFEMVMessage.USE_CHIP_READER);
            } else if (transaction.getState() == CFEMVTransactionState.ERRORED_OUT) {
                listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
            } else if (transaction.getState() == CFEMVTransactionState.FALLBACK) {
                listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
            }
            listener.onSignatureRequired();
            walker.checkCard();
        } else {
            walker.cancelCheckCard();
            restartChipTransaction();
            listener.onEmvOnlineResult(CFEMVMessage.ICC_CARD_REMOVED, null, false);
        }
    }

    /**
     * Remembers the choice, so repeated selection requests in the same transaction answer
     * themselves in onRequestSelectApplication.
     */
    public void selectApplication(int applicationSelection) {
        Logger.log("********** selectApplication (applicationSelection - " + applicationSelection + ") **********");
        selectedApplication = applicationSelection;
        walker.selectApplication(applicationSelection);
    }

    /**
     * Creates the shared controller with this object as its listener and turns on audio and
     * device-change detection before the profile is checked. An enabled and compatible profile
     * reapplies a stored config string and marks auto-config as done. An enabled but incompatible
     * profile does nothing more. A disabled profile reports DEVICE_NOT_SUPPORTED.
     */
    public void initReader() {
        Logger.log("WalkerReader instantiated");
        walker = com.bbpos.emvswipe.EmvSwipeController.getInstance(context, this);
        walker.startAudio();
        walker.setDetectDeviceChange(true);

        ConfigProfile configProfile = new ConfigProfile(context);
        if (configProfile.isWalkerEnabled()) {
            if (configProfile.isWalkerCompatible()) {
                try {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
                    // The default of "" makes a missing key behave like an empty one: no config is
                    // applied and autoConfigDone stays false.
                    String value = sharedPreferences.getString("walker_config_settings", "");
                    if (!value.isEmpty()) {
                        walker.setAutoConfig(value);
                        autoConfigDone = true;
                        Logger.log("WalkerReader setting config file...");
                    } else {
                        Logger.log("WalkerReader no config settings");
                    }
                } catch (Exception e) {
                    // Any failure while reading or applying the config is only logged;
                    // autoConfigDone keeps its earlier value.
                    Logger.log("WalkerReader setting config file failed");
                }
            }
        } else {
            ValvoNixError error = ValvoNixErrors.DEVICE_NOT_SUPPORTED.getError();
            listener.onError(error);
        }
    }

    /**
     * Stops audio and detection before release, then clears the static field, so isDeviceConnected
     * returns false and requestKsn does nothing afterwards.
     */
    public void destroyReader() {

        Log.d("Debug", "walkerReader.destroy()");
        if (walker != null) {
            walker.stopAudio();
            walker.setDetectDeviceChange(false);
            walker.release();
            walker = null;
        }
    }

    /**
     * Looks only at the first character of the service code: "2" or "6" means a chip is required.
     * For example, "201" gives true and "101" gives false. An empty code also gives true, and a
     * null code throws when length() is called.
     */
    private boolean requiresChip(String serviceCode) {
        if (serviceCode.length() > 0) {
            String first = serviceCode.substring(0, 1);
            if (first.equals("2") || first.equals("6")) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns a Card built from swipe data, or null in two cases. In case 1, the card should be
     * dipped, so it prompts for the chip reader and polls again. In the other case, the data
     * cannot make a card. Case 1 needs all four conditions at once: a chip-required service code,
     * canRetryWithSwipe, a nonzero amount, and a state other than FALLBACK.
     */
    private Card buildCardFromSwipe(Hashtable decodeData) {
        Logger.log("WalkerReader: onReturnCheckCardResult: swipedCard()");

        if (requiresChip((String) decodeData.get("serviceCode")) &&
                transaction.canRetryWithSwipe() &&
                transaction.getAmount() != 0 &&
                transaction.getState() != CFEMVTransactionState.FALLBACK) {

            Logger.log("WalkerReader: onReturnCheckCardResult: swipedCard: case 1");
            listener.onEmvMessage(CFEMVMessage.USE_CHIP_READER);
            walker.checkCard();
            return null;
        } else {
            Logger.log("WalkerReader: onReturnCheckCardResult: swipedCard: case 2");

            try {
                String cardNumber = (String) decodeData.get("maskedPAN");
                // The masked PAN is preferred. The full PAN is read only when the masked one is an
                // empty string.
                if (cardNumber.isEmpty()) {
                    cardNumber = (String) decodeData.get("PAN");
                }
                String expiryDate = (String) decodeData.get("expiryDate");
                String encTracks = (String) decodeData.get("encTracks");
                String track1 = (String) decodeData.get("encTrack1");
                String track2 = (String) decodeData.get("encTrack2");
                String track3 = (String) decodeData.get("encTrack3");
                String holderName = (String) decodeData.get("cardHolderName");
                // Both spellings of the cardholder key are tried. A name found either way is
                // trimmed, and a missing name stays null in the Card.
                if (holderName == null) {
                    holderName = (String) decodeData.get("cardholderName");
                }
                if (holderName != null) {
                    holderName = holderName.trim();
                }
                String ksn = (String) decodeData.get("ksn");

                // Needs at least one non-empty encrypted track 1 or 2; with neither, the caller
                // reports SWIPE_INVALID and polls again.
                if ((track1 == null || track1.isEmpty()) && (track2 == null || track2.isEmpty())) {
                    return null;
                } else {

                    boolean isFallback = false;
                    if (transaction.getState() == CFEMVTransactionState.FALLBACK) {
                        isFallback = true;
                    }

                    // The BIN is the first four characters and the token keeps the last four after
                    // a fixed mask with no space before them. For example, "4111********1111"
                    // gives BIN "4111" and token "**** **** ****1111". Numbers shorter than four
                    // characters throw here.
                    String bin = cardNumber.substring(0, 4);
                    String hiddenCC = cardNumber.substring(cardNumber.length() - 4, cardNumber.length());
                    String token = "**** **** ****" + hiddenCC;

                    // A last-four of "0000" is treated as unreadable data and produces null
                    // instead of a card.
                    if (hiddenCC.equalsIgnoreCase("0000")) {
                        return null;
                    }

                    // expiryDate is read as YYMM, so "2612" gives year 26 and month 12. A value
                    // shorter than four characters or a non-digit throws, and the MCR branch
                    // reports that as an invalid swipe.
                    Integer expirationMonth = Integer.valueOf(expiryDate.substring(2, 4));
                    Integer expirationYear = Integer.valueOf(expiryDate.substring(0, 2));

                    Card card = new Card(token, expirationMonth, expirationYear, "", holderName, hiddenCC, CardType.fromNumber(bin), isFallback);
                    // Null tracks are passed as "", so their length fields encode zero instead of
                    // failing in buildEncryptedData.
                    card.setCardData(buildEncryptedData(ksn, track1 == null ? "" : track1, track2 == null ? "" : track2));

                    return card;
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    // "52" followed by the KSN and both encrypted tracks, each prefixed with its hex length
    private String buildEncryptedData(String ksn, String track1, String track2) {
        // Each length is the character count of the hex string, written in hex. The KSN length is
        // padded to at least two digits and each track length to at least three. For example, a
        // 20-character KSN gives "14", an 80-character track gives "050", and an empty track gives
        // "000". Longer values widen their field: KSNs over 255 characters get three digits, and
        // tracks over 4095 characters get four.
        StringBuilder hexStr = new StringBuilder();
        hexStr.append("52");

        String ksnLengthStr = Integer.toHexString(ksn.length());
        if (ksnLengthStr.length() == 1) {
            ksnLengthStr = "0" + ksnLengthStr;
        }
        hexStr.append(ksnLengthStr);
        hexStr.append(ksn);

        String track1LengthStr = Integer.toHexString(track1.length());
        if (track1LengthStr.length() == 1) {
            track1LengthStr = "0" + track1LengthStr;
        }
        if (track1LengthStr.length() == 2) {
            track1LengthStr = "0" + track1LengthStr;
        }

        hexStr.append(track1LengthStr);
        hexStr.append(track1);

        String track2LengthStr = Integer.toHexString(track2.length());
        if (track2LengthStr.length() == 1) {
            track2LengthStr = "0" + track2LengthStr;
        }
        if (track2LengthStr.length() == 2) {
            track2LengthStr = "0" + track2LengthStr;
        }
        hexStr.append(track2LengthStr);
        hexStr.append(track2);

        return hexStr.toString();
    } // buildEncryptedData() end

    /**
     * Acts only when listener.isCancelled() returns true. It then starts auto-config if it has not
     * run and is allowed, or else reports DEVICE_NOT_SUPPORTED. When the listener returns false,
     * it only logs. onError calls it on TIMEOUT when retryOnTimeout is set.
     */
    public void runAutoConfig() {
        if (listener.isCancelled()) {
            if (!autoConfigDone && autoConfigAllowed) {
                Logger.log("WalkerReader: Starting AutoConfigProcess");
                walker.startAutoConfig();
            } else {
                Logger.log("WalkerReader: AutoConfig has already ran");

                ValvoNixError error = ValvoNixErrors.DEVICE_NOT_SUPPORTED.getError();
                listener.onError(error);

            }
        } else {
            Logger.log("WalkerReader: AutoConfig cannot run");
        }
    }

    /**
     * The timeout is sent as a string and the mode only for firmware 9 or later. When neither
     * applies, the no-argument checkCard is used instead of an empty table.
     */
    private void startCardCheckWithParams() {

        Hashtable<String, Object> params = new Hashtable<>();

        if (swipeTimeout != null) {
            params.put("checkCardTimeout", swipeTimeout.toString());
        }
        if (isFirmwareAtLeast(9)) {
            params.put("checkCardMode", checkCardMode);
        }

        if (params.size() > 0) {
            walker.checkCard(params);
        } else {
            walker.checkCard();
        }
    }

    /**
     * Only the first character of the version is parsed. "9.01" gives 9, which passes a check for
     * 9, and "10.2" gives 1. A non-digit first character throws NumberFormatException. Null or
     * empty returns false.
     */
    private boolean isFirmwareAtLeast(int minVersion) {
        if (firmwareVersion == null || firmwareVersion.isEmpty()) {
            return false;
        } else {
            String major = firmwareVersion.substring(0, 1);
            return (Integer.parseInt(major) >= minVersion);
        }
    }

    /**
     * Looks up a string resource by name through ResourceIds, so every key used in onReturnKsn and
     * onError must exist as a string resource.
     */
    private String getLocalizedString(String resourceName) {
        return context.getString(ResourceIds.getResourceId(context, "string", resourceName));
    }

    /**
     * Only releases the controller and ignores any exception. Unlike destroyReader, it keeps
     * audio, detection and the static reference.
     */
    public void stopDevice() {
        if (walker != null) {
            try {
                walker.release();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The stored amount is divided by 100 before it is sent, so 1250 becomes "12.5". Cashback
     * "0.00", currency code "840" and type GOODS are fixed. A zero or negative amount skips
     * setAmount, but EMV still starts.
     */
    private void beginEmvProcessing() {
        double amount = transaction.getAmount() / 100.0;

        if (amount > 0) {
            Logger.log("********** setAmount (startEMVTransaction) **********");
            Logger.log("setAmount: " + transaction.getAmount());
            walker.setAmount(String.valueOf(amount), "0.00", "840", com.bbpos.emvswipe.TransactionType.GOODS);
        }

        walker.startEmv(com.bbpos.emvswipe.StartMode.START);
    }

    /**
     * Keeps SWIPE_INVALID's code but replaces its text with the given message.
     */
    private void notifySwipeError(String message) {
        ValvoNixError error = new ValvoNixError(message, ValvoNixErrors.SWIPE_INVALID.getError().getCode());
        listener.onError(error);
    }

    /**
     * While a removal is awaited, a one-unit delayed task is queued. The next check-card result
     * cancels it, so it runs only if no result arrives in time.
     */
    @Override
    public void onWaitingForCard(com.bbpos.emvswipe.CardCheckMode checkCardMode) {

        if (waitingForCardRemoval) {
            cardCheckQueue.schedule(1, new WalkerReaderConnectListener(this));
        }

        Logger.log("WalkerReader onWaitingForCard: CheckCardMode: " + checkCardMode);
        listener.onReaderConnected();
    }

    /**
     * Central dispatcher for every card check. It logs, cancels the pending removal task, swallows
     * results while a removal is awaited, and otherwise branches on the swipe status and the
     * transaction state. Most branches end by polling again, so the reader keeps waiting for a
     * card.
     */
    @Override
    public void onReturnCheckCardResult(com.bbpos.emvswipe.SwipeStatus swipeStatus, Hashtable decodeData) {

        Logger.log("WalkerReader: onReturnCheckCardResult: " + swipeStatus);
        Logger.log("WalkerReader: onReturnCheckCardResult: getCurrentState() = " + transaction.getState().toString());

        try {
            Logger.log("WalkerReader: onReturnCheckCardResult");
        } catch (NullPointerException e) {
            Logger.log("WalkerReader: onReturnCheckCardResult: deocdeData = null");
        }

        String status = "";

        // Cancelled before the removal check, so a pending task never runs after any result
        // arrives.
        cardCheckQueue.cancel();

        // While a card removal is awaited, results only re-issue walker.checkCard() and are not
        // passed to the listener.
        if (waitingForCardRemoval) {
            walker.checkCard();
            return;
        }

        // Called for every result that gets past the removal check, before the status is examined.
        listener.onSwipeTimeout();
        switch (swipeStatus) {
            case NONE:
                status = "NO CARD";
                if (waitingForCardRemoval) {
                    waitingForCardRemoval = false;
                    listener.onSignatureRequired();
                }
                // A NONE result does not poll again, so checking stops here until something else
                // calls checkCard.
                listener.onReconnecting();
                break;
            case ICC:
                // Only EMV merchant accounts process a dip; other accounts get DIP_NOT_SUPPORTED
                // and no new poll.
                if (ValvoNix.getInstance().isEMVMerchantAccount()) {
                    status = "INSERTED CARD";
                    // The listener hears onTransactionApproved as soon as a card is inserted,
                    // before any EMV exchange.
                    listener.onTransactionApproved();

                    if (transaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                        listener.onEmvTransaction(EmvTransaction.CARD_INSERTED);
                        listener.onEmvMessage(CFEMVMessage.PLEASE_WAIT);
                        transaction.setState(CFEMVTransactionState.WAITING_FOR_DIP);

                        // inChipTransaction is true only while walker.getEmvCardNumber() runs on
                        // this path. In the other ICC branches it is left true, which makes
                        // onPowerDown notify the listener.
                        inChipTransaction = true;
                        walker.getEmvCardNumber();
                        inChipTransaction = false;

                    } else if (transaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE ||
                            transaction.getState() == CFEMVTransactionState.FALLBACK) {
                        // A chip inserted while a swipe is expected prompts for the swipe reader.
                        // It sets the removal flag, so results are swallowed until onCardRemoved,
                        // which again prompts for the swipe reader in FALLBACK.
                        listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
                        waitingForCardRemoval = true;

                        inChipTransaction = true;
                        walker.checkCard();
                    } else {
                        inChipTransaction = true;
                        walker.checkCard();
                    }
                } else {
                    ValvoNixError error = ValvoNixErrors.DIP_NOT_SUPPORTED.getError();
                    listener.onError(error);
                }
                break;
            case NOT_ICC:
                status = "NOT ICC CARD";
                // A non-chip card during a dip makes the code wait for removal. onCardRemoved then
                // prompts USE_CHIP_READER, because the state is still WAITING_FOR_DIP.
                if (!waitingForCardRemoval && transaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    waitForCardRemoval();
                } else if (transaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE ||
                        transaction.getState() == CFEMVTransactionState.FALLBACK) {
                    listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
                    waitingForCardRemoval = true;
                    walker.checkCard();
                } else {
                    walker.checkCard();
                }
                break;
            case BAD_SWIPE: {
                status = "BAD SWIPE";
                // A bad swipe reports not-supported and SWIPE_INVALID, then keeps polling so the
                // user can swipe again.
                listener.onDeviceNotSupported();

                ValvoNixError error = ValvoNixErrors.SWIPE_INVALID.getError();
                listener.onError(error);
                walker.checkCard();
                break;
            }
            case MCR:
                status = "MCR";

                try {
                    // buildCardFromSwipe may already have prompted for the chip and polled again
                    // in its case 1. Then the service-code check here decides whether the built
                    // card is delivered.
                    Card card = buildCardFromSwipe(decodeData);
                    // Reads the service code again here. An empty code makes substring throw,
                    // which the catch below turns into SWIPE_INVALID.
                    String serviceCode = ((String) decodeData.get("serviceCode")).substring(0, 1);
                    boolean isRequiringDip = (serviceCode.equals("2") || serviceCode.equals("6"));
                    Logger.log("WalkerReader: onReturnCheckCardResult: MCR: requiring dip = " + (isRequiringDip && transaction.getState() != CFEMVTransactionState.FALLBACK));
                    Logger.log("WalkerReader: onReturnCheckCardResult: MCR: service code = " + (String) decodeData.get("serviceCode"));
                    // On an EMV account, a chip-required code outside FALLBACK gives
                    // onTransactionDeclined, and the card is not delivered even if one was built.
                    // Non-EMV accounts skip this check.
                    if (ValvoNix.getInstance().isEMVMerchantAccount() && isRequiringDip && transaction.getState() != CFEMVTransactionState.FALLBACK) {
                        listener.onTransactionDeclined();
                    } else {
                        if (card != null) {
                            Logger.log("WalkerReader: onReturnCheckCardResult: card != null");
                            listener.onCardRead(card);
                        } else {
                            Logger.log("WalkerReader: onReturnCheckCardResult: card == null");
                            listener.onDeviceNotSupported();
                            ValvoNixError error = ValvoNixErrors.SWIPE_INVALID.getError();
                            listener.onError(error);
                            walker.checkCard();
                        }
                    }
                } catch (Exception e) {
                    Logger.log("WalkerReader: onReturnCheckCardResult: exception caught in MCR");
                    listener.onDeviceNotSupported();
                    ValvoNixError error = ValvoNixErrors.SWIPE_INVALID.getError();
                    listener.onError(error);
                    walker.checkCard();
                    e.printStackTrace();
                }
                break;
            case MAG_HEAD_FAIL:
                status = "MAG HEAD FAILURE";

                // The error keeps SWIPE_INVALID's code with its own text, and polling continues.
                notifySwipeError("Magnetic Head Failure");
                listener.onDeviceNotSupported();
                walker.checkCard();
                break;
            // NO_RESPONSE and TRACK2_ONLY only report not-supported and do not poll again.
            case NO_RESPONSE:
                status = "NO RESPONSE";
                listener.onDeviceNotSupported();
                break;
            case TRACK2_ONLY:
                status = "TRACK 2 ONLY";
                listener.onDeviceNotSupported();
                break;
            // Follows the NOT_ICC handling, except that the swipe or fallback branch also reports
            // not-supported and does not set the removal flag.
            case USE_ICC_CARD:
                status = "USE ICC CARD";

                if (!waitingForCardRemoval && transaction.getState() == CFEMVTransactionState.WAITING_FOR_DIP) {
                    waitForCardRemoval();
                } else if (transaction.getState() == CFEMVTransactionState.WAITING_FOR_SWIPE ||
                        transaction.getState() == CFEMVTransactionState.FALLBACK) {
                    listener.onDeviceNotSupported();
                    listener.onEmvMessage(CFEMVMessage.USE_MAG_READER);
                    walker.checkCard();
                } else {
                    walker.checkCard();
                }
                break;
            default:
                break;
        }
        Logger.log("WalkerReader card swipe completed: " + status);
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
    }

    /**
     * The PIN and data encryption results are only logged; nothing here acts on them.
     */
    @Override
    public void onReturnEncryptPinResult(boolean isSuccess) {
        Logger.log("Exception onReturnEncryptPinResult: isSuccess: " + isSuccess);

    }

    @Override
    public void onReturnEncryptPinResult(Hashtable hashtable) {
        Logger.log("Exception onReturnEncryptPinResult: stringStringHashtable: " + hashtable);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable hashtable) {
        Logger.log("Exception onReturnEncryptDataResult: hashtable: " + hashtable + ",boolean: " + isSuccess);

    }

    @Override
    public void a(com.bbpos.emvswipe.ResultCode result, String value) {
    }

    /**
     * Of all the device info, only firmwareVersion is kept; it feeds isFirmwareAtLeast. Missing
     * keys become "" so the log never prints null.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable info) {
        String isSupportedTrack1 = info.get("isSupportedTrack1") == null ? "" : (String) info.get("isSupportedTrack1");
        String isSupportedTrack2 = info.get("isSupportedTrack2") == null ? "" : (String) info.get("isSupportedTrack2");
        String isSupportedTrack3 = info.get("isSupportedTrack3") == null ? "" : (String) info.get("isSupportedTrack3");
        String bootloaderVersion = info.get("bootloaderVersion") == null ? "" : (String) info.get("bootloaderVersion");
        firmwareVersion = info.get("firmwareVersion") == null ? "" : (String) info.get("firmwareVersion");
        String isUsbConnected = info.get("isUsbConnected") == null ? "" : (String) info.get("isUsbConnected");
        String isCharging = info.get("isCharging") == null ? "" : (String) info.get("isCharging");
        String batteryLevel = info.get("batteryLevel") == null ? "" : (String) info.get("batteryLevel");
        String batteryPercentage = info.get("batteryPercentage") == null ? "" : (String) info.get("batteryPercentage");
        String hardwareVersion = info.get("hardwareVersion") == null ? "" : (String) info.get("hardwareVersion");
        String pinKsn = info.get("pinKsn") == null ? "" : (String) info.get("pinKsn");
        String trackKsn = info.get("trackKsn") == null ? "" : (String) info.get("trackKsn");
        String emvKsn = info.get("emvKsn") == null ? "" : (String) info.get("emvKsn");
        String uid = info.get("uid") == null ? "" : (String) info.get("uid");
        String csn = info.get("csn") == null ? "" : (String) info.get("csn");
        String formatID = info.get("formatID") == null ? "" : (String) info.get("formatID");

        StringBuilder sb = new StringBuilder();
        sb.append("bootloader_version " + bootloaderVersion + "\n");
        sb.append("firmwareVersion " + firmwareVersion + "\n");
        sb.append("isUsbConnected " + isUsbConnected + "\n");
        sb.append("isCharging " + isCharging + "\n");
        sb.append("batteryLevel " + batteryLevel + "\n");
        sb.append("batteryPercentage " + batteryPercentage + "\n");
        sb.append("hardwareVersion " + hardwareVersion + "\n");
        sb.append("isSupportedTrack1 " + isSupportedTrack1 + "\n");
        sb.append("isSupportedTrack2 " + isSupportedTrack2 + "\n");
        sb.append("isSupportedTrack3 " + isSupportedTrack3 + "\n");
        sb.append("pinKsn " + pinKsn + "\n");
        sb.append("trackKsn " + trackKsn + "\n");
        sb.append("emvKsn " + emvKsn + "\n");
        sb.append("uid " + uid + "\n");
        sb.append("csn " + csn + "\n");
        sb.append("formatID " + formatID + "\n");

        Logger.log("WalkerReader info: " + sb.toString());
    }

    /**
     * Passes the CAPK list to the listener's onTransactionsLoaded without changing it.
     */
    @Override
    public void onReturnCAPKList(List capkList) {
        Logger.log("WalkerReader onReturnCAPKList");

        listener.onTransactionsLoaded(capkList);
    }

    @Override
    public void onReturnCAPKDetail(com.bbpos.emvswipe.AidInfo capk) {
        Logger.log("WalkerReader onReturnCAPKDetail");
    }

    @Override
    public void onReturnCAPKDetail(String value) {
        Logger.log("WalkerReader onReturnCAPKDetail");
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        if (isSuccess) {
            Logger.log("WalkerReader onReturnUpdateCAPKResult: Update CAPK success");
        } else {
            Logger.log("WalkerReader onReturnUpdateCAPKResult: Update CAPK Fail");
        }
    }

    @Override
    public void onReturnEmvReportList(Hashtable reportList) {
        StringBuilder sb = new StringBuilder();

        Object[] keys = reportList.keySet().toArray();
        // Sorting the keys gives a stable log order, since Hashtable iteration order is not
        // defined.
        Arrays.sort(keys);
        for (Object key : keys) {
            String value = (String) reportList.get(key);
            sb.append(key + ": " + value + "\n");
        }

        Logger.log("WalkerReader onReturnEmvReportList: " + sb.toString());
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
        StringBuilder sb = new StringBuilder();

        // Decodes the TLV report into a table. Keys with any lowercase letter are left out of the
        // log, and only the rest are printed in sorted order.
        Hashtable emvData = com.bbpos.emvswipe.EmvSwipeController.decodeTlv(emvReport);
        Object[] keys = emvData.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            if (!((String) key).matches(".*[a-z].*")) {
                String value = (String) emvData.get(key);
                sb.append(key + ": " + value + "\n");
            }
        }

        Logger.log("WalkerReader onReturnEmvReport: " + sb.toString());
    }

    /**
     * Turns the final EMV status into a message. Only APPROVED passes the charge and fallback
     * flag. DECLINED and ICC_CARD_REMOVED clear the charge, and other statuses leave the
     * transaction state unchanged. Every status then waits for removal, polls, reports the online
     * result and shows the message.
     */
    @Override
    public void onReturnTransactionResult(com.bbpos.emvswipe.EmvStatus status, Hashtable decodeData) {
        Logger.log("WalkerReader: onReturnTransactionResult: result = " + status.toString());

        CFEMVMessage message = CFEMVMessage.UNKNOWN;
        Charge charge = null;
        boolean isFallback = false;
        switch (status) {
            case APPLICATION_BLOCKED:
                message = CFEMVMessage.APPLICATION_BLOCKED;
                break;
            case APPROVED:
                transaction.setState(CFEMVTransactionState.APPROVED);
                charge = this.transaction.getCharge();
                isFallback = this.transaction.getFallback();
                message = CFEMVMessage.APPROVED;
                break;
            case CAPK_FAIL:
                message = CFEMVMessage.CAPK_FAIL;
                break;
            case CARD_BLOCKED:
                message = CFEMVMessage.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                message = CFEMVMessage.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                message = CFEMVMessage.CONDITIONS_NOT_SATISFIED;
                break;
            case DECLINED:
                transaction.setState(CFEMVTransactionState.DECLINED);
                transaction.setCharge((Charge) null);
                message = CFEMVMessage.DECLINED;
                break;
            case DEVICE_ERROR:
                message = CFEMVMessage.DEVICE_ERROR;
                break;
            case ICC_CARD_REMOVED:
                transaction.setState(CFEMVTransactionState.ICC_CARD_REMOVED);
                transaction.setCharge((Charge) null);
                message = CFEMVMessage.ICC_CARD_REMOVED;
                break;
            case INVALID_ICC_DATA:
                message = CFEMVMessage.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                message = CFEMVMessage.MISSING_DATA;
                break;
            case NO_EMV_APPS:
                message = CFEMVMessage.NO_EMV_APP;
                break;
            case NOT_ICC:
                // notIccCount is an instance field that is reset when a new transaction starts,
                // so it counts within one transaction. The third NOT_ICC result switches the transaction to
                // FALLBACK and asks for a swipe; the first two ask for another dip.
                notIccCount += 1;

                if (notIccCount > 2) {
                    message = CFEMVMessage.USE_MAG_READER;
                    transaction.setState(CFEMVTransactionState.FALLBACK);
                    // In the fallback case this poll is followed by another one after the switch,
                    // so checkCard is issued twice for this result.
                    walker.checkCard();
                    break;
                }
                message = CFEMVMessage.TRY_DIP_AGAIN;
                break;
            case TERMINATED:
                message = CFEMVMessage.TERMINATED;
                break;
            default:
                break;
        }

        // The flag is set before walker.checkCard() so that the next check-card result returns
        // early. The removal is then handled in onCardRemoved, which clears the flag.
        waitingForCardRemoval = true;
        walker.checkCard();
        listener.onEmvOnlineResult(message, charge, isFallback);

        // Set again after the listener call, so the flag is true when onEmvMessage runs whatever
        // the listener did in between.
        waitingForCardRemoval = true;
        listener.onEmvMessage(message);
    }

    @Override
    public void onReturnReadTerminalSettingResult(com.bbpos.emvswipe.TlvResult settingStatus, String value) {
        Logger.log("WalkerReader onReturnReadTerminalSettingResult: TerminalSettingStatus" + settingStatus + ",value: " + value);
    }

    /**
     * Stores the last four digits and the card type name on the transaction; onRequestFinalConfirm
     * later shows them through onStatusMessage. Then it sends the amount and starts EMV.
     */
    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
        Logger.log("WalkerReader onReturnEmvCardNumber");
        this.transaction.setAuthKey(Card.last4Of(cardNumber));
        this.transaction.setMerchantKey(CardType.fromNumber(cardNumber).getName());
        beginEmvProcessing();
    }

    /**
     * The reversal data itself is not used. The charge is voided by its token, and
     * ReversalPaymentHandler receives this reader.
     */
    @Override
    public void onReturnReversalData(String reversalData) {
        Logger.log("WalkerReader onReturnReversalData");

        Charge.processVoid(this.transaction.getChargeToken(), new ReversalPaymentHandler(this));
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        StringBuilder sb = new StringBuilder();
        // The KSN parameter is not written to the log; only the label is printed.
        if (isSuccess) {
            sb.append("" + "onReturnPowerOnIccResult :\n");
            sb.append("ksn: " + "\n");
            sb.append("atr: " + atr + "\n");
            sb.append("atrLength: " + atrLength + "\n");

            Logger.log("WalkerReader onReturnPowerOnIccResult:" + sb.toString());
        } else {
            Logger.log("WalkerReader onReturnPowerOnIccResult: Failed");
        }
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        StringBuilder sb = new StringBuilder();
        sb.append(isSuccess);
        Logger.log("WalkerReader onReturnPowerOffIccResult:" + sb.toString());
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
        if (isSuccess) {
            Logger.log("WalkerReader onReturnApduResult: Success ");
        } else {
            Logger.log("WalkerReader onReturnApduResult: Fail");
        }
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
        if (isSuccess) {
            Logger.log("WalkerReader onReturnApduResultWithPkcs7Padding: Success ");
        } else {
            Logger.log("WalkerReader onReturnApduResultWithPkcs7Padding: Fail");
        }
    }

    @Override
    public void onReturnViposExchangeApduResult(String result) {
        Logger.log("WalkerReader onReturnViposExchangeApduResult: " + result);
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable result) {
        Logger.log("WalkerReader onReturnViposBatchExchangeApduResult: " + result.toString());
    }

    @Override
    public void onReturnEmvCardBalance(boolean isSuccess, String balance) {
        Logger.log("WalkerReader onReturnEmvCardBalance: b: " + isSuccess + ", s: " + balance);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean types, String params) {
        Logger.log("WalkerReader onReturnEmvCardDataResult(" + types + ", " + params + ")");
    }

    @Override
    public void onReturnEmvLoadLog(String[] loadLog) {
        Logger.log("WalkerReader onReturnEmvLoadLog");
    }

    @Override
    public void onReturnEmvTransactionLog(String[] transactionLog) {
        Logger.log("WalkerReader onReturnEmvTransactionLog: " + Arrays.toString(transactionLog));
    }

    @Override
    public void onReturnNfcDataResult(com.bbpos.emvswipe.ResponseStatus nfcDataExchangeStatus, String responseHexString, int responseByte) {
        Logger.log("WalkerReader onReturnNfcDataResult: nfcDataExchangeStatus: " + nfcDataExchangeStatus + ",response: " + responseHexString + ",responseLength: " + responseByte);
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean isSuccess) {
        Logger.log("WalkerReader onReturnPowerOffNfcResult: isSuccess: " + isSuccess);
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean isSuccess, String data, int len) {
        Logger.log("WalkerReader onReturnPowerOnNfcResult: isSuccess: " + isSuccess + ",data: " + data + ",dataLength: " + len);
    }

    /**
     * A reply means the reader answered, so the busy-retry count goes back to 0. Reading a PIN KSN
     * records compatibility in preferences: 2 if auto-config has run, otherwise 1. It then
     * notifies the listener through onCardRemoved.
     */
    @Override
    public void onReturnKsn(Hashtable info) {
        busyRetryCount = 0;

        Logger.log("WalkerReader onReturnKsn");

        String pinKsn = info.get("pinKsn") == null ? "" : (String) info.get("pinKsn");
        String trackKsn = info.get("trackKsn") == null ? "" : (String) info.get("trackKsn");
        String emvKsn = info.get("emvKsn") == null ? "" : (String) info.get("emvKsn");
        String uid = info.get("uid") == null ? "" : (String) info.get("uid");
        String csn = info.get("csn") == null ? "" : (String) info.get("csn");

        if (trackKsn != null) {
            lastTrackKsn = trackKsn;
            listener.onMessage(lastTrackKsn);
        }

        StringBuilder sb = new StringBuilder();
        // Each label comes from a string resource with the given name, placed directly before its
        // value.
        sb.append(getLocalizedString("pin_ksn") + pinKsn + "\n");
        sb.append(getLocalizedString("track_ksn") + trackKsn + "\n");
        sb.append(getLocalizedString("emv_ksn") + emvKsn + "\n");
        sb.append(getLocalizedString("uid") + uid + "\n");
        sb.append(getLocalizedString("csn") + csn + "\n");

        Logger.log("WalkerReader onReturnKsn: " + sb.toString());

        if (pinKsn != null && !pinKsn.isEmpty()) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (autoConfigDone) {
                editor.putInt("walker_compatibility", 2);
            } else {
                editor.putInt("walker_compatibility", 1);
            }
            editor.apply();
            listener.onCardRemoved();
        }
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(com.bbpos.emvswipe.TlvResult settingStatus) {
        Logger.log("WalkerReader onReturnUpdateTerminalSettingResult: TerminalSettingStatus" + settingStatus);
    }

    /**
     * Only tells the listener the reader is ready; the amount itself was already sent by
     * beginEmvProcessing when it was positive.
     */
    @Override
    public void onRequestSetAmount() {
        Logger.log("WalkerReader onRequestSetAmount");

        Logger.log("********** onRequestSetAmount **********");
        listener.onReaderReady();
    }

    @Override
    public void e() {
    }

    @Override
    public void onRequestVerifyID(String value) {
        Logger.log("WalkerReader onRequestVerifyID");

        // Every ID check is answered true without checking the value.
        walker.sendVerifyIDResult(true);
    }

    @Override
    public void onRequestTerminalTime() {
        Logger.log("WalkerReader onRequestTerminalTime");

        Logger.log("********** onRequestTerminalTime **********");

        // Sends twelve digits: two-digit year, then month, day, hour, minute and second. They come
        // from the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss");
        String s = df.format(Calendar.getInstance().getTime());
        walker.sendTerminalTime(s);

        Logger.log("********** sendTerminalTime **********");
        Logger.log("sendTerminalTime = " + s);
    }

    @Override
    public void onRequestDisplayText(com.bbpos.emvswipe.DisplayMessage displayText) {
        Logger.log("WalkerReader onRequestDisplayText(" + displayText.toString() + "): " + this.displayTextMapper.getMessage(displayText));

        // An INSERT_CARD request is routed to onCardRemoved. Outside a removal wait, that restarts
        // the dip and reports ICC_CARD_REMOVED to the listener.
        if (displayText == com.bbpos.emvswipe.DisplayMessage.INSERT_CARD) {
            onCardRemoved();
        }
    }

    @Override
    public void onRequestClearDisplay() {
        Logger.log("WalkerReader onRequestClearDisplay");
        // A null message tells the listener to clear its display text.
        listener.onEmvMessage((CFEMVMessage) null);
    }

    @Override
    public void onRequestSelectApplication(ArrayList applications) {
        Logger.log("WalkerReader onRequestSelectApplication: " + applications);

        Logger.log("********** onRequestSelectApplication **********");
        // selectedApplication starts each transaction at -1, which means the listener is asked to
        // choose. Once an application has been chosen, later selection requests in the same
        // transaction reuse it without asking again.
        if (selectedApplication < 0) {
            // The listener gets the application list, and its answer must come back through
            // selectApplication, which also stores it for later requests.
            listener.onDevicesFound(applications);
        } else {
            Logger.log("WalkerReader onRequestSelectApplication skipped");
            selectApplication(selectedApplication);
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        Logger.log("WalkerReader onRequestFinalConfirm");
        Logger.log("********** onRequestFinalConfirm **********");
        // The listener confirms with the last four digits and the card type name. Its decision
        // must be passed to continueTransaction.
        listener.onStatusMessage(this.transaction.getAuthKey(), this.transaction.getMerchantKey());
    }

    public void continueTransaction(Boolean confirmed) {
        walker.sendFinalConfirmResult(confirmed);
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        Logger.log("WalkerReader onRequestOnlineProcess");
        // The reader's TLV and the options from startTransaction are used to create the charge.
        // OnlineProcessHandler receives this reader to continue the flow.
        transaction.createCharge(tlv, transactionOptions, new OnlineProcessHandler(this));
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        Logger.log("WalkerReader onRequestCheckServerConnectivity");
        Logger.log("********** onRequestCheckServerConnectivity **********");

        // Always reports the server as reachable without checking.
        walker.sendServerConnectivity(true);
        Logger.log("********** sendServerConnectivity **********");
    }

    @Override
    public void onReturnBatchData(String batchData) {
        Logger.log("********** WalkerReader onReturnBatchData **********");

        // The batch data from the reader confirms the charge created during online processing.
        transaction.confirmCharge(batchData, new BatchResultHandler(this));
    }

    @Override
    public void onReturnTransactionLog(String transactionLog) {
        Logger.log("WalkerReader onReturnTransactionLog: " + transactionLog);
    }

    @Override
    public void j(String value) {
    }

    @Override
    public void k(String value) {
    }

    @Override
    public void onAutoConfigProgressUpdate(double progressValue) {
        Logger.log("WalkerReader onAutoConfigProgressUpdate: %" + progressValue);

        // The fractional progress is truncated, so 42.9 is reported as 42.
        listener.onProgress((int) progressValue);
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String value) {
        Logger.log("WalkerReader onAutoConfigCompleted");

        autoConfigDone = true;
        // Marks auto-config as done and notifies the listener before saving. A non-default result
        // stores compatibility 2 and the settings string that initReader reapplies. requestKsn
        // then starts the KSN reply, which writes compatibility again.
        listener.onPinRequested();

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.valvonix.sdk", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Default settings wipe every key in the "com.valvonix.sdk" preferences, including
        // walker_compatibility, so the next init finds no saved config.
        if (isDefaultSettings) {
            editor.clear().apply();
        } else {
            try {
                editor.putInt("walker_compatibility", 2);
                editor.putString("walker_config_settings", value);
                editor.apply();
                Logger.log("WalkerReader saving config settings...");
            } catch (Exception e) {
                Logger.log("WalkerReader error saving config settings");
            }
        }

        requestKsn();
    }

    @Override
    public void onAutoConfigError(com.bbpos.emvswipe.Event c) {
        // Any error also marks auto-config as done, so runAutoConfig will not start it again. Only
        // PHONE_NOT_SUPPORTED and INTERRUPTED notify the listener; other events are silent.
        autoConfigDone = true;

        if (c == com.bbpos.emvswipe.Event.PHONE_NOT_SUPPORTED) {
            Logger.log("WalkerReader onAutoConfigError: Phone not supported");
            listener.onProcessing();
            ValvoNixError error = ValvoNixErrors.DEVICE_NOT_SUPPORTED.getError();
            listener.onError(error);
        } else if (c == com.bbpos.emvswipe.Event.INTERRUPTED) {
            Logger.log("WalkerReader onAutoConfigError: Interrupted");
            listener.onProcessing();
        }
    }

    @Override
    public void onBatteryLow(com.bbpos.emvswipe.BatteryLevel batteryStatus) {
        Logger.log("WalkerReader onBatteryLow:" + batteryStatus);
        // A low-battery event is only logged and then passed to the listener as onCardInserted.
        listener.onCardInserted();
    }

    @Override
    public void onDeviceHere(boolean isHere) {
        StringBuilder sb = new StringBuilder();
        sb.append(isHere);
        Logger.log("WalkerReader onDeviceHere: " + sb.toString());
    }

    @Override
    public void onError(com.bbpos.emvswipe.ErrorCode errorState, String errorMessage) {
        // Maps each error code to a localized message and reports it with code 600. TIMEOUT and
        // busy retries return early with their own handling. Codes not listed report an empty
        // message.
        Logger.log("WalkerReader: onError(" + errorState.toString() + ")");

        String message = "";

        if (errorState == com.bbpos.emvswipe.ErrorCode.CMD_NOT_AVAILABLE) {
            message = getLocalizedString("command_not_available");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.TIMEOUT) {
            message = getLocalizedString("device_no_response");

            if (retryOnTimeout) {
                runAutoConfig();
            } else {
                ValvoNixError error = ValvoNixErrors.DEVICE_TIMEOUT.getError();
                listener.onError(error);
            }

            Logger.log("WalkerReader onError: " + message);

            return;
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.DEVICE_RESET) {
            message = getLocalizedString("device_reset");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.UNKNOWN) {
            message = getLocalizedString("unknown_error");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.DEVICE_BUSY) {
            message = getLocalizedString("device_busy");
            // The busy count decides the outcome. 0 means the error did not come from requestKsn,
            // so READER_BUSY is reported at once. From requestKsn the count starts at 1, and busy
            // replies at 1, 2 and 3 schedule retries while raising it to 4. A busy reply at 4
            // resets it and reports READER_BUSY.
            if (busyRetryCount == 0) {
                ValvoNixError error = ValvoNixErrors.READER_BUSY.getError();
                listener.onError(error);
            } else if (busyRetryCount < 4) {
                busyRetryCount += 1;
                busyRetryQueue.schedule(1, new WalkerReaderDisconnectListener(this));
                return;
            } else {
                busyRetryCount = 0;

                ValvoNixError error = ValvoNixErrors.READER_BUSY.getError();
                listener.onError(error);
            }
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.INPUT_OUT_OF_RANGE) {
            message = getLocalizedString("out_of_range");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.INPUT_INVALID_FORMAT) {
            message = getLocalizedString("invalid_format");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.INPUT_ZERO_VALUES) {
            message = getLocalizedString("zero_values");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.INPUT_INVALID) {
            message = getLocalizedString("input_invalid");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.CASHBACK_NOT_SUPPORTED) {
            message = getLocalizedString("cashback_not_supported");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.CRC_ERROR) {
            message = getLocalizedString("crc_error");
        } else if (errorState == com.bbpos.emvswipe.ErrorCode.COMM_ERROR) {
            message = getLocalizedString("comm_error");
        }

        // Falls through for every code except TIMEOUT and a scheduled busy retry. A busy error
        // that already reported READER_BUSY reaches here too, so the listener gets a second error.
        ValvoNixError error = new ValvoNixError(message, 600);
        listener.onError(error);

        Logger.log("WalkerReader onError: " + message);
    }

    @Override
    public void onPowerDown() {
        Logger.log("WalkerReader onPowerDown - current state = " + transaction.getState().toString());

        // Forwards the current state only while inChipTransaction is true; otherwise a power-down
        // is just logged.
        if (inChipTransaction) {
            listener.onEmvStateChanged(transaction.getState());
        }

    }

    @Override
    public void onNoDeviceDetected() {
        Logger.log("WalkerReader no device detected");
    }

    @Override
    public void onDevicePlugged() {
        Logger.log("WalkerReader onDevicePlugged");
    }

    @Override
    public void onDeviceUnplugged() {
        Logger.log("WalkerReader onDeviceUnplugged");
    }
}
