/*
 * Drives a payment card reader attached through the audio jack, or hands the work to an EMV device
 * controller when usingEmvMode is set. All state lives in static fields that the instance methods
 * and static methods share. The constructor resets that state, wires the command queue, audio
 * recorder and frame handler, and registers a headset-plug receiver; close unregisters it and
 * restores the saved music volume. Start methods check their input, check that the receiver
 * exists, is ready and the device is not busy, then run a task on a new thread; device replies
 * come back through handleResponse and dispatchCommand. Results reach the listener through
 * Runnables posted to one Handler, so callbacks run on that handler's thread in the order they
 * were posted.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

final class CipherModeParts
{
    /**
     * The controller instance of the connected EMV device.
     */
    protected static EmvDeviceController emvDevice;

    /**
     * Constant byte sequence held in a static array, so every instance sees the same contents and
     * callers must not write into it.
     */
    protected static final byte[] markerBytes = {
            (byte) 0xE2,
            (byte) 0x98,
            (byte) 0xE2,
            (byte) 0x31
    };

    /**
     * Last value passed to setHeadsetMode; adjustVolume runs only on a change from false to true.
     */
    static boolean headsetPlugged = false;

    /**
     * Null means no key has been received; ensureKeyReady requests one while it is null,
     * onKeyReceived stores the device's key, and handleResponse stores a three-byte placeholder
     * when the device rejects the request.
     */
    protected static byte[] sessionKeyData;

    /**
     * When true, most operations go to emvDevice and skip the receiver and busy checks; the
     * constructor and close set it to false.
     */
    protected static boolean usingEmvMode;
    /**
     * Consumed by the next notifyProgress, which then calls emvDevice.resetAmount instead of
     * notifying; while set, stopOperation and close leave Settings uncleared.
     */
    protected static boolean pendingCancel;
    /**
     * While false, stopOperation also calls the OTA controller.
     */
    protected static boolean otaDone;
    /**
     * Amount last reported through notifyAmount outside EMV mode; startCardSwipe resets it to 0.
     */
    protected static double lastAmount;
    static Context appContext;
    /**
     * Its errorCount is reset by each sendCommand; startAudio, stopOperation and close start and
     * stop its recording.
     */
    static AudioRecorder2 audioController;
    static CipherPaddingParts commandQueue;
    static CipherNameParts frameHandler;
    /**
     * Created in the constructor on the constructing thread, so every notify method delivers on
     * that thread's looper.
     */
    static Handler handler;
    /**
     * Null only after close; checkReceiver throws on null, and its ready and supported flags gate
     * most start methods.
     */
    private static HeadsetReceiver headsetReceiver;
    /**
     * Music-stream volume captured at construction and written back by close.
     */
    private static int savedVolume;
    /**
     * Set by cancelAll; while true, handleResponse and dispatchCommand drop every reply, until the
     * next sendCommand clears it.
     */
    private static boolean cancelled;

    // Set to -1 initially
    private static int listSize = -1;

    protected static Listener listener;
    /**
     * Monitor for the key handshake: ensureKeyReady waits on it; onKeyReceived, handleResponse and
     * notifyFailure notify it.
     */
    protected static final Object lock = new Object();

    /**
     * Shared constant bytes, held statically like markerBytes, so they must not be modified in
     * place.
     */
    protected static byte[] tagBytes = new byte[]{
            (byte) 'C',
            (byte) 'B',
            (byte) '/',
            (byte) 'N',
            (byte) 'o',
            (byte) 'P',
            (byte) 'a'
    };

    /**
     * Set by startInquiry when no transaction type is known yet; startPayment clears it and starts
     * the transaction once the values are stored.
     */
    static boolean pendingStart;
    /**
     * amount, cashbackAmount, currencyCode and transactionType hold the values checked by
     * startPayment and encoded by buildAmountData; the constructor replaces these initial values
     * with empty strings and null.
     */
    static String amount = "0";
    static String cashbackAmount = "0";
    static String currencyCode = "";
    static TransactionType transactionType;
    /**
     * Data of a block transfer: sendNextBlock reads 240-byte slices of pendingData at blockIndex,
     * and sendNextFileBlock does the same for pendingBatch with the same index.
     */
    static byte[] pendingData;
    static int blockIndex;
    static byte[] pendingBatch;

    protected static boolean busy;
    /**
     * Set only when handleResponse sees subtype -16; cleared by every later response and by
     * sendCommand.
     */
    protected static boolean needsInput;

    /**
     * Maps tag keys to the response strings collected by onTagResponse and onBatchResponse;
     * startTagLoad creates it fresh.
     */
    private static Hashtable responseTable;
    /**
     * Selects ShowMaskedPanTask over ShowReasonTask in notifyModeMessage; the constructor sets it
     * to false.
     */
    private static boolean alternateMode;
    protected static Hashtable tagTable;
    /**
     * Extra entries taken from a tag-table value whose first element is "15"; null when no such
     * value was given.
     */
    protected static String[] optionalTags;

    /**
     * tagKeys and tagNames are parallel arrays built by startTagLoad in sorted key order; tagIndex
     * points at the next entry to request, and optionalIndex tracks progress through optionalTags.
     */
    private static int[] tagKeys;
    static String[] tagNames;
    static int tagIndex;
    static int optionalIndex;

    /**
     * Constructor
     */
    protected CipherModeParts(Context context, Listener controllerListener)
    {
        // The application context is stored in the static field and used for receiver registration
        // and audio-service lookups until close.
        appContext = context.getApplicationContext();
        listener = controllerListener;

        // On a first construction audioController and commandQueue are still null, so this call
        // only applies Settings and skips the detector and audio-track resets.
        refreshSettings(false);

        Logger.init();

        // FrameBuilder and, further down, Settings get this instance as a static back-reference,
        // so a new construction replaces what they see.
        FrameBuilder.terminal = this;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one, such as the main thread.
        handler = new Handler();
        commandQueue = new CipherPaddingParts(this, context);
        audioController = new AudioRecorder2(this);
        frameHandler = new CipherNameParts(this);

        // Static fields outlive any earlier instance, so each session value is reset here before
        // the receiver is registered.
        sessionKeyData = null;

        usingEmvMode = false;
        pendingCancel = false;
        lastAmount = 0;
        cancelled = false;
        headsetPlugged = false;
        listSize = -1;

        pendingStart = false;
        amount = "";
        cashbackAmount = "";
        currencyCode = "";
        transactionType = null;
        pendingData = null;
        blockIndex = 0;
        busy = false;
        needsInput = false;
        tagTable = null;
        optionalTags = null;
        tagKeys = null;
        tagNames = null;
        tagIndex = 0;
        optionalIndex = 0;
        responseTable = null;
        alternateMode = false;

        Settings.owner = this;
        Settings.queue = commandQueue;
        Settings.audio = audioController;
        Settings.context = context;

        CipherModeParts self = this;

        // A receiver left by an earlier instance that was never closed is unregistered first; any
        // exception, such as one for a receiver that is no longer registered, is ignored.
        if(headsetReceiver != null)
        {
            try
            {
                appContext.unregisterReceiver(headsetReceiver);
            }
            catch(Exception e)
            {

            }
        }

        // Captured before any adjustVolume call, so close can put back the user's own volume.
        savedVolume = ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Listens for headset-plug broadcasts; its ready and supported flags are what the start
        // methods and setHeadsetMode read.
        headsetReceiver = new HeadsetReceiver(self, self, (byte) 0);
        appContext.registerReceiver(headsetReceiver, filter);
    }

    /**
     * Takes a snapshot of the audio mode and headset flag, lets Settings.applyChanges apply
     * pending changes, and then re-creates only what changed: the detector when the audio mode
     * moved, the audio track when the headset flag moved. The constructor and onKeyReceived pass
     * false; resetState passes true.
     */
    private static void refreshSettings(boolean force)
    {
        int oldMode = Settings.audioMode;
        boolean oldHeadset = Settings.headsetEnabled;

        Settings.applyChanges(force);

        if(audioController != null && oldMode != Settings.audioMode)
        {
            audioController.initDetector();
        }

        if(commandQueue != null && oldHeadset != Settings.headsetEnabled)
        {
            commandQueue.resetAudioTrack();
        }
    }

    /**
     * Verifies that the Controller was not deleted.
     */
    private static void checkReceiver()
    {
        // headsetReceiver becomes null only in close, so every non-EMV call made after close fails
        // here with IllegalStateException.
        if(headsetReceiver == null)
        {
            throw new IllegalStateException("EmvSwipeController has been deleted already");
        }
    }

    /**
     * Sets the music-stream volume used for the audio link. With Settings.delayVolume the work is
     * deferred 300 ms to VolumeRestoreTask; otherwise one device model is driven to zero and every
     * other model to maximum minus Settings.maxVolumeOffset, with a task posted when the read-back
     * differs.
     */
    static void adjustVolume()
    {
        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int volumeOffset;

        // For this one model the volume is zeroed first, before any of the branches below run.
        if(Build.MODEL.equalsIgnoreCase("MI 1SC"))
        {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        if(Settings.delayVolume)
        {
            handler.postDelayed(new VolumeRestoreTask(audioManager), 300);
        }
        else
        {
            // This model is driven to zero instead of near maximum; VolumeCheckTask is posted only
            // when the read-back still shows a nonzero volume.
            if(Build.MODEL.equalsIgnoreCase("vivo S11t"))
            {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
                {
                    return;
                }
                handler.post(new VolumeCheckTask(audioManager));
                return;
            }
            else
            {
                // Example: a stream maximum of 15 with an offset of 2 requests volume 13.
                volumeOffset = Settings.maxVolumeOffset;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset, 0);

                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxMinusOffset = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - volumeOffset;

                // The read-back is compared because the stream may not take the requested value;
                // on a mismatch SetVolumeTask is posted to the handler.
                if(volume != maxMinusOffset)
                {
                    handler.post(new SetVolumeTask(audioManager));
                }
            }
        }
    }

    /**
     * Clears emvDevice, posts StartSessionTask with a fresh ReaderEventForwarder, then polls every
     * 10 ms until emvDevice is set and the forwarder reports closed, and finally sleeps another
     * 500 ms. The caller's thread blocks throughout, so this must not run on the handler's thread,
     * or the posted task could never run; interrupts are printed and the polling goes on.
     */
    protected final void sendAndWait(final Hashtable packet)
    {
        emvDevice = null;
        final ReaderEventForwarder internalListener = new ReaderEventForwarder(this);

        handler.post(new StartSessionTask(this, internalListener, packet));

        while(emvDevice == null || !internalListener.closed)
        {
            try
            {
                Thread.sleep(10L);
            }
            catch(InterruptedException error)
            {
                error.printStackTrace();
            }
        }

        try
        {
            Thread.sleep(500L);
        }
        catch(InterruptedException error)
        {
            error.printStackTrace();
        }
    }

    /**
     * Resets the audio error count, the input flag and the cancel flag before queuing, so replies
     * to this command are no longer dropped; the boolean is the queue's accept result, which
     * ensureKeyReady treats as DEVICE_BUSY when false.
     */
    protected static boolean sendCommand(DeviceCommand command)
    {
        audioController.errorCount = 0;
        needsInput = false;
        cancelled = false;
        return commandQueue.sendMessage(command);
    }

    protected static void noOp() { }

    /**
     * sendByte and sendByteQuiet enqueue the same status packet and differ only in its second
     * byte, 0 versus -14.
     */
    protected static void sendByte(byte resCode)
    {
        commandQueue.enqueue(new StatusPacket(resCode, (byte) 0));
    }

    protected static void sendByteQuiet(byte resCode)
    {
        commandQueue.enqueue(new StatusPacket(resCode, (byte) -14));
    }

    /**
     * Routes a status reply by subtype. A cancelled session drops everything; while the device is
     * busy only -12 causes a retry. -16 marks that input is needed, -14 retries the current
     * command, and -12 is dropped. -15, -13, -10 and other subtypes end by forwarding the packet
     * to the queue at the bottom; -11 forwards it early and returns. Example: subtype -11 with
     * type 0x68 posts a low-battery event, forwards the packet and sends the next file block.
     */
    protected final void handleResponse(StatusPacket packet)
    {
        needsInput = false;

        if(cancelled)
        {
            return;
        }

        if(Settings.deviceBusy)
        {
            if(packet.getSubType() == -12)
            {
                commandQueue.retryCurrent();
            }
            return;
        }
        else
        {
            if(packet.getSubType() == -16)
            {
                needsInput = true;
                return;
            }
            else
            {
                if(packet.getSubType() != -14)
                {
                    if(packet.getSubType() == -15)
                    {
                        // A -15 reply while no key exists releases ensureKeyReady with a
                        // placeholder key, so that wait ends and the caller sees a key instead of
                        // hanging.
                        if(sessionKeyData == null)
                        {
                            commandQueue.onStatusPacket(packet);
                            sessionKeyData = FrameBuilder.fromHex("000000");
                            synchronized(lock)
                            {
                                lock.notify();
                            }
                            return;
                        }
                        else
                        {
                            // With a key already present, a -15 reply counts only when it answers
                            // the command now in flight; other replies are ignored.
                            if(commandQueue.getCurrentCommand() != packet.getType())
                            {
                                return;
                            }
                            notifyFailure(CommandError2.CMD_NOT_AVAILABLE, "");
                        }
                    }
                    else
                    {
                        if(packet.getSubType() == -13)
                        {
                            notifyFailure(CommandError2.TIMEOUT, "");
                        }
                        else
                        {
                            if(packet.getSubType() == -12)
                            {
                                return;
                            }
                            else
                            {
                                // Low battery is reported before the type-specific follow-up, and
                                // the packet is forwarded here, so the final forward is skipped by
                                // the returns below.
                                if(packet.getSubType() == -11)
                                {
                                    BatteryEvent battery = BatteryEvent.LOW;
                                    handler.post(new NotifyBatteryTask(battery));
                                    commandQueue.onStatusPacket(packet);
                                    if(packet.getType() == 0x7A)
                                    {
                                        InputEvent type = InputEvent.SWIPE_OR_INSERT;
                                        handler.post(new ShowRecordTask(type));
                                        return;
                                    }
                                    else if(packet.getType() == 0x7E)
                                    {
                                        handler.post(new NotifyFlagTask(true));
                                        return;
                                    }
                                    else if(packet.getType() == 0x68)
                                    {
                                        sendNextFileBlock();
                                        return;
                                    }
                                    else
                                    {
                                        return;
                                    }
                                }
                                else
                                {
                                    if(packet.getSubType() == -10)
                                    {
                                        BatteryEvent battery = BatteryEvent.CRITICALLY_LOW;
                                        handler.post(new NotifyBatteryTask(battery));
                                    }
                                    else
                                    {
                                        // Without a battery warning, the follow-ups for types
                                        // 0x7A, 0x7E and 0x68 run, and the packet is then
                                        // forwarded at the bottom.
                                        if(packet.getType() == 0x7A)
                                        {
                                            InputEvent type = InputEvent.SWIPE_OR_INSERT;
                                            handler.post(new ShowRecordTask(type));
                                        }
                                        else if(packet.getType() == 0x7E)
                                        {
                                            handler.post(new NotifyFlagTask(true));
                                        }
                                        else if(packet.getType() == 0x68)
                                        {
                                            sendNextFileBlock();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    commandQueue.retryCurrent();
                    return;
                }
            }
        }

        commandQueue.onStatusPacket(packet);
    }

    /**
     * Unlike the public start methods it does not call checkReceiver, so headsetReceiver must be
     * non-null when it runs.
     */
    private void startTransaction()
    {
        if(!headsetReceiver.ready)
        {
            handler.post(new NotifyStartTask());
        }
        else if(Settings.deviceBusy)
        {
            notifyFailure(CommandError2.DEVICE_BUSY, "");
        }
        else
        {
            new Thread(new StartTransactionTask(this)).start();
        }
    }

    /**
     * Encodes amount, cashback, currency and a transaction-type byte. The number of decimal places
     * comes from EnumConverter.codeTable, or 2 when the currency is missing. Each amount is split
     * at the dot; the whole part is left-padded to 12 minus decimals and the fraction right-padded
     * to decimals, so 12 digits go to FrameBuilder.fromHex. Example: "12.5" with 2 decimals gives
     * "0000000012" and "50", so "000000001250".
     */
    protected static byte[] buildAmountData()
    {
        String amountText = amount;
        String cashbackText = cashbackAmount;
        String currency = currencyCode;
        TransactionType cardMode = transactionType;

        int decimalPlaces;
        if(EnumConverter.codeTable.containsKey(currency))
        {
            decimalPlaces = (Integer)EnumConverter.codeTable.get(currency);
        }
        else
        {
            decimalPlaces = 2;
        }

        // No fraction is truncated here; startPayment's pattern already limits it to the
        // currency's number of decimals.
        int dotIndex = amountText.indexOf(".");
        String fractionPart = "";
        String wholePart;
        if(dotIndex != -1)
        {
            wholePart = amountText.substring(0, dotIndex);
            fractionPart = amountText.substring(dotIndex + 1);
        }
        else
        {
            wholePart = amountText;
        }

        String paddedWhole = wholePart;
        String paddedFraction = fractionPart;

        while(paddedWhole.length() < 12 - decimalPlaces)
        {
            paddedWhole = (new StringBuilder("0")).append(paddedWhole).toString();
        }

        while(paddedFraction.length() < decimalPlaces)
        {
            paddedFraction = paddedFraction + "0";
        }

        amountText = paddedWhole + paddedFraction;
        byte[] amountBytes = FrameBuilder.fromHex(amountText);

        dotIndex = cashbackText.indexOf(".");
        fractionPart = "";
        if(dotIndex != -1)
        {
            wholePart = cashbackText.substring(0, dotIndex);
            fractionPart = cashbackText.substring(dotIndex + 1);
        }
        else
        {
            wholePart = cashbackText;
        }

        paddedWhole = wholePart;
        paddedFraction = fractionPart;

        while(paddedWhole.length() < 12 - decimalPlaces)
        {
            paddedWhole = "0" + paddedWhole;
        }

        while(paddedFraction.length() < decimalPlaces)
        {
            paddedFraction = paddedFraction + "0";
        }

        amountText = paddedWhole + paddedFraction;
        byte[] cashbackBytes = FrameBuilder.fromHex(amountText);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] currencyBytes = FrameBuilder.fromHex(currency);

        // The final byte selects the type: GOODS 4, SERVICES 8, CASHBACK 2, INQUIRY 6, TRANSFER
        // 16, PAYMENT 18, REFUND 20. A null or other type writes nothing, so the result is empty.
        if(cardMode == TransactionType.GOODS)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(4);
        }
        else if(cardMode == TransactionType.SERVICES)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(8);
        }
        else if(cardMode == TransactionType.CASHBACK)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(2);
        }
        else if(cardMode == TransactionType.INQUIRY)
        {
            // An inquiry carries no amounts, so six zero bytes stand in for each of the two amount
            // fields.
            output.write(new byte[6], 0, 6);
            output.write(new byte[6], 0, 6);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(6);
        }
        else if(cardMode == TransactionType.TRANSFER)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(16);
        }
        else if(cardMode == TransactionType.PAYMENT)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(18);
        }
        else if(cardMode == TransactionType.REFUND)
        {
            output.write(amountBytes, 0, amountBytes.length);
            output.write(cashbackBytes, 0, cashbackBytes.length);
            output.write(currencyBytes, 0, currencyBytes.length);
            output.write(20);
        }
        return output.toByteArray();
    }

    /**
     * Sends the slice of pendingData at blockIndex, 240 bytes at a time. Example with 500 bytes:
     * index 0 and 1 send 240 each; index 2 has start 720 > 500, so it sends 500 - 480 = 20; index
     * 3 gets a negative count and returns. blockIndex is not advanced here.
     */
    protected final void sendNextBlock()
    {
        int start = 240 * blockIndex + 240;

        int bytesToSend;
        if(start > pendingData.length)
        {
            bytesToSend = pendingData.length - 240 * blockIndex;
        }
        else
        {
            bytesToSend = 240;
        }

        if(bytesToSend <= 0)
        {
            return;
        }

        byte[] chunk;
        chunk = new byte[bytesToSend];
        System.arraycopy(pendingData, 240 * blockIndex, chunk, 0, chunk.length);

        new Thread(new SendBlockTask(this, null, chunk, bytesToSend)).start();
    }

    /**
     * Same slicing as sendNextBlock, over pendingBatch and with the same blockIndex;
     * handleResponse calls it after replies of type 0x68.
     */
    private void sendNextFileBlock()
    {
        int start = 240 * blockIndex + 240;
        int bytesToSend;
        if(start > pendingBatch.length)
        {
            bytesToSend = pendingBatch.length - 240 * blockIndex;
        }
        else
        {
            bytesToSend = 240;
        }

        if(bytesToSend <= 0)
        {
            return;
        }

        byte[] batchData = new byte[bytesToSend];
        System.arraycopy(pendingBatch, 240 * blockIndex, batchData, 0, batchData.length);

        new Thread(new SendFileBlockTask(this, batchData, bytesToSend)).start();
    }

    /**
     * Applies the readiness and busy checks outside EMV mode, then runs StartNextRequestTask on a
     * new thread for the tag at tagIndex.
     */
    private void startNextRequest()
    {
        if(!usingEmvMode)
        {
            checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new StartNextRequestTask(this)).start();
    }

    /**
     * Finishes by posting responseTable when there is no tag table, no optional tags, or
     * optionalIndex has passed the last one; otherwise SendRecordTask runs the next optional tag.
     * optionalIndex is not advanced here.
     */
    private void finishOrContinue()
    {
        if(tagTable == null || optionalTags == null || optionalIndex >= optionalTags.length)
        {
            Hashtable sendCopy = responseTable;
            handler.post(new NotifyResponseTableTask(sendCopy));
            return;
        }

        // More optional tags remain
        if(!usingEmvMode)
        {
            checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new SendRecordTask(this)).start();
    }

    /**
     * Stores the reply under the current tag key and advances tagIndex; while tag names remain,
     * the next request is started. After the last tag, a reply ending in "9000", the ISO 7816
     * success status word, moves on to the optional tags; any other reply ends the run by posting
     * the table.
     */
    protected final void onTagResponse(String responseData)
    {
        int keyIndex;

        responseTable.put(tagKeys[tagIndex], responseData);
        tagIndex++;
        if(tagIndex < tagNames.length)
        {
            startNextRequest();
        }
        if(tagIndex >= tagNames.length)
        {
            keyIndex = tagIndex - 1;
            responseTable.put(tagKeys[keyIndex], responseData);
            if(responseData.endsWith("9000"))
            {
                finishOrContinue();
                return;
            }
            else
            {
                Hashtable sendCopy = responseTable;
                handler.post(new NotifyResponseTableTask(sendCopy));
            }
        }
    }

    /**
     * With optional tags, each reply is stored under the last tag's key, replacing the previous
     * one, and a "9000" ending continues the sequence; without them the reply is only posted as
     * status text.
     */
    protected final void onBatchResponse(String responseStr)
    {
        if(optionalTags != null)
        {
            int index = tagIndex - 1;
            responseTable.put(tagKeys[index], responseStr);
            if(responseStr.endsWith("9000"))
            {
                finishOrContinue();
                return;
            }
            else
            {
                Hashtable sendCopy = responseTable;
                handler.post(new NotifyResponseTableTask(sendCopy));
            }
        }
        else
        {
            handler.post(new NotifyStatusTextTask(responseStr));
        }
    }

    /**
     * Requests a key with command 80 and three data bytes when none is held. The send and the wait
     * share one synchronized block, so a reply thread cannot notify before this thread is waiting.
     * onKeyReceived, a -15 reply or a COMM_ERROR failure wakes it; there is no timeout. The result
     * is true only when a key is present afterwards.
     */
    protected final boolean ensureKeyReady()
    {
        if(sessionKeyData == null)
        {
            byte[] keyData = new byte[3];
            keyData[0] = Settings.keyIndex;
            keyData[2] = -6;
            synchronized(lock)
            {
                if(!sendCommand(new DeviceCommand((byte)80, keyData)))
                {
                    notifyFailure(CommandError2.DEVICE_BUSY, "");
                    return false;
                }
                try
                {
                    lock.wait();
                }
                catch(InterruptedException e)
                {

                }
            }
        }

        if(sessionKeyData == null)
        {
            return false;
        }
        return true;
    }

    /**
     * startReset and sendRaw skip checkReceiver and the busy check; they return true once their
     * task thread has started, not once the device has answered.
     */
    protected final boolean startReset()
    {
        if(!headsetReceiver.ready)
        {
            handler.post(new NotifyStartTask());
            return false;
        }
        else
        {
            new Thread(new ResetTask3(this)).start();
            return true;
        }
    }

    protected final boolean sendRaw(byte[] data)
    {
        if(!headsetReceiver.ready)
        {
            handler.post(new NotifyStartTask());
            return false;
        }
        else
        {
            new Thread(new SendRawTask(this, data)).start();
            return true;
        }
    }

    /**
     * The key is stored before refreshSettings and the notify, so a woken ensureKeyReady always
     * sees it as non-null.
     */
    protected static void onKeyReceived(byte[] keyData)
    {
        sessionKeyData = keyData;

        refreshSettings(false);
        synchronized(CipherModeParts.lock)
        {
            CipherModeParts.lock.notify();
        }
    }

    /**
     * Passes a decoded device message to frameHandler. Messages are dropped after cancelAll, and
     * type 0x4E is dropped while a command is in flight (current command not -1). The queue's
     * current command is released when the message type differs from the frame handler's last
     * command or the subtype is 0.
     */
    protected static void dispatchCommand(DeviceCommand command)
    {
        if(cancelled)
        {
            return;
        }

        if(command.getType() == 0x4E && commandQueue.getCurrentCommand() != -1)
        {
            return;
        }

        if(frameHandler.getLastCommand() != command.getType() || command.getSubType() == 0)
        {
            commandQueue.clearCurrent();
        }

        frameHandler.handleMessage(command);
    }

    protected static void postCheckMode(InputEvent data)
    {
        handler.post(new ShowRecordTask(data));
    }

    protected static void postIdle()
    {
        handler.post(new PostIdleTask());
    }

    protected static void postReady()
    {
        handler.post(new PostReadyTask());
    }

    protected static void postStop()
    {
        handler.post(new PostStopTask());
    }

    /**
     * Shorthand for notifyStateWithData with no data table.
     */
    protected final void notifyState(CardEvent value)
    {
        notifyStateWithData(value, null);
    }

    /**
     * Like the other notify methods below, this only posts a task, so the listener is called later
     * on the handler's thread, in the order the tasks were posted.
     */
    protected static void notifyDataOnly(Hashtable data)
    {
        handler.post(new NotifyDataTask(data));
    }

    protected static void notifyFlagData(boolean flag, Hashtable data)
    {
        handler.post(new NotifyFlagDataTask(flag, data));
    }

    protected static void notifyStateWithData(CardEvent value, Hashtable data)
    {
        handler.post(new NotifyStateTask(value, data));
    }

    protected static void notifyFlag(boolean flag)
    {
        handler.post(new NotifyFlagTask(flag));
    }

    protected final void notifyError(CommandStatus cmdStatus)
    {
        notifyErrorMessage(cmdStatus, "");
    }

    protected static void notifyErrorMessage(CommandStatus cmdStatus, String message)
    {
        handler.post(new NotifyErrorTask(cmdStatus, message));
    }

    /**
     * While the device is busy the card data goes to no listener: the current command is released
     * and Settings.setPowerOn(true) runs instead.
     */
    protected static void notifyCardData(Hashtable data)
    {
        if(Settings.deviceBusy)
        {
            CipherModeParts.commandQueue.clearCurrent();
            Settings.setPowerOn(true);
        }
        else
        {
            handler.post(new NotifyCardDataTask(data));
        }
    }

    protected static void notifyList(List list)
    {
        handler.post(new NotifyListTask(list));
    }

    protected static void notifyResult(RawEvent data)
    {
        handler.post(new NotifyResultTask(data));
    }

    protected static void notifyText(String text)
    {
        handler.post(new NotifyTextTask(text));
    }

    protected static void notifyBoolean(boolean value)
    {
        handler.post(new NotifyBooleanTask(value));
    }

    protected static void notifyTable(Hashtable table)
    {
        handler.post(new NotifyTableTask(table));
    }

    protected static void notifyMessage(String message)
    {
        handler.post(new NotifyMessageTask(message));
    }

    protected static void notifyTypedData(EmvResult result, Hashtable data)
    {
        handler.post(new NotifyTypedDataTask(result, data));
    }

    protected static void onReturnBatchData(String batchData)
    {
        Logger.log((new StringBuilder("onReturnBatchData: ")).append(batchData).toString());
        handler.post(new BatchDataTask(batchData));
    }

    protected static void notifyCardInfo(String data)
    {
        handler.post(new NotifyCardInfoTask(data));
    }

    protected static void onReturnReversalData(String data)
    {
        Logger.log((new StringBuilder("onReturnReversalData: ")).append(data).toString());
        handler.post(new ReversalDataTask(data));
    }

    protected static void notifyDetailed(boolean flag, String data, String cryptogram, int status)
    {
        handler.post(new NotifyDetailedTask(flag, data, cryptogram, status));
    }

    protected static void notifyFlagOnly(boolean flag)
    {
        handler.post(new NotifyFlagOnlyTask(flag));
    }

    protected static void notifyCodeInfo(boolean flag, String errorCode, int value)
    {
        handler.post(new NotifyCodeInfoTask(flag, errorCode, value));
    }

    protected static void notifyFlagMessage(boolean flag, String message)
    {
        handler.post(new NotifyFlagMessageTask(flag, message));
    }

    protected static void notifyStatusText(String message)
    {
        handler.post(new NotifyStatusTextTask(message));
    }

    protected static void notifyResponseTable(Hashtable table)
    {
        handler.post(new NotifyResponseTableTask(table));
    }

    protected static void notifyFlagMessageAlt(boolean flag, String message)
    {
        handler.post(new NotifyFlagMessageAltTask(flag, message));
    }

    /**
     * alternateMode picks which of two tasks receives the same flag and message.
     */
    protected static void notifyModeMessage(boolean flag, String message)
    {
        if(!alternateMode)
        {
            handler.post(new ShowReasonTask(flag, message));
        }
        else
        {
            handler.post(new ShowMaskedPanTask(flag, message));
        }
    }

    protected static void notifyInfo(String data)
    {
        handler.post(new DisplayMessageTask2(data));
    }

    protected static void notifyStringArray(String[] data)
    {
        handler.post(new ValueArrayTask(data));
    }

    protected static void notifyStringArrayAlt(String[] data)
    {
        handler.post(new NotifyStringArrayAltTask(data));
    }

    protected static void notifyFlagCode(boolean flag, String text, int code)
    {
        handler.post(new NotifyFlagCodeTask(flag, text, code));
    }

    protected static void notifyFlagSimple(boolean flag)
    {
        handler.post(new NotifyFlagSimpleTask(flag));
    }

    protected static void notifyAmountResult(ReadEvent status, String value, int code)
    {
        handler.post(new NotifyAmountResultTask(status, value, code));
    }

    protected static void notifyEmpty()
    {
        handler.post(new NotifyEmptyTask());
    }

    protected static void notifyMap(Hashtable map)
    {
        handler.post(new NotifyMapTask(map));
    }

    protected static void notifyCode(TlvResult code)
    {
        handler.post(new NotifyCodeTask(code));
    }

    protected static void notifyCodeMessage(TlvResult code, String message)
    {
        handler.post(new NotifyCodeMessageTask(code, message));
    }

    /**
     * Records the list size before posting, so listSize shows the last list even before the
     * listener runs.
     */
    protected static void notifyArrayList(ArrayList list)
    {
        listSize = list.size();
        handler.post(new NotifyArrayListTask(list));
    }

    /**
     * With a transaction type already stored the transaction starts at once; otherwise, outside
     * EMV mode, pendingStart makes the next successful startPayment start it.
     */
    protected final void startInquiry()
    {
        if(transactionType != null)
        {
            startTransaction();
        }
        else
        {
            if(!usingEmvMode)
            {
                pendingStart = true;
            }
            handler.post(new StartInquiryTask());
        }
    }

    protected static void notifyReady()
    {
        handler.post(new NotifyReadyTask());
    }

    protected static void notifyValueText(String value)
    {
        handler.post(new NotifyValueTextTask(value));
    }

    protected static void notifyIdle()
    {
        handler.post(new NotifyIdleTask());
    }

    protected static void notifyResultText(String value)
    {
        handler.post(new NotifyResultTextTask(value));
    }

    protected static void notifyDone()
    {
        handler.post(new NotifyDoneTask());
    }

    /**
     * ENTER_AMOUNT and ENTER_PIN prompts are filtered out and never reach the listener.
     */
    protected static void notifyPrompt(PromptEvent value)
    {
        if(value != (PromptEvent.ENTER_AMOUNT) && value != (PromptEvent.ENTER_PIN))
        {
            CipherModeParts.handler.post(new NotifyPromptTask(value));
        }
    }

    protected static void notifyCancel()
    {
        handler.post(new NotifyCancelTask());
    }

    protected static void notifyParamText(String param)
    {
        handler.post(new NotifyParamTextTask(param));
    }

    protected static void notifyReplyText(String param)
    {
        handler.post(new NotifyReplyTextTask(param));
    }

    protected static void notifyEnd()
    {
        handler.post(new NotifyEndTask());
    }

    /**
     * lastAmount is recorded only outside EMV mode; the listener is notified in both modes.
     */
    protected static void notifyAmount(double amount)
    {
        if(!usingEmvMode)
        {
            lastAmount = amount;
        }
        handler.post(new NotifyAmountTask(amount));
    }

    protected static void notifyFlagText(boolean flag, String text)
    {
        handler.post(new NotifyFlagTextTask(flag, text));
    }

    /**
     * A pending cancel turns this progress event into a call to emvDevice.resetAmount and consumes
     * the flag, so the listener never sees that one event.
     */
    protected static void notifyProgress(PhoneEvent value)
    {
        if(pendingCancel)
        {
            pendingCancel = false;
            emvDevice.resetAmount();
        }
        else
        {
            handler.post(new NotifyProgressTask(value));
        }
    }

    protected static void notifyBattery(BatteryEvent value)
    {
        handler.post(new NotifyBatteryTask(value));
    }

    protected static void notifyStart()
    {
        handler.post(new NotifyStartTask());
    }

    protected static void notifyRetry()
    {
        handler.post(new NotifyRetryTask());
    }

    /**
     * Any Throwable from the OTA controller, including linkage errors, is ignored, so the queue is
     * still cleared and ForceOtaResetTask still posted.
     */
    protected static void forceOtaReset()
    {
        try
        {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        }
        catch(Throwable e)
        {

        }

        commandQueue.clearCurrent();
        handler.post(new ForceOtaResetTask());
    }

    protected static void notifyFlagChange(boolean flag)
    {
        handler.post(new NotifyFlagChangeTask(flag));
    }

    /**
     * Shows error message to the caller
     */
    protected static void notifyFailure(CommandError2 error, String message)
    {
        // COMM_ERROR releases the in-flight command and wakes a waiting ensureKeyReady, which then
        // finds no key and returns false instead of blocking.
        if(error == CommandError2.COMM_ERROR)
        {
            commandQueue.clearCurrent();
            synchronized(CipherModeParts.lock)
            {
                CipherModeParts.lock.notify();
            }
        }

        // Check OTA status for specific error codes
        if(error == CommandError2.COMM_ERROR
                || error == CommandError2.CRC_ERROR
                || error == CommandError2.DEVICE_BUSY
                || error == CommandError2.INPUT_INVALID
                || error == CommandError2.UNKNOWN)
        {
            // For these error kinds the OTA controller gets an empty message; CMD_NOT_AVAILABLE
            // and TIMEOUT pass their own text below. Any Throwable is ignored, so the failure is
            // always posted.
            try
            {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            }
            catch(Throwable e)
            {

            }
        }

        if(error == CommandError2.CMD_NOT_AVAILABLE)
        {
            try
            {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
            }
            catch(Throwable e)
            {

            }
        }

        if(error == CommandError2.TIMEOUT)
        {
            try
            {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
            }
            catch(Throwable e)
            {

            }
        }

        // The failure reaches the listener only after the lock notify and the OTA calls above have
        // run.
        handler.post(new NotifyFailureTask(error, message));
    }

    /**
     * While the device is busy, finishing only calls Settings.setPowerOn(false) and the listener
     * hears nothing.
     */
    protected static void notifyFinished()
    {
        if(Settings.deviceBusy)
        {
            Settings.setPowerOn(false);
        }
        else
        {
            handler.post(new NotifyFinishedTask());
        }
    }

    /**
     * In EMV mode the values go into a table for emvDevice.startTransaction, after the type is
     * converted. Otherwise they are normalised, checked and stored for buildAmountData.
     * currencyCode must be non-null on that path, since its length is read before any check.
     */
    protected final boolean startPayment(String amount,
                                         String cashbackAmount,
                                         String currencyCode,
                                         TransactionType transactionType)
    {
        if(usingEmvMode)
        {
            Hashtable payInfo = new Hashtable<>();
            payInfo.put("amount", amount);
            payInfo.put("cashbackAmount", cashbackAmount);
            payInfo.put("currencyCode", currencyCode);

            TransactionCategory emvTransactionType = EnumConverter.convertTransactionType(transactionType);
            if(emvTransactionType == null)
            {
                notifyFailure(CommandError2.INPUT_INVALID, "");
                return false;
            }

            payInfo.put("transactionType", emvTransactionType);
            return emvDevice.startTransaction(payInfo);
        }
        else
        {
            CipherModeParts.checkReceiver();

            // Empty or null amounts become "0", and commas become dots, so "12,5" is checked as
            // "12.5".
            if(amount == null || amount.equals(""))
            {
                amount = "0";
            }
            if(cashbackAmount == null || cashbackAmount.equals(""))
            {
                cashbackAmount = "0";
            }

            amount = amount.replaceAll(",", ".");
            cashbackAmount = cashbackAmount.replaceAll(",", ".");

            // The currency code is left-padded to four characters, so a three-character code gains
            // one leading zero; it must then convert to exactly 2 bytes and be a key of codeTable.
            while(currencyCode.length() < 4)
            {
                currencyCode = "0" + currencyCode;
            }

            byte[] curBytes;
            try
            {
                curBytes = FrameBuilder.fromHex(currencyCode);
                if(curBytes.length != 2)
                {
                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return false;
                }
            }
            catch(Exception e)
            {
                notifyFailure(CommandError2.INPUT_INVALID, "");
                return false;
            }

            if(transactionType == null)
            {
                notifyFailure(CommandError2.INPUT_INVALID, "");
                return false;
            }
            else if(!EnumConverter.codeTable.containsKey(currencyCode))
            {
                notifyFailure(CommandError2.INPUT_INVALID, "");
                return false;
            }
            else
            {
                int decimals = (Integer) EnumConverter.codeTable.get(currencyCode);
                String pattern;
                StringBuilder sb;

                // Example: 2 decimals give \d{1,10}(\.\d{1,2})?, so "12.5" passes, while "12.345"
                // and a 13-digit whole number fail; 0 decimals allow up to 12 digits and no dot.
                if(decimals > 0)
                {
                    sb = new StringBuilder("\\d{1,");
                    sb.append(12 - decimals).append("}(\\.\\d{1,");
                    sb.append(decimals).append("})?");
                    pattern = sb.toString();
                }
                else
                {
                    pattern = "\\d{1,12}";
                }

                if(!Pattern.matches(pattern, amount))
                {
                    notifyFailure(CommandError2.INPUT_INVALID_FORMAT, "");
                    return false;
                }

                double amountVal = Double.parseDouble(amount);
                if(!Pattern.matches(pattern, cashbackAmount))
                {
                    notifyFailure(CommandError2.INPUT_INVALID_FORMAT, "");
                    return false;
                }

                double cashbackVal = Double.parseDouble(cashbackAmount);

                // GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need a positive amount and zero
                // cashback; CASHBACK needs both positive; INQUIRY passes with any value that
                // matches the pattern.
                if(transactionType != TransactionType.GOODS
                        && transactionType != TransactionType.SERVICES
                        && transactionType != TransactionType.TRANSFER
                        && transactionType != TransactionType.PAYMENT
                        && transactionType != TransactionType.REFUND)
                {
                    if(transactionType == TransactionType.CASHBACK
                            && (amountVal <= 0 || cashbackVal <= 0))
                    {
                        notifyFailure(CommandError2.INPUT_INVALID, "");
                        return false;
                    }
                }
                else
                {
                    if(amountVal <= 0)
                    {
                        notifyFailure(CommandError2.INPUT_INVALID, "");
                        return false;
                    }

                    if(cashbackVal > 0)
                    {
                        notifyFailure(CommandError2.CASHBACK_NOT_SUPPORTED, "");
                        return false;
                    }
                }

                // Zero values are stored as "0", so "0.00" and "0" encode the same.
                CipherModeParts.amount = (amountVal == 0) ? "0" : amount;
                CipherModeParts.cashbackAmount = (cashbackVal == 0) ? "0" : cashbackAmount;
                CipherModeParts.currencyCode = currencyCode;
                CipherModeParts.transactionType = transactionType;

                // Finishes a start that startInquiry deferred until the payment values were known.
                if(pendingStart)
                {
                    pendingStart = false;
                    startTransaction();
                }
                return true;
            }
        }
    }

    protected final void startCardCheck()
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new CardModeTask(this)).start();
    }

    /**
     * The card mode comes from "checkCardMode", either as an InputEvent passed through
     * EnumConverter or as one of the strings SWIPE, INSERT, TAP or SWIPE_INSERT; when the key is
     * absent it is SWIPE_OR_INSERT. Other values fail with INPUT_INVALID.
     */
    protected final void startCheckCard(Hashtable parameters)
    {
        CardEntryMode cardMode = null;
        if(parameters.containsKey("checkCardMode"))
        {
            Object modeObj = parameters.get("checkCardMode");
            if(modeObj instanceof InputEvent)
            {
                cardMode = EnumConverter.convertToCardEntryMode((InputEvent) modeObj);
                if(cardMode == null)
                {
                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return;
                }
            }
            else
            {
                if(!(modeObj instanceof String))
                {
                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return;
                }
                String modeStr = (String) modeObj;
                if(modeStr.equals("SWIPE"))
                {
                    cardMode = CardEntryMode.SWIPE;
                }
                else if(modeStr.equals("INSERT"))
                {
                    cardMode = CardEntryMode.INSERT;
                }
                else if(modeStr.equals("TAP"))
                {
                    cardMode = CardEntryMode.TAP;
                }
                else if(modeStr.equals("SWIPE_INSERT"))
                {
                    cardMode = CardEntryMode.SWIPE_OR_INSERT;
                }
                else
                {
                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return;
                }
            }
        }
        else
        {
            cardMode = CardEntryMode.SWIPE_OR_INSERT;
        }

        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }

        String timeoutStr;
        String terminalId;
        String terminalKey;
        String configId;
        String merchantKey;
        String keyData;
        String amountStr;

        // A parameter that is not a String fails its cast, and the catch turns that into
        // INPUT_INVALID.
        try
        {
            timeoutStr = (String) parameters.get("checkCardTimeout");
            terminalId = (String) parameters.get("orderID");
            terminalKey = (String) parameters.get("randomNumber");
            configId = (String) parameters.get("encPinKey");
            merchantKey = (String) parameters.get("encDataKey");
            keyData = (String) parameters.get("encMacKey");
            amountStr = (String) parameters.get("amount");
        }
        catch(Exception e)
        {
            notifyFailure(CommandError2.INPUT_INVALID, "");
            return;
        }

        // When randomNumber is supplied, checkCardTimeout must be supplied too.
        if(terminalKey != null && (timeoutStr == null || terminalKey == null))
        {
            notifyFailure(CommandError2.INPUT_INVALID, "");
            return;
        }

        int timeout;

        // A missing timeout reaches parseInt as null and throws, so it is reported as
        // INPUT_INVALID.
        try
        {
            timeout = Integer.parseInt(timeoutStr);
        }
        catch(Exception e)
        {
            notifyFailure(CommandError2.INPUT_INVALID, "");
            return;
        }

        // The timeout must fit in an unsigned 16-bit value, 0 to 65535.
        if(timeout < 0 || timeout > 65535)
        {
            notifyFailure(CommandError2.INPUT_OUT_OF_RANGE, "");
            return;
        }

        new Thread(new CheckCardTask(this, cardMode, timeoutStr, terminalId, terminalKey, configId, merchantKey, keyData, amountStr, timeout)).start();
    }

    protected final void startDataSend(String dataStr)
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        // The data string's length must be a multiple of 16 characters: 32 passes, 30 fails.
        if(dataStr.length() % 16 != 0)
        {
            notifyFailure(CommandError2.INPUT_INVALID, "");
            return;
        }
        else
        {
            // The transfer restarts from block 0, and only the first 240-byte slice is sent here.
            CipherModeParts.pendingData = FrameBuilder.fromHex(dataStr);
            CipherModeParts.blockIndex = 0;
            sendNextBlock();
        }
    }

    protected final void startCardRead(boolean enable)
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new SetEnabledTask(this, enable)).start();
    }

    protected final void startReadOnly(boolean enable)
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new SetLockTask(this, enable)).start();
    }

    @Deprecated
    protected final void startLegacy(ApprovalResult result)
    {
        if(!usingEmvMode)
        {
            checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }

        new Thread(new SendDecisionTask(this, result)).start();
    }

    protected final void startPinEntry(String pinStr)
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        // The string must be exactly 12 characters; each pair is parsed as a decimal number into
        // one byte, so "123456789012" gives 12, 34, 56, 78, 90, 12, and a pair with a non-digit
        // fails with INPUT_INVALID_FORMAT.
        if(pinStr.length() != 12)
        {
            notifyFailure(CommandError2.INPUT_INVALID_FORMAT, "");
            return;
        }
        else
        {
            byte[] cardBytes;
            try
            {
                cardBytes = new byte[pinStr.length() / 2];
                for(int i = 0; i < pinStr.length() - 1; i += 2)
                {
                    cardBytes[i / 2] = (byte) Integer.parseInt(pinStr.substring(i, i + 2));
                }
            }
            catch(Exception e)
            {
                notifyFailure(CommandError2.INPUT_INVALID_FORMAT, "");
                return;
            }

            new Thread(new SendKeyTask(this, pinStr, cardBytes)).start();
        }
    }

    /**
     * tagTable is assigned before the checks, so a rejected table stays stored with optionalTags
     * null.
     */
    protected final void startTagLoad(Hashtable tags)
    {
        tagTable = tags;
        optionalTags = null;

        if(tags == null || tags.size() == 0)
        {
            notifyFailure(CommandError2.INPUT_INVALID, "");
            return;
        }

        else
        {
            ArrayList<String> newTagNames = new ArrayList<>();
            Object[] keys;

            // Keys are sorted, so requests run in ascending key order; they must be Integers,
            // since each is later cast to int.
            Arrays.sort(keys = tags.keySet().toArray());
            for(int i = 0; i < keys.length; i++)
            {
                String[] value;
                if((value = (String[]) tags.get(keys[i])) == null)
                {
                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return;
                }
                // A value needs at least three non-empty strings; more than three are allowed only
                // when the first is "15". Element 0 must have 2 characters, element 1 14, and
                // element 2 an even length.
                if(value.length >= 3)
                {
                    if("15".equalsIgnoreCase(value[0]) || value.length == 3)
                    {
                        int j = 0;
                        for(; j < value.length; j++)
                        {
                            if(value[j] == null || value[j].length() == 0)
                            {
                                notifyFailure(CommandError2.INPUT_INVALID, "");
                                return;
                            }
                        }
                        if(value[0].length() != 2)
                        {
                            notifyFailure(CommandError2.INPUT_INVALID, "");
                            return;
                        }
                        else if(value[1].length() != 14)
                        {
                            notifyFailure(CommandError2.INPUT_INVALID, "");
                            return;
                        }

                        if(value[2].length() % 2 != 0)
                        {
                            notifyFailure(CommandError2.INPUT_INVALID, "");
                            return;
                        }

                        // The extra elements of a "15" value become optionalTags, each of even
                        // length; if several values start with "15", the last one in key order
                        // wins.
                        if(value[0].equalsIgnoreCase("15"))
                        {
                            optionalTags = new String[-3 + value.length];
                            for(int i1 = 0; i1 < optionalTags.length; i1++)
                            {
                                if(value[(3 + i1)].length() % 2 != 0)
                                {
                                    notifyFailure(CommandError2.INPUT_INVALID, "");
                                    return;
                                }

                                optionalTags[i1] = value[(3 + i1)];
                            }
                        }
                        // The tag name is the three first elements joined, for example "01" +
                        // "01020304050607" + "AABB".
                        newTagNames.add((new StringBuilder(String.valueOf(value[0]))).append(value[1]).append(value[2]).toString());
                        continue;
                    }

                    notifyFailure(CommandError2.INPUT_INVALID, "");
                    return;
                }

                notifyFailure(CommandError2.INPUT_INVALID, "");
                return;
            }

            tagIndex = 0;
            optionalIndex = 0;
            tagKeys = new int[newTagNames.size()];

            for(int i = 0; i < keys.length; i++)
            {
                tagKeys[i] = (Integer)keys[i];
            }

            tagNames = new String[newTagNames.size()];

            for(int i = 0; i < newTagNames.size(); i++)
            {
                tagNames[i] = (String)newTagNames.get(i);
            }

            // A fresh response table is created and the first request starts at tagIndex 0.
            responseTable = new Hashtable();
            startNextRequest();
            return;
        }
    }

    protected final void startOnlineRead()
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
                return;
            }
            if(Settings.deviceBusy)
            {
                notifyFailure(CommandError2.DEVICE_BUSY, "");
                return;
            }
        }
        new Thread(new AbortTask(this)).start();
    }

    /**
     * In EMV mode readiness comes from emvDevice; otherwise it is the receiver's ready flag, and
     * the call throws after close.
     */
    protected static boolean isReady()
    {
        if(usingEmvMode)
        {
            return emvDevice.isModeActive();
        }
        checkReceiver();
        return headsetReceiver.ready;
    }

    protected final void startCardSwipe()
    {
        lastAmount = 0;

        if(usingEmvMode)
        {
            emvDevice.resetAmount();
        }
        else
        {
            CipherModeParts.checkReceiver();
            if(!headsetReceiver.ready)
            {
                handler.post(new NotifyStartTask());
            }
            else
            {
                if(Settings.deviceBusy)
                {
                    notifyFailure(CommandError2.DEVICE_BUSY, "");
                }
                else
                {
                    // The frame handler is reset and the queue stopped and restarted before
                    // InitTask2 runs, so no earlier command carries over into the new swipe.
                    CipherModeParts.frameHandler.reset();
                    CipherModeParts.commandQueue.stop();
                    CipherModeParts.commandQueue.start();
                    new Thread(new InitTask2()).start();
                }
            }
        }
    }

    /**
     * In EMV mode the string is forwarded to emvDevice and then still goes through the busy check
     * and LogTask.
     */
    protected final void startCommand(String command)
    {
        if(usingEmvMode)
        {
            emvDevice.sendRawString(command);
        }
        else
        {
            CipherModeParts.checkReceiver();
        }

        if(!Settings.deviceBusy)
        {
            new Thread(new LogTask(command)).start();
            return;
        }
        else
        {
            notifyFailure(CommandError2.DEVICE_BUSY, "");
        }
    }

    protected static void resetState()
    {
        if(usingEmvMode)
        {
            emvDevice.resumeSession();
        }
        else
        {
            CipherModeParts.checkReceiver();
        }

        // Clears the status text and forces Settings to re-apply, which re-creates the detector or
        // audio track if those settings changed.
        Settings.statusText = "";
        refreshSettings(true);
    }

    protected static String getVersion()
    {
        return "2.11.1";
    }

    /**
     * The OTA controller is called unless otaDone is set, with any Throwable ignored; Settings are
     * cleared only when the device was busy and no cancel is pending.
     */
    protected static void stopOperation()
    {
        if(!otaDone)
        {
            try
            {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            }
            catch(Throwable e)
            {

            }
        }

        if(usingEmvMode)
        {
            emvDevice.stopAudio();
        }
        else
        {
            CipherModeParts.checkReceiver();
            CipherModeParts.commandQueue.stop();
            CipherModeParts.audioController.stopRecording();

            if(Settings.deviceBusy && !pendingCancel)
            {
                Settings.clear();
            }
        }
    }

    protected final void startAudio()
    {
        if(usingEmvMode)
        {
            emvDevice.startAudio();
        }
        else
        {
            CipherModeParts.checkReceiver();
            // The queue starts before recording; if recording fails, the queue is stopped again
            // and FAIL_TO_START_AUDIO is posted instead of throwing.
            CipherModeParts.commandQueue.start();

            try
            {
                CipherModeParts.audioController.startRecording();
            }
            catch(Exception e)
            {
                CipherModeParts.commandQueue.stop();
                notifyFailure(CommandError2.FAIL_TO_START_AUDIO, "");
            }
        }
    }

    protected final void startWithData(byte[] keyData)
    {
        CipherModeParts.checkReceiver();
        CipherModeParts.commandQueue.start();

        try
        {
            CipherModeParts.audioController.startRecording();
        }
        catch(Exception e)
        {
            CipherModeParts.commandQueue.stop();
            notifyFailure(CommandError2.FAIL_TO_START_AUDIO, "");
        }
        // The key is stored and any waiter woken even when recording failed above.
        CipherModeParts.onKeyReceived(keyData);
    }

    protected static void cancelAll()
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();
        }

        // Replies are dropped from now on until the next sendCommand clears the flag.
        cancelled = true;
        CipherModeParts.commandQueue.clearCurrent();
    }

    protected final void setHeadsetMode(boolean enabled)
    {
        if(!usingEmvMode)
        {
            CipherModeParts.checkReceiver();

            // The volume is adjusted only when the mode goes from off to on and the receiver is
            // both supported and ready.
            if(CipherModeParts.headsetPlugged != enabled
                    && enabled
                    && headsetReceiver.supported
                    && headsetReceiver.ready)
            {
                adjustVolume();
            }

            CipherModeParts.headsetPlugged = enabled;
        }
        else
        {
            emvDevice.setHeadsetState(enabled);
        }
    }

    /**
     * In EMV mode any failure to stop the device's mode becomes IllegalStateException; otherwise a
     * second close throws in checkReceiver. After stopping the queue and recording, the receiver
     * is unregistered, the saved volume restored, and the receiver nulled, so later non-EMV calls
     * throw.
     */
    protected static void close()
    {
        if(usingEmvMode)
        {
            try
            {
                emvDevice.stopCurrentMode();
            }
            catch(Exception e)
            {
                throw new IllegalStateException("EmvSwipeController has been deleted already");
            }

            usingEmvMode = false;
        }
        else
        {
            CipherModeParts.checkReceiver();
        }

        CipherModeParts.commandQueue.stop();
        CipherModeParts.audioController.stopRecording();

        try
        {
            appContext.unregisterReceiver(headsetReceiver);
        }
        catch(Exception e)
        {

        }

        ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        // From here on checkReceiver throws, marking this controller as deleted.
        headsetReceiver = null;

        if(Settings.deviceBusy && !pendingCancel)
        {
            Settings.clear();
        }
    }
    /**
     * Delegates to TlvParser.parse and returns its table as is.
     */
    protected static Hashtable parseTags(String data)
    {
        return TlvParser.parse(data);
    }
}
