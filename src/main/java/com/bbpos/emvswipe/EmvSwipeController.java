package com.bbpos.emvswipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The EMV swipe controller of the audio-jack reader (obfuscated {@code com.bbpos.emvswipe.b}). It
 * sends command frames to the reader, reads its reply frames and turns them into
 * {@link EmvSwipeListener} calls on the thread that created it. A command that expects a reply
 * keeps the reader busy until the reply comes or its timeout runs out. The method names are the
 * ones WalkerReader and OnlineProcessHandler call.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EmvSwipeController {

    // Phone to reader
    static final byte CMD_CANCEL = 0x04;
    static final byte CMD_SELECT_APPLICATION = 0x06;
    static final byte CMD_TERMINAL_TIME = 0x0C;
    static final byte CMD_FINAL_CONFIRM = 0x0E;
    static final byte CMD_ONLINE_RESULT = 0x10;
    static final byte CMD_SET_AMOUNT = 0x12;
    static final byte CMD_SERVER_CONNECTIVITY = 0x14;
    static final byte CMD_VERIFY_ID = 0x16;
    static final byte CMD_EMV_CARD_NUMBER = 0x1A;
    static final byte CMD_KSN = 0x2A;
    static final byte CMD_AUTO_CONFIG = 0x6C;
    static final byte CMD_CHECK_CARD = 0x7A;
    static final byte CMD_START_EMV = (byte) 0x86;

    // Reader to phone: a reply is its command code plus one; the rest are the reader's requests
    static final byte REQ_SET_AMOUNT = 0x05;
    static final byte REQ_SELECT_APPLICATION = 0x07;
    static final byte REQ_TERMINAL_TIME = 0x0B;
    static final byte REQ_FINAL_CONFIRM = 0x0D;
    static final byte REQ_ONLINE_PROCESS = 0x0F;
    static final byte TRANSACTION_RESULT = 0x11;
    static final byte BATCH_DATA = 0x15;
    static final byte REVERSAL_DATA = 0x17;
    static final byte REQ_DISPLAY_TEXT = 0x21;
    static final byte REQ_CLEAR_DISPLAY = 0x23;
    static final byte STATUS = (byte) 0xFF;

    // Track data fields of a swiped card, in the TLV of the 0x7B reply
    static final String[] TRACK_FIELDS = {"", "ksn", "maskedPAN", "expiryDate", "cardholderName", "serviceCode",
            "encTrack1", "encTrack2", "encTrack3", "formatID"};

    static final long REPLY_TIMEOUT_MS = 5000;
    static final int CHECK_CARD_TIMEOUT_S = 60;

    /** The reader on the other end of the audio jack; while none answers, commands time out. */
    interface DeviceLink {
        void send(DeviceCommand command);
    }

    static DeviceLink link;

    private static EmvSwipeController instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    EmvSwipeListener listener;

    private DeviceCommand pending;
    private boolean audioStarted;
    private BroadcastReceiver plugReceiver;
    String audioSettings;

    private final Runnable replyTimeout = new Runnable() {
        @Override
        public void run() {
            pending = null;
            listener.onError(ErrorCode.TIMEOUT, "");
        }
    };

    private EmvSwipeController(Context context, EmvSwipeListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** One controller per process; a later call hands it the new listener. */
    public static EmvSwipeController getInstance(Context context, EmvSwipeListener listener) {
        // A controller serves one application; another one gets its own.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EmvSwipeController(context, listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    public void startAudio() {
        audioStarted = true;
    }

    /** Drops the command in flight. */
    public void stopAudio() {
        audioStarted = false;
        clearPending();
    }

    /** The next getInstance(Context, listener) builds a new controller. */
    public void release() {
        stopAudio();
        setDetectDeviceChange(false);
        instance = null;
    }

    /** A reader is plugged into the headset jack. */
    public boolean isDevicePresent() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /** Reports plug and unplug of the jack while set. */
    public void setDetectDeviceChange(boolean detect) {
        if (detect && plugReceiver == null) {
            plugReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (isInitialStickyBroadcast()) return;
                    if (intent.getIntExtra("state", 0) == 1) {
                        listener.onDevicePlugged();
                    } else {
                        clearPending();
                        listener.onDeviceUnplugged();
                    }
                }
            };
            context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else if (!detect && plugReceiver != null) {
            // A receiver that the system already dropped throws here; that is ignored.
            try {
                context.unregisterReceiver(plugReceiver);
            } catch (IllegalArgumentException e) {
            }
            plugReceiver = null;
        }
    }

    /**
     * Takes the audio settings an earlier auto-configuration gave, in place of the
     * defaults.
     */
    public void setAutoConfig(String settings) {
        if (settings == null || settings.isEmpty()) {
            listener.onError(ErrorCode.INPUT_INVALID, "");
            return;
        }
        audioSettings = settings;
    }

    /** The reader measures the phone's audio and replies with its settings. */
    public void startAutoConfig() {
        sendCommand(new DeviceCommand(CMD_AUTO_CONFIG, null), REPLY_TIMEOUT_MS);
    }

    public void getKsn() {
        sendCommand(new DeviceCommand(CMD_KSN, null), REPLY_TIMEOUT_MS);
    }

    /** In swipe-or-insert mode with the default timeout. */
    public void checkCard() {
        checkCard(new Hashtable());
    }

    /** With "checkCardTimeout" (seconds, 0 to 65535) and "checkCardMode". */
    public void checkCard(Hashtable params) {
        CardCheckMode mode = CardCheckMode.SWIPE_OR_INSERT;
        if (params.get("checkCardMode") instanceof CardCheckMode) {
            mode = (CardCheckMode) params.get("checkCardMode");
        }
        int timeout = CHECK_CARD_TIMEOUT_S;
        if (params.containsKey("checkCardTimeout")) {
            try {
                timeout = Integer.parseInt((String) params.get("checkCardTimeout"));
            } catch (Exception e) {
                listener.onError(ErrorCode.INPUT_INVALID, "");
                return;
            }
            if (timeout < 0 || timeout > 65535) {
                listener.onError(ErrorCode.INPUT_OUT_OF_RANGE, "");
                return;
            }
        }
        byte[] data = {(byte) mode.ordinal(), (byte) (timeout >> 8), (byte) timeout};
        if (sendCommand(new DeviceCommand(CMD_CHECK_CARD, data), timeout * 1000L + REPLY_TIMEOUT_MS)) {
            final CardCheckMode waitingMode = mode;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWaitingForCard(waitingMode);
                }
            });
        }
    }

    /** Ends the card check or transaction in progress. */
    public void cancelCheckCard() {
        sendCommand(new DeviceCommand(CMD_CANCEL, null), 0);
    }

    /** Asks for the number of the inserted card. */
    public void getEmvCardNumber() {
        sendCommand(new DeviceCommand(CMD_EMV_CARD_NUMBER, null), REPLY_TIMEOUT_MS);
    }

    /**
     * Amounts in major units ("12.5"), a three-digit currency code. They go to the
     * reader as 6-byte BCD amounts in minor units, a 2-byte BCD currency and the type's ordinal.
     */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        long minor;
        long cashback;
        try {
            minor = new BigDecimal(amount.replace(',', '.')).movePointRight(2).longValueExact();
            cashback = new BigDecimal(cashbackAmount.replace(',', '.')).movePointRight(2).longValueExact();
        } catch (Exception e) {
            listener.onError(ErrorCode.INPUT_INVALID_FORMAT, "");
            return;
        }
        if (minor < 0 || cashback < 0 || currencyCode == null || !currencyCode.matches("\\d{1,4}") || type == null) {
            listener.onError(ErrorCode.INPUT_INVALID, "");
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(bcd(minor, 12), 0, 6);
        data.write(bcd(cashback, 12), 0, 6);
        data.write(bcd(Long.parseLong(currencyCode), 4), 0, 2);
        data.write(type.ordinal());
        sendCommand(new DeviceCommand(CMD_SET_AMOUNT, data.toByteArray()), 0);
    }

    public void startEmv(StartMode mode) {
        byte[] data = {(byte) (mode == StartMode.START_WITH_FORCE_ONLINE ? 1 : 0)};
        sendCommand(new DeviceCommand(CMD_START_EMV, data), REPLY_TIMEOUT_MS);
    }

    /** The application by its index in the list the reader sent. */
    public void selectApplication(int index) {
        sendCommand(new DeviceCommand(CMD_SELECT_APPLICATION, new byte[]{(byte) index}), 0);
    }

    /** The issuer's TLV in hex; null when the online step failed. */
    public void sendOnlineProcessResult(String tlv) {
        sendCommand(new DeviceCommand(CMD_ONLINE_RESULT, tlv == null ? null : hexToBytes(tlv)), 0);
    }

    /** The time as yyMMddHHmmss. */
    public void sendTerminalTime(String time) {
        sendCommand(new DeviceCommand(CMD_TERMINAL_TIME, time.getBytes()), 0);
    }

    public void sendFinalConfirmResult(boolean confirmed) {
        sendCommand(new DeviceCommand(CMD_FINAL_CONFIRM, new byte[]{(byte) (confirmed ? 1 : 0)}), 0);
    }

    public void sendServerConnectivity(boolean connected) {
        sendCommand(new DeviceCommand(CMD_SERVER_CONNECTIVITY, new byte[]{(byte) (connected ? 1 : 0)}), 0);
    }

    public void sendVerifyIDResult(boolean verified) {
        sendCommand(new DeviceCommand(CMD_VERIFY_ID, new byte[]{(byte) (verified ? 1 : 0)}), 0);
    }

    /** BER-TLV in hex to a table of tag to value (hex); constructed tags are opened. */
    public static Hashtable decodeTlv(String tlv) {
        Hashtable table = new Hashtable();
        byte[] data = hexToBytes(tlv);
        decodeTlv(data, 0, data.length, table);
        return table;
    }

    private static void decodeTlv(byte[] data, int start, int end, Hashtable table) {
        int i = start;
        while (i < end) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) ;
            }
            String tag = bytesToHex(data, tagStart, i);
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) length = (length << 8) | (data[i++] & 0xFF);
            }
            if (i + length > end) return;
            if ((data[tagStart] & 0x20) != 0) {
                decodeTlv(data, i, i + length, table);
            } else {
                table.put(tag, bytesToHex(data, i, i + length));
            }
            i += length;
        }
    }

    /**
     * Sends a command. One that expects a reply (replyTimeoutMs > 0) is in flight until the reply
     * or the timeout; a new command meanwhile is refused with DEVICE_BUSY, except that any
     * command ends a card check that is still waiting for a card.
     */
    private boolean sendCommand(DeviceCommand command, long replyTimeoutMs) {
        if (pending != null && pending.getCommand() != CMD_CHECK_CARD) {
            postError(ErrorCode.DEVICE_BUSY);
            return false;
        }
        clearPending();
        if (replyTimeoutMs > 0) {
            pending = command;
            handler.postDelayed(replyTimeout, replyTimeoutMs);
        }
        if (audioStarted && link != null) {
            link.send(command);
        }
        return true;
    }

    private void clearPending() {
        pending = null;
        handler.removeCallbacks(replyTimeout);
    }

    private void postError(final ErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error, "");
            }
        });
    }

    /**
     * A frame from the reader; it may come on any thread and is handled on the controller's. With
     * no controller (released), it is dropped.
     */
    static void handleDeviceCommand(final DeviceCommand frame) {
        final EmvSwipeController controller = instance;
        if (controller == null) return;
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                controller.handleFrame(frame);
            }
        });
    }

    private void handleFrame(DeviceCommand frame) {
        byte[] data = frame.getData();
        if (pending != null && ((pending.getCommand() + 1) & 0xFF) == frame.getCommandCode()) {
            clearPending();
        }
        switch (frame.getCommand()) {
            case CMD_CHECK_CARD + 1: {
                if ((data[0] & 0xFF) >= SwipeStatus.values().length) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    break;
                }
                SwipeStatus status = SwipeStatus.values()[data[0]];
                if (data.length > 1) {
                    listener.onReturnCheckCardResult(status, decodeTrackData(data));
                } else {
                    listener.onReturnCheckCardResult(status, null);
                }
                break;
            }
            case CMD_KSN + 1: {
                Hashtable info = new Hashtable();
                info.put("pinKsn", bytesToHex(data, 0, 10));
                info.put("trackKsn", bytesToHex(data, 10, 20));
                info.put("emvKsn", bytesToHex(data, 20, 30));
                info.put("uid", bytesToHex(data, 30, 42));
                info.put("csn", data.length >= 52 ? bytesToHex(data, 42, 52) : "");
                listener.onReturnKsn(info);
                break;
            }
            case CMD_EMV_CARD_NUMBER + 1:
                listener.onReturnEmvCardNumber(new String(data));
                break;
            case CMD_START_EMV + 1:
                if (data[0] != 0) listener.onError(ErrorCode.UNKNOWN, "");
                break;
            case CMD_AUTO_CONFIG + 1:
                listener.onAutoConfigCompleted(data.length == 0, new String(data));
                break;
            case REQ_SET_AMOUNT:
                listener.onRequestSetAmount();
                break;
            case REQ_SELECT_APPLICATION: {
                ArrayList applications = new ArrayList();
                for (String name : new String(data).split("\0")) {
                    if (!name.isEmpty()) applications.add(name);
                }
                listener.onRequestSelectApplication(applications);
                break;
            }
            case REQ_TERMINAL_TIME:
                listener.onRequestTerminalTime();
                break;
            case REQ_FINAL_CONFIRM:
                listener.onRequestFinalConfirm();
                break;
            case REQ_ONLINE_PROCESS:
                listener.onRequestOnlineProcess(bytesToHex(data, 0, data.length));
                break;
            case TRANSACTION_RESULT: {
                int status = data[0] & 0xFF;
                EmvStatus result;
                if (status == 20) {
                    result = EmvStatus.ICC_CARD_REMOVED;
                } else if (status <= EmvStatus.APPLICATION_BLOCKED.ordinal()) {
                    result = EmvStatus.values()[status];
                } else {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    break;
                }
                listener.onReturnTransactionResult(result, new Hashtable());
                break;
            }
            case BATCH_DATA:
                listener.onReturnBatchData(bytesToHex(data, 0, data.length));
                break;
            case REVERSAL_DATA:
                listener.onReturnReversalData(bytesToHex(data, 0, data.length));
                break;
            case REQ_DISPLAY_TEXT:
                if ((data[0] & 0xFF) < DisplayMessage.values().length) {
                    listener.onRequestDisplayText(DisplayMessage.values()[data[0]]);
                }
                break;
            case REQ_CLEAR_DISPLAY:
                listener.onRequestClearDisplay();
                break;
            case STATUS:
                handleStatus(data[0]);
                break;
            default:
                listener.onError(ErrorCode.UNKNOWN, "");
                break;
        }
    }

    /** A status frame; its byte is one of the codes the reader answers in place of a reply. */
    private void handleStatus(byte status) {
        if (status == (byte) -13) {
            clearPending();
            listener.onError(ErrorCode.TIMEOUT, "");
        } else if (status == (byte) -15) {
            clearPending();
            listener.onError(ErrorCode.CMD_NOT_AVAILABLE, "");
        } else if (status == (byte) -11) {
            listener.onBatteryLow(BatteryLevel.LOW);
        } else if (status == (byte) -10) {
            listener.onBatteryLow(BatteryLevel.CRITICALLY_LOW);
        } else if (status == (byte) -9) {
            clearPending();
            listener.onError(ErrorCode.DEVICE_RESET, "");
        } else {
            listener.onError(ErrorCode.COMM_ERROR, "");
        }
    }

    /** Track data after the status byte: a field number, a 2-byte length and the ASCII value. */
    private static Hashtable decodeTrackData(byte[] data) {
        Hashtable table = new Hashtable();
        int i = 1;
        while (i + 3 <= data.length) {
            int field = data[i] & 0xFF;
            int length = ((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF);
            i += 3;
            if (field < TRACK_FIELDS.length && i + length <= data.length) {
                table.put(TRACK_FIELDS[field], new String(data, i, length));
            }
            i += length;
        }
        return table;
    }

    static byte[] bcd(long value, int digits) {
        byte[] out = new byte[digits / 2];
        for (int k = out.length - 1; k >= 0; k--) {
            out[k] = (byte) ((value % 10) | ((value / 10 % 10) << 4));
            value /= 100;
        }
        return out;
    }

    static String bytesToHex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int k = from; k < to && k < data.length; k++) {
            sb.append(String.format("%02X", data[k] & 0xFF));
        }
        return sb.toString();
    }

    static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int k = 0; k < out.length; k++) {
            out[k] = (byte) Integer.parseInt(hex.substring(2 * k, 2 * k + 2), 16);
        }
        return out;
    }
}
