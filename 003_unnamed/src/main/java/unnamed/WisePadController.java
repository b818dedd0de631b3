/*
 * Singleton controller between an app callback and a card reader reached over an audio jack or a
 * Bluetooth Classic or LE link. Public methods check their input and, in online mode, forward to
 * onlineHandler; otherwise they build DataPacket commands and pass them to sendCommand, which
 * routes them to AudioController or bluetoothLink according to connectionMode. Replies come back
 * through handleResponse and sendPacket, and each result or error is posted to the shared Handler
 * as an event object. All state is static: setAmount stores the transaction fields that
 * sendTransactionData later turns into a byte record, and dataBuffer with dataOffset track the
 * chunks of sendData. getInstance has to run first, because the constructor is what sets context,
 * listener, pendingQueue and bluetoothLink.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Pattern;

public class WisePadController {
    protected static final byte[] magicBytes = {(byte) 0xCC, 'm', 'a', 29};
    protected static byte[] headerBytes = {'C', 'B', '/', 'N', 'o', 'P', 'a'};
    // number of decimal digits per numeric currency code
    protected static final Hashtable currencyDecimals = new Hashtable<>();
    /**
     * One-byte payload of command 124 in setAmount and command 122 in checkCard. The static block
     * picks it from the phone model: 0, 1, 2, 3, 16 or 17.
     */
    protected static byte decimalCode;
    /**
     * Set to 7350, 4000 or 2000 by the model lists in the static block. In this class it is read
     * only to choose decimalCode.
     */
    private static int packetLimit;
    /**
     * Cleared by sendCommand for each DataPacket and at the start of handleResponse. Set to true
     * only when a reply with status -16 or -14 leads to a retry.
     */
    protected static boolean ackReceived = false;
    static Context context;
    /**
     * Created when the class loads, so it posts to the looper of the thread that loaded the class.
     * Every notify method and event in this class goes through it.
     */
    static Handler handler = new Handler();
    protected static WisePadController instance;
    /**
     * Built in the constructor with this controller. Callers clear it before they start a new
     * command, and sendPacket passes each incoming packet to it.
     */
    private static CipherNames pendingQueue;
    protected static Callback listener;
    static BluetoothLink bluetoothLink;
    protected static OnlineController onlineHandler;
    protected static byte[] keyBytes;
    protected static boolean onlineMode = false;
    /**
     * NONE until startBTv2, startBTv4 or setMode changes it. sendCommand, handleResponse and
     * sendPacket use it to pick the transport. The constructor, disconnectOta and the stop methods
     * set it back to NONE.
     */
    private static ChipMode connectionMode;
    private static boolean flag = false;
    private static int listSize = -1;
    /**
     * True after the device has asked for transaction data before setAmount stored any, so the
     * next valid setAmount sends the record at once instead of command 124. sendTransactionData
     * clears it.
     */
    private static boolean dataRequested = false;
    /**
     * amountText, cashbackText, currencyText and transactionType hold the values that setAmount
     * has checked, until sendTransactionData encodes them. clearTransaction resets all four.
     */
    private static String amountText = "0";
    private static String cashbackText = "0";
    private static String currencyText = "";
    private static TransactionType2 transactionType = null;
    /**
     * Optional currency characters, 1 to 3 of them after setAmount's check. They are encoded only
     * when extendedData is also true.
     */
    private static CurrencyCharacter[] currencyChars = null;
    /**
     * When true and currencyChars is set, sendTransactionData appends the decimals byte, a count
     * byte and the character codes to the record.
     */
    protected static boolean extendedData = false;
    /**
     * Bytes of the hex string given to sendData. dataOffset counts chunks, not bytes:
     * sendNextChunk multiplies it by the packet size.
     */
    static byte[] dataBuffer;
    static int dataOffset = 0;
    protected static boolean featureFlag2 = false;
    /**
     * Chooses whether notifySecureMessage posts StatusErrorTask (false, the default) or
     * MaskedPanTask (true).
     */
    private static boolean secureMode;
    private static boolean flag2 = false;
    protected static boolean featureFlag = false;

    // device specific settings, chosen by phone model
    static {
        // True when the model exactly matches, ignoring case, a name in the first list. Combined
        // with packetLimit, it chooses decimalCode.
        boolean listedModel = false;
        if (Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2")
                || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX")
                || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722")
                || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800")
                || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ME600")
                || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("milestone")
                || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
                || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110")
                || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i")
                || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+")
                || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058")
                || Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID X2")
                || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT620")) {
            listedModel = true;
        }
        // Models in this list get packetLimit 2000. Only models outside it reach the third list.
        if (!Build.MODEL.equalsIgnoreCase("L39H") && !Build.MODEL.equalsIgnoreCase("C6902")
                && !Build.MODEL.equalsIgnoreCase("C6903") && !Build.MODEL.equalsIgnoreCase("C6906")
                && !Build.MODEL.equalsIgnoreCase("GT-I8268") && !Build.MODEL.equalsIgnoreCase("vivo S3")
                && !Build.MODEL.equalsIgnoreCase("G17") && !Build.MODEL.equalsIgnoreCase("GHONG W100")
                && !Build.MODEL.equalsIgnoreCase("Lenovo A65") && !Build.MODEL.equalsIgnoreCase("Lenovo A366t")
                && !Build.MODEL.equalsIgnoreCase("Lenovo A520") && !Build.MODEL.equalsIgnoreCase("Lenovo A500")
                && !Build.MODEL.equalsIgnoreCase("XT390") && !Build.MODEL.equalsIgnoreCase("VS930 4G")
                && !Build.MODEL.equalsIgnoreCase("GT-S6102") && !Build.MODEL.equalsIgnoreCase("SCH-R680")
                && !Build.MODEL.equalsIgnoreCase("MT620") && !Build.MODEL.equalsIgnoreCase("Huawei-M835")
                && !Build.MODEL.equalsIgnoreCase("VS840 4G") && !Build.MODEL.equalsIgnoreCase("LG-LS840")
                && !Build.MODEL.equalsIgnoreCase("LG-P999") && !Build.MODEL.equalsIgnoreCase("SCH-I200")
                && !Build.MODEL.equalsIgnoreCase("SGH-T769") && !Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
                && !Build.MODEL.equalsIgnoreCase("YUSUN--W 800") && !Build.MODEL.equalsIgnoreCase("ZTE-T U830")
                && !Build.MODEL.equalsIgnoreCase("IM-A850K")) {
            // Names in the first part must match exactly, ignoring case. The contains checks in
            // the second part also match any longer model string that includes the name.
            // Locale.ENGLISH keeps the upper-casing the same whatever the device's language is set
            // to. A model matched here gets 4000, and any other model gets 7350.
            if (!Build.MODEL.equalsIgnoreCase("Lenovo A360") && !Build.MODEL.equalsIgnoreCase("Lenovo A690")
                    && !Build.MODEL.equalsIgnoreCase("Lenovo A789") && !Build.MODEL.equalsIgnoreCase("Lenovo A798T")
                    && !Build.MODEL.equalsIgnoreCase("Lenovo S720") && !Build.MODEL.equalsIgnoreCase("Lenovo S880")
                    && !Build.MODEL.equalsIgnoreCase("Nexus One") && !Build.MODEL.equalsIgnoreCase("HTC One X")
                    && !Build.MODEL.equalsIgnoreCase("HTC X920e") && !Build.MODEL.equalsIgnoreCase("TOOKY T1982")
                    && !Build.MODEL.equalsIgnoreCase("TOOKY T85") && !Build.MODEL.equalsIgnoreCase("Hyundai H6")
                    && !Build.MODEL.equalsIgnoreCase("HUAWEI T8951") && !Build.MODEL.equalsIgnoreCase("R801")
                    && !Build.MODEL.equalsIgnoreCase("XT800") && !Build.MODEL.equalsIgnoreCase("MI 1SC")
                    && !Build.MODEL.equalsIgnoreCase("MI-One Plus") && !Build.MODEL.equalsIgnoreCase("MI 2")
                    && !Build.MODEL.equalsIgnoreCase("MI 2S") && !Build.MODEL.equalsIgnoreCase("LG-LS970")
                    && !Build.MODEL.equalsIgnoreCase("LG-E975") && !Build.MODEL.equalsIgnoreCase("ST25i")
                    && !Build.MODEL.equalsIgnoreCase("LT22i") && !Build.MODEL.equalsIgnoreCase("K-Touch W619")
                    && !Build.MODEL.equalsIgnoreCase("U705T") && !Build.MODEL.equalsIgnoreCase("HTC One X+")
                    && !Build.MODEL.equalsIgnoreCase("C771") && !Build.MODEL.equalsIgnoreCase("ADR6400L")
                    && !Build.MODEL.equalsIgnoreCase("VS920 4G") && !Build.MODEL.equalsIgnoreCase("LG-E739")
                    && !Build.MODEL.equalsIgnoreCase("LG-MS840") && !Build.MODEL.equalsIgnoreCase("7260A")
                    && !Build.MODEL.equalsIgnoreCase("Lenovo P700i") && !Build.MODEL.equalsIgnoreCase("R811")
                    && !Build.MODEL.equalsIgnoreCase("GT-I9082i") && !Build.MODEL.equalsIgnoreCase("R821T")
                    && !Build.MODEL.equalsIgnoreCase("2013022") && !Build.MODEL.equalsIgnoreCase("Lenovo A750")
                    && !Build.MODEL.equalsIgnoreCase("H30-T00") && !Build.MODEL.equalsIgnoreCase("HTC S720t")
                    && !Build.MODEL.equalsIgnoreCase("GT-I9082") && !Build.MODEL.equalsIgnoreCase("S36h")
                    && !Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") && !Build.MODEL.equalsIgnoreCase("SM-N9009")
                    && !Build.MODEL.equalsIgnoreCase("SM-N9005")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
                    && !Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
                packetLimit = 7350;
            } else {
                packetLimit = 4000;
            }
        } else {
            packetLimit = 2000;
        }
        // decimalCode mapping: listed models get 3, 1 or 17 for packetLimit 2000, 4000 or 7350,
        // and all other models get 2, 0 or 16. For example, "MT620" is in the first and second
        // lists, so it ends with 2000 and 3. "XT800" is in the first and third lists, so it ends
        // with 4000 and 1.
        if (listedModel) {
            if (packetLimit == 2000) {
                decimalCode = 3;
            } else if (packetLimit == 4000) {
                decimalCode = 1;
            } else {
                decimalCode = 17;
            }
        } else if (packetLimit == 2000) {
            decimalCode = 2;
        } else if (packetLimit == 4000) {
            decimalCode = 0;
        } else {
            decimalCode = 16;
        }
        // Keys are four-character strings because setAmount left-pads the currency code with zeros
        // to four characters before looking it up. A code missing from this table is rejected by
        // setAmount.
        currencyDecimals.put("0108", 0);
        currencyDecimals.put("0152", 0);
        currencyDecimals.put("0174", 0);
        currencyDecimals.put("0262", 0);
        currencyDecimals.put("0324", 0);
        currencyDecimals.put("0352", 0);
        currencyDecimals.put("0392", 0);
        currencyDecimals.put("0410", 0);
        currencyDecimals.put("0548", 0);
        currencyDecimals.put("0600", 0);
        currencyDecimals.put("0646", 0);
        currencyDecimals.put("0704", 0);
        currencyDecimals.put("0800", 0);
        currencyDecimals.put("0940", 0);
        currencyDecimals.put("0950", 0);
        currencyDecimals.put("0952", 0);
        currencyDecimals.put("0953", 0);
        currencyDecimals.put("0974", 0);
        currencyDecimals.put("0990", 0);
        // The largest group: codes whose amounts carry two fraction digits.
        currencyDecimals.put("0008", 2);
        currencyDecimals.put("0012", 2);
        currencyDecimals.put("0032", 2);
        currencyDecimals.put("0036", 2);
        currencyDecimals.put("0044", 2);
        currencyDecimals.put("0050", 2);
        currencyDecimals.put("0051", 2);
        currencyDecimals.put("0052", 2);
        currencyDecimals.put("0060", 2);
        currencyDecimals.put("0064", 2);
        currencyDecimals.put("0068", 2);
        currencyDecimals.put("0072", 2);
        currencyDecimals.put("0084", 2);
        currencyDecimals.put("0090", 2);
        currencyDecimals.put("0096", 2);
        currencyDecimals.put("0104", 2);
        currencyDecimals.put("0116", 2);
        currencyDecimals.put("0124", 2);
        currencyDecimals.put("0132", 2);
        currencyDecimals.put("0136", 2);
        currencyDecimals.put("0144", 2);
        currencyDecimals.put("0156", 2);
        currencyDecimals.put("0170", 2);
        currencyDecimals.put("0188", 2);
        currencyDecimals.put("0191", 2);
        currencyDecimals.put("0192", 2);
        currencyDecimals.put("0203", 2);
        currencyDecimals.put("0208", 2);
        currencyDecimals.put("0214", 2);
        currencyDecimals.put("0222", 2);
        currencyDecimals.put("0230", 2);
        currencyDecimals.put("0232", 2);
        currencyDecimals.put("0238", 2);
        currencyDecimals.put("0242", 2);
        currencyDecimals.put("0270", 2);
        currencyDecimals.put("0292", 2);
        currencyDecimals.put("0320", 2);
        currencyDecimals.put("0328", 2);
        currencyDecimals.put("0332", 2);
        currencyDecimals.put("0340", 2);
        currencyDecimals.put("0344", 2);
        currencyDecimals.put("0348", 2);
        currencyDecimals.put("0356", 2);
        currencyDecimals.put("0360", 2);
        currencyDecimals.put("0364", 2);
        currencyDecimals.put("0376", 2);
        currencyDecimals.put("0388", 2);
        currencyDecimals.put("0398", 2);
        currencyDecimals.put("0404", 2);
        currencyDecimals.put("0408", 2);
        currencyDecimals.put("0417", 2);
        currencyDecimals.put("0418", 2);
        currencyDecimals.put("0422", 2);
        currencyDecimals.put("0426", 2);
        currencyDecimals.put("0428", 2);
        currencyDecimals.put("0430", 2);
        currencyDecimals.put("0440", 2);
        currencyDecimals.put("0446", 2);
        currencyDecimals.put("0454", 2);
        currencyDecimals.put("0458", 2);
        currencyDecimals.put("0462", 2);
        currencyDecimals.put("0478", 2);
        currencyDecimals.put("0480", 2);
        currencyDecimals.put("0484", 2);
        currencyDecimals.put("0496", 2);
        currencyDecimals.put("0498", 2);
        currencyDecimals.put("0504", 2);
        currencyDecimals.put("0516", 2);
        currencyDecimals.put("0524", 2);
        currencyDecimals.put("0532", 2);
        currencyDecimals.put("0533", 2);
        currencyDecimals.put("0554", 2);
        currencyDecimals.put("0558", 2);
        currencyDecimals.put("0566", 2);
        currencyDecimals.put("0578", 2);
        currencyDecimals.put("0586", 2);
        currencyDecimals.put("0590", 2);
        currencyDecimals.put("0598", 2);
        currencyDecimals.put("0604", 2);
        currencyDecimals.put("0608", 2);
        currencyDecimals.put("0634", 2);
        currencyDecimals.put("0643", 2);
        currencyDecimals.put("0654", 2);
        currencyDecimals.put("0678", 2);
        currencyDecimals.put("0682", 2);
        currencyDecimals.put("0690", 2);
        currencyDecimals.put("0694", 2);
        currencyDecimals.put("0702", 2);
        currencyDecimals.put("0706", 2);
        currencyDecimals.put("0710", 2);
        currencyDecimals.put("0728", 2);
        currencyDecimals.put("0748", 2);
        currencyDecimals.put("0752", 2);
        currencyDecimals.put("0756", 2);
        currencyDecimals.put("0760", 2);
        currencyDecimals.put("0764", 2);
        currencyDecimals.put("0776", 2);
        currencyDecimals.put("0780", 2);
        currencyDecimals.put("0784", 2);
        currencyDecimals.put("0807", 2);
        currencyDecimals.put("0818", 2);
        currencyDecimals.put("0826", 2);
        currencyDecimals.put("0834", 2);
        currencyDecimals.put("0840", 2);
        currencyDecimals.put("0858", 2);
        currencyDecimals.put("0860", 2);
        currencyDecimals.put("0882", 2);
        currencyDecimals.put("0886", 2);
        currencyDecimals.put("0901", 2);
        currencyDecimals.put("0931", 2);
        currencyDecimals.put("0932", 2);
        currencyDecimals.put("0934", 2);
        currencyDecimals.put("0936", 2);
        currencyDecimals.put("0937", 2);
        currencyDecimals.put("0938", 2);
        currencyDecimals.put("0941", 2);
        currencyDecimals.put("0943", 2);
        currencyDecimals.put("0944", 2);
        currencyDecimals.put("0946", 2);
        currencyDecimals.put("0947", 2);
        currencyDecimals.put("0948", 2);
        currencyDecimals.put("0949", 2);
        currencyDecimals.put("0951", 2);
        currencyDecimals.put("0967", 2);
        currencyDecimals.put("0968", 2);
        currencyDecimals.put("0969", 2);
        currencyDecimals.put("0970", 2);
        currencyDecimals.put("0971", 2);
        currencyDecimals.put("0972", 2);
        currencyDecimals.put("0973", 2);
        currencyDecimals.put("0975", 2);
        currencyDecimals.put("0976", 2);
        currencyDecimals.put("0977", 2);
        currencyDecimals.put("0978", 2);
        currencyDecimals.put("0979", 2);
        currencyDecimals.put("0980", 2);
        currencyDecimals.put("0981", 2);
        currencyDecimals.put("0984", 2);
        currencyDecimals.put("0985", 2);
        currencyDecimals.put("0986", 2);
        currencyDecimals.put("0997", 2);
        currencyDecimals.put("0998", 2);
        // Codes with three fraction digits, so amounts allow at most 9 integer digits.
        currencyDecimals.put("0048", 3);
        currencyDecimals.put("0368", 3);
        currencyDecimals.put("0400", 3);
        currencyDecimals.put("0414", 3);
        currencyDecimals.put("0434", 3);
        currencyDecimals.put("0512", 3);
        currencyDecimals.put("0788", 3);
    }

    /**
     * Private, so it is reached only through getInstance. It stores the context and callback in
     * static fields, registers this object with HexUtil, and builds the queue and Bluetooth link
     * that take this controller. It also resets the mode to NONE.
     */
    private WisePadController(Context context, Callback callback) {
        WisePadController.context = context;
        listener = callback;
        NoOpHelper.init();
        HexUtil.controller = this;
        pendingQueue = new CipherNames(this);
        bluetoothLink = new BluetoothLink(context, this);
        connectionMode = ChipMode.NONE;
    }

    /**
     * Drops the online handler, stops the running flag of a Classic Bluetooth link, and posts
     * ConnectTask to the handler.
     */
    protected final void resetState() {
        onlineHandler = null;
        if(connectionMode == ChipMode.BLUETOOTH_2) {
            bluetoothLink.running = false;
        }
        handler.post(new ConnectTask(this));
    }

    protected static void setMode(ChipMode connectionMode0) {
        connectionMode = connectionMode0;
    }

    protected static ChipMode getMode() {
        return connectionMode;
    }

    /**
     * A DataPacket first clears flag and ackReceived. Audio mode returns AudioController.send.
     * Bluetooth modes return the result of enqueue. Any other mode reports COMM_LINK_UNINITIALIZED
     * and returns true, so callers that report DEVICE_BUSY on false do not also report it here.
     */
    protected final boolean sendCommand(CipherState cipherState) {
        if(cipherState instanceof DataPacket) {
            flag = false;
            ackReceived = false;
        }
        if(connectionMode == ChipMode.AUDIO) {
            return AudioController.send(cipherState);
        }
        if(connectionMode != ChipMode.BLUETOOTH_2 && connectionMode != ChipMode.BLUETOOTH_4) {
            notifyErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return true;
        }
        return bluetoothLink.enqueue(cipherState);
    }

    /**
     * Wraps a single byte with a second value of 0. sendByteAlt below is the same but uses -14.
     */
    protected final void sendByte(byte b) {
        this.sendCommand(new CipherStateImpl(b, (byte) 0));
    }

    protected final void sendByteAlt(byte b) {
        this.sendCommand(new CipherStateImpl(b, (byte) -14));
    }

    /**
     * Reply handling by status. -16 and -14 mark ackReceived and ask the active transport to
     * retry. -15 acts only if the reply's command id equals the transport's current command id.
     * -13 reports TIMEOUT. -11 and -10 report low and critically low battery. Any other status
     * except -12 posts a true entry or PIN event for commands 126 or 92. In every branch that
     * calls onAck, onAck comes after the events so the transport moves on only once they are
     * queued.
     */
    protected final void handleResponse(CipherStateImpl cipherState) {
        ackReceived = false;
        if(cipherState.getStatus() != -16 && cipherState.getStatus() != -14) {
            // The device refused the command. For the current command, 126 and 92 post false
            // events. Any other id, and command 80 in audio mode, is reported as
            // CMD_NOT_AVAILABLE.
            if(cipherState.getStatus() == -15) {
                if(connectionMode == ChipMode.AUDIO) {
                    if(AudioController.currentType() == cipherState.getCommandId()) {
                        if(cipherState.getCommandId() == 126) {
                            handler.post(new EntryStatusEvent(false));
                        } else if(cipherState.getCommandId() == 92) {
                            handler.post(new PinPromptEvent(false));
                        } else {
                            notifyErrorCode(ErrorCode.CMD_NOT_AVAILABLE, "");
                        }

                        AudioController.onAck(cipherState);
                    }
                } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                    if(bluetoothLink.currentType() == cipherState.getCommandId()) {
                        if(cipherState.getCommandId() == 126) {
                            handler.post(new EntryStatusEvent(false));
                        } else if(cipherState.getCommandId() == 92) {
                            handler.post(new PinPromptEvent(false));
                        } else if(cipherState.getCommandId() == 80) {
                            if(connectionMode == ChipMode.BLUETOOTH_2) {
                                BluetoothDevice device = BluetoothLink.connectedDevice;
                                handler.post(new DeviceFoundEvent(device));
                            } else if(connectionMode == ChipMode.BLUETOOTH_4) {
                                handler.post(new ResetTask2());
                            }
                        } else {
                            notifyErrorCode(ErrorCode.CMD_NOT_AVAILABLE, "");
                        }

                        bluetoothLink.onAck(cipherState);
                    }
                }
            } else if(cipherState.getStatus() == -13) {
                notifyErrorCode(ErrorCode.TIMEOUT, "");
                if(connectionMode == ChipMode.AUDIO) {
                    AudioController.onAck(cipherState);
                } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                    bluetoothLink.onAck(cipherState);
                }
            } else if(cipherState.getStatus() == -12) {
            } else if(cipherState.getStatus() == -11) {
                if(cipherState.getCommandId() == 126) {
                    handler.post(new EntryStatusEvent(true));
                } else if(cipherState.getCommandId() == 92) {
                    handler.post(new PinPromptEvent(true));
                }

                handler.post(new BatteryLevelEvent(BatteryLevel.LOW));
                if(connectionMode == ChipMode.AUDIO) {
                    AudioController.onAck(cipherState);
                } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                    bluetoothLink.onAck(cipherState);
                }
            } else if(cipherState.getStatus() == -10) {
                handler.post(new BatteryLevelEvent(BatteryLevel.CRITICALLY_LOW));
                if(connectionMode == ChipMode.AUDIO) {
                    AudioController.onAck(cipherState);
                } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                    bluetoothLink.onAck(cipherState);
                }
            } else {
                if(cipherState.getCommandId() == 126) {
                    handler.post(new EntryStatusEvent(true));
                } else if(cipherState.getCommandId() == 92) {
                    handler.post(new PinPromptEvent(true));
                }

                if(connectionMode == ChipMode.AUDIO) {
                    AudioController.onAck(cipherState);
                } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                    bluetoothLink.onAck(cipherState);
                }
            }
        } else {
            // A retry status. The transport resends rather than acknowledging, so onAck is not
            // called here.
            ackReceived = true;
            if(connectionMode == ChipMode.AUDIO) {
                cipherState.getCommandId();
                AudioController.scheduleRetry();
            } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                bluetoothLink.scheduleRetry();
            }
        }

    }

    /**
     * Returns the stored transaction to its start values. After this, requestTransactionData asks
     * the app again instead of sending.
     */
    protected static void clearTransaction() {
        amountText = "0";
        cashbackText = "0";
        transactionType = null;
        currencyText = "";
    }

    // Builds the amount / cashback / currency / type record and sends it to the device
    private void sendTransactionData() {
        // Worked example with a currency that has 2 decimals: amount "12.5" splits into "12" and
        // "5". The integer part is padded to 10 digits, "0000000012", and the fraction to "50".
        // Together they give "000000001250", which hexToBytes turns into 6 bytes with one digit
        // pair per byte.
        String amount = amountText;
        String cashback = cashbackText;
        String currency = currencyText;
        TransactionType2 type = transactionType;
        // Two fraction digits are used when the currency is not in the table.
        int decimals = 2;
        if(currencyDecimals.containsKey(currency)) {
            decimals = (Integer) currencyDecimals.get(currency);
        }
        int amountDot = amount.indexOf(".");
        String amountFraction = "";
        String amountInteger;
        if(amountDot != -1) {
            amountInteger = amount.substring(0, amountDot);
            amountFraction = amount.substring(amountDot + 1);
        } else {
            amountInteger = amount;
        }
        // 12 - decimals integer digits plus decimals fraction digits always add up to 12
        // characters, or 6 bytes, because setAmount's pattern limits both parts to those lengths.
        while(amountInteger.length() < 12 - decimals) {
            amountInteger = "0" + amountInteger;
        }
        while(amountFraction.length() < decimals) {
            amountFraction = amountFraction + "0";
        }
        byte[] amountBytes = HexUtil.hexToBytes(amountInteger + amountFraction);
        int cashbackDot = cashback.indexOf(".");
        String cashbackFraction = "";
        String cashbackInteger;
        if(cashbackDot != -1) {
            cashbackInteger = cashback.substring(0, cashbackDot);
            cashbackFraction = cashback.substring(cashbackDot + 1);
        } else {
            cashbackInteger = cashback;
        }
        // Cashback is padded the same way. A stored "0" becomes twelve zeros.
        while(cashbackInteger.length() < 12 - decimals) {
            cashbackInteger = "0" + cashbackInteger;
        }
        while(cashbackFraction.length() < decimals) {
            cashbackFraction = cashbackFraction + "0";
        }
        byte[] cashbackBytes = HexUtil.hexToBytes(cashbackInteger + cashbackFraction);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // setAmount has already checked that the currency converts to exactly 2 bytes.
        byte[] currencyBytes = HexUtil.hexToBytes(currency);
        // Record layout: 6 bytes amount, 6 bytes cashback, 2 bytes currency, then one type byte.
        // The type bytes are GOODS 4, SERVICES 8, CASHBACK 2, INQUIRY 6, TRANSFER 16, PAYMENT 18
        // and REFUND 20.
        if(type == TransactionType2.GOODS) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(4);
        } else if(type == TransactionType2.SERVICES) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(8);
        } else if(type == TransactionType2.CASHBACK) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(2);
        } else if(type == TransactionType2.INQUIRY) {
            // INQUIRY sends zero bytes for both amounts, whatever was stored.
            stream.write(new byte[6], 0, 6);
            stream.write(new byte[6], 0, 6);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(6);
        } else if(type == TransactionType2.TRANSFER) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(16);
        } else if(type == TransactionType2.PAYMENT) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(18);
        } else if(type == TransactionType2.REFUND) {
            stream.write(amountBytes, 0, amountBytes.length);
            stream.write(cashbackBytes, 0, cashbackBytes.length);
            stream.write(currencyBytes, 0, currencyBytes.length);
            stream.write(20);
        }
        if(extendedData && currencyChars != null) {
            // Optional trailer: the decimals count, the number of currency characters, then the
            // byte code of each character from CurrencyCharacterCodes.codes.
            stream.write((byte) decimals);
            stream.write((byte) currencyChars.length);
            for(int i = 0; i < currencyChars.length; i++) {
                byte[] charBytes = (byte[]) CurrencyCharacterCodes.codes.get(currencyChars[i]);
                stream.write(charBytes, 0, charBytes.length);
            }
        }
        // Command 4 carries the record. The request flag and the stored fields are cleared whether
        // or not the send was accepted.
        boolean sent = sendCommand(new DataPacket((byte) 4, stream.toByteArray()));
        dataRequested = false;
        clearTransaction();
        // A refused command is reported as DEVICE_BUSY, as in setAmount.
        if(!sent) {
            notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
        }
    }

    /**
     * Sends the chunk of dataBuffer at dataOffset on a new thread. Chunks are 80 bytes on
     * Bluetooth LE and 240 otherwise. For a 200-byte buffer on LE, offsets 0, 1 and 2 give chunks
     * of 80, 80 and 40 bytes. Offset 3 gives -40, and the method returns without sending. This
     * method reads dataOffset but does not change it.
     */
    protected final void sendNextChunk() {
        int packetSize;
        if(connectionMode == ChipMode.BLUETOOTH_4) {
            packetSize = 80;
        } else {
            packetSize = 240;
        }
        int chunkSize = dataOffset * packetSize + packetSize > dataBuffer.length ? dataBuffer.length - dataOffset * packetSize : packetSize;
        if(chunkSize <= 0) {
            return;
        }
        final byte[] chunk = new byte[chunkSize];
        System.arraycopy(dataBuffer, dataOffset * packetSize, chunk, 0, chunkSize);
        // Each chunk starts a fresh wait in the pending queue before SendChunkTask runs.
        pendingQueue.clear();
        Thread t = new Thread(new SendChunkTask(this, packetSize, chunk, chunkSize));
        t.start();
    }

    /**
     * Incoming packet. If its command id is not the one the queue expects, or its status is 0, the
     * transport's current command is reset first. The packet is passed to the queue in every case.
     */
    protected static void sendPacket(DataPacket dataPacket) {
        if(pendingQueue.getExpectedCommandId() != dataPacket.getCommandId() || dataPacket.getStatus() == 0) {
            if(connectionMode == ChipMode.AUDIO) {
                ((AudioController) null).resetCurrent();
            } else if(connectionMode == ChipMode.BLUETOOTH_2 || connectionMode == ChipMode.BLUETOOTH_4) {
                bluetoothLink.resetCurrent();
            }
        }
        pendingQueue.handle(dataPacket);
    }

    /**
     * Posts a found Bluetooth device to the app through the handler.
     */
    protected static void notifyDeviceFound(BluetoothDevice bluetoothDevice) {
        handler.post(new DeviceFoundEvent(bluetoothDevice));
    }

    /**
     * Tells the OTA controller that the link ended, then resets online mode, connection mode and
     * transaction data and posts DisconnectEvent. Catching Throwable means an OTA failure,
     * including a missing class, cannot stop the disconnect steps that follow.
     */
    protected static void disconnectOta() {
        try {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
        } catch(Throwable e) {
        }
        onlineMode = false;
        connectionMode = ChipMode.NONE;
        clearTransaction();
        handler.post(new DisconnectEvent());
    }

    /**
     * Posts ResetTask2. In LE mode, handleResponse posts the same task for a refused command 80.
     */
    protected static void notifyReady() {
        handler.post(new ResetTask2());
    }

    protected static void notifyConnect() {
        handler.post(new ConnectEvent());
    }

    protected static void notifyStop() {
        handler.post(new StopEvent());
    }

    /**
     * Same result event as notifyResultWithData, with no extra table.
     */
    protected final void notifyResult(CardDetail cardDetail) {
        notifyResultWithData(cardDetail, ((Hashtable) null));
    }

    protected static void notifyResultWithData(CardDetail cardDetail, Hashtable hashtable) {
        handler.post(new ResultDataEvent(cardDetail, hashtable));
    }

    protected static void notifyEntryStatus(boolean z) {
        handler.post(new EntryStatusEvent(z));
    }

    /**
     * Same prompt event as notifyPromptWithText, with an empty text.
     */
    protected final void notifyPrompt(PromptType promptType) {
        notifyPromptWithText(promptType, "");
    }

    protected static void notifyPromptWithText(PromptType promptType, String s) {
        handler.post(new PromptTextEvent(promptType, s));
    }

    protected static void notifyTable(Hashtable hashtable) {
        handler.post(new TableEvent(hashtable));
    }

    protected static void notifyStrings(String[] s) {
        handler.post(new PrintArrayTask(s));
    }

    protected static void notifyStringsAlt(String[] s) {
        handler.post(new ListArrayTask(s));
    }

    protected static void notifyProcess(EmvDetail emvDetail, Hashtable hashtable) {
        handler.post(new TransactionResultTask(emvDetail, hashtable));
    }

    /**
     * NoOpHelper.release runs before the data is posted to the app.
     */
    protected static void onReturnBatchData(String s) {
        new StringBuilder("onReturnBatchData: ").append(s).toString();
        NoOpHelper.release();
        handler.post(new DisplayMessageTask(s));
    }

    /**
     * Follows the same order as onReturnBatchData, but posts ShowErrorTask.
     */
    protected static void onReturnReversalData(String s) {
        new StringBuilder("onReturnReversalData: ").append(s).toString();
        NoOpHelper.release();
        handler.post(new ShowErrorTask(s));
    }

    protected static void notifyFlag(boolean z) {
        handler.post(new DelayedStateTask(z));
    }

    protected static void notifyEvent(EventType eventType, Hashtable hashtable) {
        handler.post(new ResponseTask(eventType, hashtable));
    }

    protected static void notifyReadResult(CommandCallback commandCallback, String s) {
        handler.post(new CommandTask(commandCallback, s));
    }

    protected static void notifyMessage(boolean z, String s) {
        handler.post(new StatusMessageTask(z, s));
    }

    /**
     * secureMode decides between a masked PAN task and a plain status task for the same arguments.
     */
    protected static void notifySecureMessage(boolean z, String s) {
        if(!secureMode) {
            handler.post(new StatusErrorTask(z, s));
        } else {
            handler.post(new MaskedPanTask(z, s));
        }
    }

    protected static void notifyText(String s) {
        handler.post(new ShowStatusTask(s));
    }

    protected static void notifyResultText(CardDetail cardDetail, String s) {
        handler.post(new MessageTask(cardDetail, s));
    }

    protected static void notifyBoolTable(boolean z, Hashtable hashtable) {
        handler.post(new ResultStatusTask(z, hashtable));
    }

    protected static void notifyTableAlt(Hashtable hashtable) {
        handler.post(new ShowDataTask(hashtable));
    }

    protected static void notifyMessageText(String s) {
        handler.post(new ShowTextTask(s));
    }

    protected static void notifyTransactionInfo(boolean z, String s1, String s2, int i) {
        handler.post(new TransactionInfoEvent(z, s1, s2, i));
    }

    protected static void notifyFlagTwo(boolean z) {
        handler.post(new FlagEvent(z));
    }

    protected static void notifyStatus(boolean z, String s, int i) {
        handler.post(new StatusEvent(z, s, i));
    }

    protected static void notifyDeviceInfo(DeviceInfoType deviceInfoType) {
        handler.post(new DeviceInfoEvent(deviceInfoType));
    }

    protected static void notifyTableTwo(Hashtable hashtable) {
        handler.post(new TableTwoEvent(hashtable));
    }

    protected static void notifyError(ErrorType errorType) {
        handler.post(new ErrorTypeEvent(errorType));
    }

    protected static void notifyErrorText(ErrorType errorType, String s) {
        handler.post(new ErrorTypeTextEvent(errorType, s));
    }

    protected static void notifyDisplay(boolean z) {
        handler.post(new DisplayEvent(z));
    }

    protected static void notifyPinPrompt(boolean z) {
        handler.post(new PinPromptEvent(z));
    }

    protected static void notifyWaitingForCard() {
        handler.post(new WaitingForCardTask());
    }

    protected static void notifyNoDeviceDetected() {
        handler.post(new NoDeviceDetectedTask());
    }

    // Sends the stored transaction data, or asks for it when none was set yet
    protected final void requestTransactionData() {
        if(transactionType != null) {
            sendTransactionData();
            return;
        }
        dataRequested = true;
        handler.post(new RequestDataEvent());
    }

    protected static void notifyList(ArrayList arrayList) {
        // The size of the list is kept in listSize before the list itself goes to the app.
        listSize = arrayList.size();
        handler.post(new ListEvent(arrayList));
    }

    protected static void notifyDisplayType(DisplayType displayType) {
        handler.post(new DisplayTypeEvent(displayType));
    }

    protected static void notifyRequestPinEntry() {
        handler.post(new PinEntryRequestTask());
    }

    /**
     * As with batch and reversal data, NoOpHelper.release runs before the online request is
     * posted.
     */
    protected static void onRequestOnlineProcess(String s) {
        new StringBuilder("onRequestOnlineProcess: ").append(s).toString();
        NoOpHelper.release();
        handler.post(new OnlineProcessEvent(s));
    }

    protected static void notifyRequestTerminalTime() {
        handler.post(new TerminalTimeRequestTask());
    }

    protected static void notifyKey(DisplayMessage displayMessage) {
        handler.post(new DisplayMessageEvent(displayMessage));
    }

    protected static void notifyInt(int i) {
        handler.post(new IntEvent(i));
    }

    protected static void notifyRequestClearDisplay() {
        handler.post(new ClearDisplayTask());
    }

    protected static void notifyDisplayText(String s) {
        handler.post(new DisplayTextTask(s));
    }

    protected static void notifyTransactionLog(String s) {
        handler.post(new TransactionLogTask(s));
    }

    protected static void notifyRequestFinalConfirm() {
        handler.post(new FinalConfirmTask());
    }

    protected static void notifyEncryptedData(String s) {
        handler.post(new EncryptedDataTask(s));
    }

    protected static void notifyStatusType(CardInputMode cardInputMode) {
        handler.post(new CardInputModeEvent(cardInputMode));
    }

    protected static void notifyDevicePlugged() {
        handler.post(new DevicePluggedTask());
    }

    protected static void notifyIntBool(int i, boolean z) {
        handler.post(new IntBoolEvent(i, z));
    }

    protected static void notifyBatteryLevel(BatteryLevel batteryLevel) {
        handler.post(new BatteryLevelEvent(batteryLevel));
    }

    protected static void notifyDeviceUnplugged() {
        handler.post(new DeviceUnpluggedTask());
    }

    /**
     * Leaves online mode and resets the audio transport's current command before posting
     * StopOnlineEvent.
     */
    protected static void stopOnline() {
        onlineMode = false;
        ((AudioController) null).resetCurrent();
        handler.post(new StopOnlineEvent());
    }

    /**
     * For communication, CRC, busy, invalid-input and unknown errors, the OTA controller gets an
     * empty message. For CMD_NOT_AVAILABLE and TIMEOUT it gets a short text. Failures of that call
     * are swallowed, and the app always receives the ErrorEvent.
     */
    protected static void notifyErrorCode(final ErrorCode errorCode, String s) {
        if(errorCode == ErrorCode.COMM_ERROR || errorCode == ErrorCode.CRC_ERROR || errorCode == ErrorCode.DEVICE_BUSY || errorCode == ErrorCode.INPUT_INVALID || errorCode == ErrorCode.UNKNOWN) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "");
            } catch(Throwable e) {
            }
        }
        if(errorCode == ErrorCode.CMD_NOT_AVAILABLE) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
            } catch(Throwable e) {
            }
        }
        if(errorCode == ErrorCode.TIMEOUT) {
            try {
                BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
            } catch(Throwable e) {
            }
        }
        handler.post(new ErrorEvent(errorCode, s));
    }

    protected static void notifyReturnData(String s) {
        handler.post(new ReturnDataTask(s));
    }

    /**
     * A callback is required on every call. A context is required only when the first instance is
     * created. Later calls keep the first context and replace only the listener, which is static
     * and shared by every event.
     */
    public static WisePadController getInstance(Context context, Callback callback) {
        if(callback == null) {
            throw new IllegalArgumentException("WisePadControllerListener cannot be null");
        }
        if(instance == null) {
            if(context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            instance = new WisePadController(context, callback);
        } else {
            listener = callback;
        }
        return instance;
    }

    /**
     * Checks and stores the amount, cashback, currency and type. It returns false when input is
     * rejected and true once the values are stored, even if the follow-up command is refused,
     * which is reported as DEVICE_BUSY instead. In online mode the values are handed on as a table
     * keyed by field name.
     */
    public final boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType2 type, CurrencyCharacter[] currencyCharacters) {
        if(onlineMode) {
            Hashtable hashtable = new Hashtable<>();
            hashtable.put("amount", amount);
            hashtable.put("cashbackAmount", cashbackAmount);
            hashtable.put("currencyCode", currencyCode);
            TransactionType linkedType;
            // Converts to the online handler's own TransactionType. A null type, or one without a
            // mapping, is reported as INPUT_INVALID.
            if(type == null) {
                linkedType = null;
            } else {
                linkedType = null;
                switch(type) {
                    case GOODS:
                        linkedType = TransactionType.GOODS;
                        break;
                    case SERVICES:
                        linkedType = TransactionType.SERVICES;
                        break;
                    case CASHBACK:
                        linkedType = TransactionType.CASHBACK;
                        break;
                    case INQUIRY:
                        linkedType = TransactionType.INQUIRY;
                        break;
                    case TRANSFER:
                        linkedType = TransactionType.TRANSFER;
                        break;
                    case PAYMENT:
                        linkedType = TransactionType.PAYMENT;
                        break;
                    case REFUND:
                        linkedType = TransactionType.REFUND;
                        break;
                    default:
                        break;
                }
            }
            if(linkedType == null) {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                return false;
            }
            hashtable.put("transactionType", linkedType);
            if(currencyCharacters != null) {
                hashtable.put("currencyCharacters", LegacyConverter.convertCurrencyCharacters(currencyCharacters));
            }
            return onlineHandler.setAmount(hashtable);
        }
        // A missing audio jack device posts AudioUnavailableTask and returns true without checking
        // any input.
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return true;
        }
        if(amount == null || amount.equals("")) {
            amount = "0";
        }
        if(cashbackAmount == null || cashbackAmount.equals("")) {
            cashbackAmount = "0";
        }
        // A comma is accepted as the decimal mark, so "12,50" becomes "12.50".
        String amountValue = amount.replaceAll(",", ".");
        String cashbackValue = cashbackAmount.replaceAll(",", ".");
        // Short codes are left-padded, so "840" becomes "0840", matching the four-character keys
        // in currencyDecimals.
        while(currencyCode.length() < 4) {
            currencyCode = "0" + currencyCode;
        }
        try {
            // The padded code must convert to exactly 2 bytes. Any other length, or an exception
            // from hexToBytes, is reported as INPUT_INVALID.
            if(HexUtil.hexToBytes(currencyCode).length != 2) {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                return false;
            }
        } catch(Exception e) {
            notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            return false;
        }
        if(type == null) {
            notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            return false;
        }
        if(currencyDecimals.containsKey(currencyCode)) {
            int decimals = (Integer) currencyDecimals.get(currencyCode);
            // The currency characters are checked only for a currency that is in the table. An
            // empty array or one longer than 3 is rejected.
            if(currencyCharacters != null && (currencyCharacters.length <= 0 || currencyCharacters.length > 3)) {
                notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                return false;
            }
            String pattern;
            // With 2 decimals the pattern is \d{1,10}(\.\d{1,2})?, so "12.5" passes, and "12.505",
            // "12." and an 11-digit integer part fail. With 0 decimals "12.5" fails, because only
            // up to 12 digits are allowed.
            if(decimals > 0) {
                pattern = "\\d{1," + (12 - decimals) + "}(\\.\\d{1," + decimals + "})?";
            } else {
                pattern = "\\d{1,12}";
            }
            if(!Pattern.matches(pattern, amountValue)) {
                notifyErrorCode(ErrorCode.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double amountNumber = Double.parseDouble(amountValue);
            if(!Pattern.matches(pattern, cashbackValue)) {
                notifyErrorCode(ErrorCode.INPUT_INVALID_FORMAT, "");
                return false;
            }
            double cashbackNumber = Double.parseDouble(cashbackValue);
            // GOODS, SERVICES, TRANSFER, PAYMENT and REFUND need an amount above zero and no
            // cashback. CASHBACK needs cashback above zero. INQUIRY passes with any amounts that
            // match the pattern.
            if(type != TransactionType2.GOODS && type != TransactionType2.SERVICES && type != TransactionType2.TRANSFER && type != TransactionType2.PAYMENT && type != TransactionType2.REFUND) {
                if(type == TransactionType2.CASHBACK && cashbackNumber <= 0.0) {
                    notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                    return false;
                }
            } else {
                if(amountNumber <= 0.0) {
                    notifyErrorCode(ErrorCode.INPUT_INVALID, "");
                    return false;
                }
                if(cashbackNumber > 0.0) {
                    notifyErrorCode(ErrorCode.CASHBACK_NOT_SUPPORTED, "");
                    return false;
                }
            }
            // A value that parses to zero is stored as "0", so "0.00" and "0" encode the same way.
            amountText = amountNumber == 0.0 ? "0" : amountValue;
            cashbackText = cashbackNumber == 0.0 ? "0" : cashbackValue;
            currencyText = currencyCode;
            transactionType = type;
            currencyChars = currencyCharacters;
            // If the device already asked for data, the record is sent now. Otherwise command 124
            // carries decimalCode, and the record waits for requestTransactionData.
            if(dataRequested) {
                sendTransactionData();
            } else {
                pendingQueue.clear();
                if(!sendCommand(new DataPacket((byte) 124, new byte[]{decimalCode}))) {
                    notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
                }
            }
            return true;
        }
        // A valid-looking code that is missing from currencyDecimals ends here.
        notifyErrorCode(ErrorCode.INPUT_INVALID, "");
        return false;
    }

    /**
     * In online mode it asks for swipe-or-insert. Otherwise it clears the pending queue and sends
     * command 122 with decimalCode.
     */
    public final void checkCard() {
        if(onlineMode) {
            Hashtable hashtable = new Hashtable<>();
            hashtable.put("checkCardMode", CheckCardMode.SWIPE_OR_INSERT);
            onlineHandler.checkCard(hashtable);
            return;
        }
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return;
        }
        pendingQueue.clear();
        if(!sendCommand(new DataPacket((byte) 122, new byte[]{decimalCode}))) {
            notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
        }
    }

    /**
     * Does nothing in online mode. Otherwise it sends command 12 with a single zero byte.
     */
    public final void cancelCheckCard() {
        if(onlineMode) {
            return;
        }
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return;
        }
        if(!sendCommand(new DataPacket((byte) 12, new byte[]{0}))) {
            notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
        }
    }

    // Takes 12 decimal digits and sends them as 6 bytes, one byte per digit pair
    public final void setTime(String time) {
        if(onlineMode) {
            onlineHandler.setTime(time);
            return;
        }
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return;
        }
        // Exactly 12 characters are required before any parsing.
        if(time.length() != 12) {
            notifyErrorCode(ErrorCode.INPUT_INVALID_FORMAT, "");
            return;
        }
        byte[] timeBytes;
        try {
            timeBytes = new byte[time.length() / 2];
            // Each pair is parsed as a decimal number, not hex, so "123456789012" becomes bytes
            // 12, 34, 56, 78, 90, 12. A non-digit pair throws and is reported as
            // INPUT_INVALID_FORMAT.
            for(int i = 0; i < time.length() - 1; i += 2) {
                timeBytes[i / 2] = (byte) Integer.parseInt(time.substring(i, i + 2));
            }
        } catch(Exception e) {
            notifyErrorCode(ErrorCode.INPUT_INVALID_FORMAT, "");
            return;
        }
        // The time goes out as command -128, which is 0x80 as an unsigned byte.
        if(!sendCommand(new DataPacket((byte) -128, timeBytes))) {
            notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
        }
    }

    /**
     * Sends command 68 with a payload byte of 0 to enable and 1 to disable.
     */
    public final void setEnabledState(boolean enabled) {
        if(onlineMode) {
            onlineHandler.setEnabledState(enabled);
            return;
        }
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return;
        }
        boolean sent;
        if(enabled) {
            sent = sendCommand(new DataPacket((byte) 68, new byte[1]));
        } else {
            sent = sendCommand(new DataPacket((byte) 68, new byte[]{1}));
        }
        if(!sent) {
            notifyErrorCode(ErrorCode.DEVICE_BUSY, "");
        }
    }

    /**
     * Takes a hex string whose length is a multiple of 16 characters, which is 8 bytes, and sends
     * it in chunks through sendNextChunk starting at offset 0.
     */
    public final void sendData(String data) {
        if(onlineMode) {
            Hashtable hashtable = new Hashtable<>();
            hashtable.put("data", data);
            onlineHandler.sendData(hashtable);
            return;
        }
        if(connectionMode == ChipMode.AUDIO && !AudioJack.isDeviceConnected()) {
            handler.post(new AudioUnavailableTask());
            return;
        }
        // The queue is cleared before the length check, so a rejected string still drops any
        // pending wait.
        pendingQueue.clear();
        if(data.length() % 16 != 0) {
            notifyErrorCode(ErrorCode.INPUT_INVALID, "");
            return;
        }
        dataBuffer = HexUtil.hexToBytes(data);
        dataOffset = 0;
        sendNextChunk();
    }

    public static ChipMode getConnectionMode() {
        return connectionMode;
    }

    /**
     * A Classic Bluetooth link can start only from NONE. The mode is set before the link starts,
     * so calls made while it starts are routed to Bluetooth. In every other mode an error is
     * reported instead.
     */
    public final void startBTv2() {
        if(connectionMode == ChipMode.NONE) {
            connectionMode = ChipMode.BLUETOOTH_2;
            bluetoothLink.startBTv2(null, null);
            return;
        }
        if(connectionMode == ChipMode.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_2) {
            notifyErrorCode(ErrorCode.BTV2_ALREADY_STARTED, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_4) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.SERIAL) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Stops the Classic link, and the online handler's link too in online mode, then returns to
     * NONE. With no link started it reports COMM_LINK_UNINITIALIZED.
     */
    public final void stopBTv2() {
        if(connectionMode == ChipMode.BLUETOOTH_2) {
            if(onlineMode) {
                onlineHandler.stopBTv2();
            }
            bluetoothLink.stopBTv2();
            connectionMode = ChipMode.NONE;
            return;
        }
        if(connectionMode == ChipMode.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_4) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.SERIAL) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        notifyErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
    }

    /**
     * LE can start only from NONE, and only on API level 18 or later on a device that reports the
     * bluetooth_le feature. Otherwise BTV4_NOT_SUPPORTED is reported and the mode stays NONE.
     */
    public final void startBTv4(BluetoothLeOption option) {
        if(connectionMode == ChipMode.NONE) {
            if(Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                connectionMode = ChipMode.BLUETOOTH_4;
                bluetoothLink.startBTv4(null, null, option, null);
                return;
            }
            notifyErrorCode(ErrorCode.BTV4_NOT_SUPPORTED, "");
            return;
        }
        if(connectionMode == ChipMode.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_2) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_4) {
            notifyErrorCode(ErrorCode.BTV4_ALREADY_STARTED, "");
            return;
        }
        if(connectionMode == ChipMode.SERIAL) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
        }
    }

    /**
     * Same checks as startBTv4 for the LE feature. It returns to NONE only after the LE link has
     * been stopped.
     */
    @Deprecated
    public final void stopBTv4() {
        if(connectionMode == ChipMode.BLUETOOTH_4) {
            if(Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
                if(onlineMode) {
                    onlineHandler.stopBTv4();
                }
                bluetoothLink.stopBTv4();
                connectionMode = ChipMode.NONE;
                return;
            }
            notifyErrorCode(ErrorCode.BTV4_NOT_SUPPORTED, "");
            return;
        }
        if(connectionMode == ChipMode.AUDIO) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.BLUETOOTH_2) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        if(connectionMode == ChipMode.SERIAL) {
            notifyErrorCode(ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }
        notifyErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
    }

    /**
     * Hands the TLV string to TlvParser and returns its table unchanged.
     */
    public static Hashtable decodeTlv(String tlv) {
        return TlvParser.decode(tlv);
    }
}
