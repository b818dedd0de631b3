/*
 * Runs the host side of a framed, chunked link to a card device over audio, classic Bluetooth, BLE
 * or a serial stream. The constructor picks a writer and reader per transport and starts a
 * QueueWorker. enqueue queues commands and wakes waiters through queueLock. access$400 dispatches
 * one command: it first runs the sendInit handshake if handshakeDone is false, then splits the
 * command into chunks and writes the first. onDataReceived parses incoming bytes, reassembles
 * response chunks, answers acks and resend requests, and wakes sendInit through responseLock; the
 * current retry frame lives in one RetryTimer held in timeoutTask.
 */
package com.bbpos.comm;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class CommLink {
    /**
     * enqueue and a completed response both notify this lock, signalling that a command is waiting
     * or that the link is free again.
     */
    final Object queueLock = new Object();
    /**
     * sendInit writes its frame and waits on this lock; onDataReceived notifies it on the
     * pre-handshake ack, on the device-info reply, or on a wrapped Bluetooth reply whose second
     * byte is 81.
     */
    final Object responseLock = new Object();

    /**
     * Per-transport size that sendInit writes into its init frame as two big-endian bytes; a size
     * of 0 makes sendInit report UNKNOWN and send nothing.
     */
    protected static final Hashtable packetSizes = new Hashtable();
    /**
     * Upper limit per transport for the chunk length worked out by packetLength.
     */
    private static Hashtable maxPayloadSizes;
    /**
     * Delay handed to every RetryTimer this class creates, chosen by transport.
     */
    static final Hashtable retryTimeouts;
    final CommLinkType transport;
    PosController dataHandler;
    DataSender writer;
    DataReceiver reader;
    private BluetoothSocket socket;
    private BluetoothGatt gatt;
    List pendingMessages = new ArrayList();
    /**
     * Largest chunk access$400 cuts from one command; stays 100 until the audio setup table or the
     * device-info reply yields a positive packetLength.
     */
    int maxPacketLength = 100;
    private QueueWorker pollThread;
    RetryTimer timeoutTask;
    /**
     * Unstarted copy holding the frame and delay of a paused timer until resumeTimeout builds a
     * running one from it.
     */
    private RetryTimer pausedTimeout;
    private BufferFlusher flushTimer;
    private ResetTimer pendingTimer;
    /**
     * Accumulates bytes on classic Bluetooth, BLE and serial so that frames split across reads can
     * be parsed; it stays null on audio, which is why every buffer step in onDataReceived checks
     * the transport first.
     */
    ByteArrayOutputStream receiveBuffer;
    /**
     * Outgoing command as split by access$400; chunkIndex selects the chunk buildChunkFrame
     * encodes, and a null list means no command is being sent.
     */
    List chunks = null;
    int chunkIndex;
    int attempts;
    DeviceController callbacks;
    private boolean sending;
    private int errorCount = 0;
    /**
     * Set only by the ack to the pre-handshake frame; sendInit restarts Bluetooth when it is still
     * false after waiting.
     */
    private boolean ackReceived;
    /**
     * Gates chunk parsing in onDataReceived and lets access$400 skip sendInit.
     */
    protected boolean handshakeDone;
    private boolean needsHandshake;
    /**
     * Incoming response chunks stored at their index; opened by chunk 0 and dropped once the whole
     * response is handed to onResponse.
     */
    private List chunkBuffer = null;
    /**
     * Static, so they outlive this instance; each lets its audio notification fire once until
     * resetEventFlags.
     */
    private static boolean eventFiredA = false;
    private static boolean eventFiredB = false;
    private static boolean eventFiredC = false;
    /**
     * Recomputed by access$400 for every dispatched command from whether it is SESSION_COMMAND and
     * from its DF2F tag.
     */
    static boolean encryptedSession = false;
    static boolean secureChannel = false;
    /**
     * Payload of the previous valid chunk, kept across instances so a flagged chunk with the same
     * payload can be marked reread.
     */
    private static byte[] lastFrame = new byte[0];

    static {
        // Created in its own block, which runs before the later static block in textual order, so
        // that block can fill it.
        retryTimeouts = new Hashtable();
    }

    /**
     * Each transport gets its own DataSender and DataReceiver, and reading starts at once. On a
     * missing socket, GATT handle, stream or an unknown type, the constructor reports an error and
     * returns early, so no QueueWorker is started for that link.
     */
    @SuppressLint("NewApi")
    protected CommLink(DeviceController deviceController, PosController posController, CommLinkType conn,
                       BluetoothSocket btSocket, BluetoothGatt btGatt, BluetoothGattCharacteristic btCharacteristic, BleConnection bleThread, boolean isBluetooth,
                       Object obj, Hashtable hashtable, InputStream is, OutputStream os) {
        callbacks = deviceController;
        dataHandler = posController;
        transport = conn;
        // Only a true value makes sendInit send the pre-handshake frame and require its ack, and
        // only on Bluetooth transports.
        needsHandshake = isBluetooth;
        handshakeDone = false;
        if (conn == CommLinkType.AUDIO) {
            writer = new AudioPlayer(deviceController, this);
            reader = new AudioDataReceiver(this);
            reader.startReading();
            DebugFlags.posController = posController;
            DebugFlags.audioPlayer = (AudioPlayer) writer;
            DebugFlags.audioReceiver = (AudioDataReceiver) reader;
            // A non-null table supplies the device details up front, so the audio link starts with
            // handshakeDone set and access$400 never calls sendInit for it.
            if (hashtable != null) {
                String str = (String) hashtable.get("firmwareVersion");
                String str2 = (String) hashtable.get("productId");
                String str3 = (String) hashtable.get("packetFormatId");
                String str4 = (String) hashtable.get("maxSendPacketSize");
                handshakeDone = true;
                if (str2 == null) {
                    str2 = "";
                }
                PosController.productId = str2;
                // The size is hex; for example "6A" is 106, giving 106 - 6 = 100. An absent or
                // unparsable value yields 0 and leaves maxPacketLength at 100.
                int packetLength = packetLength(str4, conn);
                if (packetLength > 0) {
                    maxPacketLength = packetLength;
                }
            }
        } else if (conn == CommLinkType.BLUETOOTH_2) {
            if (btSocket == null) {
                deviceController.notifyErrorCode(CommandError.UNKNOWN, "");
                deviceController.startBluetooth();
                return;
            }
            OutputStream outputStream;
            InputStream inputStream;
            try {
                outputStream = btSocket.getOutputStream();
                inputStream = btSocket.getInputStream();
            } catch (Exception e) {
                deviceController.notifyErrorCode(CommandError.FAIL_TO_START_BTV2, "");
                PosController.onConnectFailed(conn);
                return;
            }
            ackReceived = false;
            socket = btSocket;
            receiveBuffer = new ByteArrayOutputStream();
            writer = new BluetoothDataSender(outputStream);
            reader = new BluetoothDataReceiver(this, inputStream);
            reader.startReading();
        } else if (conn == CommLinkType.BLUETOOTH_4) {
            if (btGatt == null || btCharacteristic == null || bleThread == null) {
                deviceController.notifyErrorCode(CommandError.UNKNOWN, "");
                deviceController.startBluetoothLe();
                return;
            }
            ackReceived = false;
            gatt = btGatt;
            receiveBuffer = new ByteArrayOutputStream();
            writer = new BleDataSender(btGatt, btCharacteristic, obj);
            reader = new BleDataReceiver(this, bleThread);
            reader.startReading();
        } else {
            if (conn != CommLinkType.SERIAL) {
                deviceController.notifyErrorCode(CommandError.UNKNOWN, "");
                PosController.onConnectFailed(conn);
                return;
            }
            if (is == null || os == null) {
                deviceController.notifyErrorCode(CommandError.UNKNOWN, "");
                deviceController.stopSerial();
                return;
            }
            receiveBuffer = new ByteArrayOutputStream();
            writer = new SerialDataSender(this, os);
            reader = new SerialDataReceiver(this, is);
            reader.startReading();
            // Serial reports ready at once, but handshakeDone is still false, so sendInit runs on
            // the first dispatch.
            deviceController.notifyReady();
        }
        pollThread = new QueueWorker(this);
        pollThread.start();
        if (conn == CommLinkType.BLUETOOTH_2 || conn == CommLinkType.BLUETOOTH_4) {
            new Thread(new ConnectTask(this)).start();
        }
    }

    static {
        // Fills the per-transport timer delays, chunk caps and advertised packet sizes; NONE maps
        // to 0 in all three tables.
        retryTimeouts.put(CommLinkType.NONE, Integer.valueOf(0));
        retryTimeouts.put(CommLinkType.AUDIO, Integer.valueOf(1000));
        retryTimeouts.put(CommLinkType.BLUETOOTH_2, Integer.valueOf(1000));
        retryTimeouts.put(CommLinkType.BLUETOOTH_4, Integer.valueOf(2000));
        retryTimeouts.put(CommLinkType.SERIAL, Integer.valueOf(1000));
        maxPayloadSizes = new Hashtable();
        maxPayloadSizes.put(CommLinkType.NONE, Integer.valueOf(0));
        maxPayloadSizes.put(CommLinkType.AUDIO, Integer.valueOf(65535));
        maxPayloadSizes.put(CommLinkType.BLUETOOTH_2, Integer.valueOf(65535));
        maxPayloadSizes.put(CommLinkType.BLUETOOTH_4, Integer.valueOf(120));
        maxPayloadSizes.put(CommLinkType.SERIAL, Integer.valueOf(65535));
        packetSizes.put(CommLinkType.NONE, Integer.valueOf(0));
        packetSizes.put(CommLinkType.AUDIO, Integer.valueOf(250));
        packetSizes.put(CommLinkType.BLUETOOTH_2, Integer.valueOf(100));
        packetSizes.put(CommLinkType.BLUETOOTH_4, Integer.valueOf(100));
        packetSizes.put(CommLinkType.SERIAL, Integer.valueOf(256));
        // On this one Build.MODEL both the BLE chunk cap and the advertised BLE size drop to 40.
        if (Build.MODEL.equalsIgnoreCase("MI PAD")) {
            maxPayloadSizes.put(CommLinkType.BLUETOOTH_4, Integer.valueOf(40));
            packetSizes.put(CommLinkType.BLUETOOTH_4, Integer.valueOf(40));
        }
    }

    /**
     * Parses the string as base 16, subtracts 6 and caps the result by maxPayloadSizes. For
     * example "80" is 128, giving 122, which BLE caps to 120. A null or non-hex string, or a value
     * of 6 or less, returns 0, which callers treat as no usable size.
     */
    private static int packetLength(String hexSize, CommLinkType type) {
        int size;
        try {
            size = Integer.parseInt(hexSize, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
        if (size <= 6) {
            return 0;
        }
        return Math.min(size - 6, ((Integer) maxPayloadSizes.get(type)).intValue());
    }

    /**
     * Clearing handshakeDone forces the next access$400 call through sendInit again; the running
     * timer, the queued commands and the sending flag are dropped along with it.
     */
    protected final void reset() {
        cancelTimeout();
        pendingMessages.clear();
        sending = false;
        handshakeDone = false;
    }

    /**
     * Re-arms the three once-only audio notifications in onDataReceived.
     */
    protected static void resetEventFlags() {
        eventFiredA = false;
        eventFiredB = false;
        eventFiredC = false;
    }

    /**
     * After reset, calls access$100 on the poll worker and on any timer, then stops the reader.
     * Classic Bluetooth closes the input stream, the output stream and the socket in turn, each in
     * its own try so that one failed close does not skip the rest. BLE only disconnects the GATT
     * handle, and only when one was kept.
     */
    @SuppressLint("NewApi")
    protected final void disconnect() {
        reset();
        if (pollThread != null) {
            QueueWorker.access$100(pollThread);
        }
        if (timeoutTask != null) {
            RetryTimer.access$100(timeoutTask);
        }
        reader.stopReading();
        if (transport == CommLinkType.BLUETOOTH_2) {
            try {
                socket.getInputStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.getOutputStream().close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        if (transport == CommLinkType.BLUETOOTH_4 && gatt != null) {
            gatt.disconnect();
        }
    }

    protected final CommLinkType getTransport() {
        return transport;
    }

    /**
     * While DebugFlags.deviceBusy is set, only ALWAYS_ALLOWED and noAck commands are queued; every
     * other command is dropped with WAITING_FOR_DEVICE. The notify happens inside synchronized,
     * since Object.notify requires holding the monitor.
     */
    protected final void enqueue(CommandFrame cmd) {
        if (!Arrays.equals(cmd.getCommand(), CommandCodes.ALWAYS_ALLOWED) && !cmd.isNoAck()) {
            if (DebugFlags.deviceBusy) {
                callbacks.notifyErrorCode(CommandError.WAITING_FOR_DEVICE, "");
                return;
            }
        }
        pendingMessages.add(cmd);
        synchronized (queueLock) {
            queueLock.notify();
        }
    }

    /**
     * Encodes chunks[chunkIndex] as a two-byte header, a big-endian length, the data and a
     * checksum over every preceding byte, the audio prefix included. The first header byte gets
     * bit 0x40 when last is true, and that variant is the one given to RetryTimer. The second byte
     * holds the last chunk index in its high nibble and chunkIndex in its low nibble; for example,
     * three chunks at index 1 give 0x21. Only four bits of each index are sent.
     */
    final byte[] buildChunkFrame(boolean last, byte delay) {
        if (chunks == null) {
            return null;
        }
        byte[] chunk = (byte[]) chunks.get(chunkIndex);
        byte[] frame = new byte[2];
        if (last) {
            frame[0] = (byte) (frame[0] | 64);
        }
        frame[1] = (byte) (frame[1] | ((chunks.size() - 1 & 15) << 4));
        frame[1] = (byte) (frame[1] | (chunkIndex & 15));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (transport == CommLinkType.AUDIO) {
            bos.write(DebugFlags.audioFramePrefix);
        }
        bos.write(frame, 0, frame.length);
        bos.write((chunk.length >> 8) & 255);
        bos.write(chunk.length & 255);
        bos.write(chunk, 0, chunk.length);
        bos.write(Checksum.calculate(bos.toByteArray()));
        return bos.toByteArray();
    }

    /**
     * Writes a zero-length frame. The first header byte is controlType; the second has chunkSeq in
     * its high nibble and sendDelay in its low one, the same places the receiver reads as the last
     * index and the chunk index. onDataReceived sends type 6 to ask for a chunk again and type 0
     * to acknowledge one.
     */
    private void sendControlFrame(byte controlType, byte chunkSeq, byte sendDelay) {
        byte[] frame = new byte[2];
        frame[0] = (byte) (frame[0] | controlType);
        frame[1] = (byte) (frame[1] | ((chunkSeq & 15) << 4));
        frame[1] = (byte) (frame[1] | (sendDelay & 15));
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (transport == CommLinkType.AUDIO) {
            bos.write(DebugFlags.audioFramePrefix);
        }
        bos.write(frame, 0, frame.length);
        bos.write(0);
        bos.write(0);
        bos.write(Checksum.calculate(bos.toByteArray()));
        writeFrame(bos.toByteArray());
    }

    /**
     * Logs every outgoing frame through notifyHint. On audio the single prefix byte shifts the
     * header by one, so bytes[1] is the first header byte, and its 0x40 bit, set by
     * buildChunkFrame when last is true, adds the resend label.
     */
    final void writeFrame(byte[] bytes) {
        callbacks.notifyHint("channel out: " + TlvUtil.toHexString(bytes) + (
                transport == CommLinkType.AUDIO && (bytes[1] & 64) != 0 ? "(resend)" : ""));
        writer.write(bytes);
    }

    /**
     * Runs the handshake on the caller's thread, blocking on responseLock until onDataReceived
     * wakes it. Bluetooth links with needsHandshake first send a fixed frame and need its ack, or
     * they restart Bluetooth and return. An init frame advertising packetSizes is then sent,
     * wrapped on Bluetooth, and the method waits again for the reply that sets handshakeDone.
     * Interrupts are swallowed, so an interrupted wait just continues as if woken.
     */
    protected final void sendInit() {
        if (transport == CommLinkType.BLUETOOTH_2
                || transport == CommLinkType.BLUETOOTH_4) {
            if (needsHandshake) {
                byte[] bytes = TlvUtil.hexToBytes("5507003F0000000101B8");
                cancelTimeout();
                attempts = 0;
                timeoutTask = new RetryTimer(this, bytes,
                        ((Integer) retryTimeouts.get(transport)).intValue());
                timeoutTask.start();
                // writeFrame runs while the lock is held, so a reply handled at once cannot notify
                // before wait begins; the notifier needs the same lock, which wait releases.
                synchronized (responseLock) {
                    writeFrame(bytes);
                    try {
                        responseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // Only Bluetooth keeps needsHandshake; a missing ack stops here, before any init frame is
        // built.
        if (transport != CommLinkType.BLUETOOTH_2
                && transport != CommLinkType.BLUETOOTH_4) {
            needsHandshake = false;
        } else if (needsHandshake && !ackReceived) {
            callbacks.startBluetooth();
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Serial sends this fixed init frame as is, with no size taken from packetSizes.
        if (transport == CommLinkType.SERIAL) {
            bos.write(0);
            bos.write(0);
            bos.write(0);
            bos.write(8);
            bos.write(208);
            bos.write(0);
            bos.write(0);
            bos.write(0);
            bos.write(2);
            bos.write(1);
            bos.write(0);
            bos.write(223);
            bos.write(193);
        } else {
            // Bytes 2 and 3 form the big-endian length field that onDataReceived reads, here 3,
            // covering the prefix byte and the two size bytes. For example, a packet size of 100
            // appends 0x00 0x64 and then the checksum.
            bos.write(80);
            bos.write(128);
            bos.write(0);
            bos.write(3);
            bos.write(DebugFlags.audioFramePrefix);
            int i = ((Integer) packetSizes.get(transport)).intValue();
            if (i <= 0) {
                callbacks.notifyErrorCode(CommandError.UNKNOWN, "");
                return;
            } else {
                bos.write((i >> 8) & 255);
                bos.write(i & 255);
                bos.write(Checksum.calculate(bos.toByteArray()));
            }
        }
        if (transport == CommLinkType.BLUETOOTH_2
                || transport == CommLinkType.BLUETOOTH_4) {
            // Wrap in 0xAA ... 0xBB and escape reserved bytes with 0xCC
            byte[] bytes = bos.toByteArray();
            bos.reset();
            bos.write(170);
            for (int i = 0; i < bytes.length; i++) {
                // -86, -69 and -52 are 0xAA, 0xBB and 0xCC as signed bytes. For example, data 0x12
                // 0xBB goes out as 0xAA 0x12 0xCC 0xBB 0xBB.
                if (bytes[i] == -86 || bytes[i] == -69 || bytes[i] == -52) {
                    bos.write(204);
                }
                bos.write(bytes[i]);
            }
            bos.write(187);
        }
        // The timer holds the wrapped frame, so any resend goes out with the same framing.
        cancelTimeout();
        attempts = 0;
        timeoutTask = new RetryTimer(this, bos.toByteArray(),
                ((Integer) retryTimeouts.get(transport)).intValue());
        timeoutTask.start();
        synchronized (responseLock) {
            writeFrame(bos.toByteArray());
            try {
                responseLock.wait();
            } catch (InterruptedException e) {
            }
        }
        // If activeDevice is still null after the wait, classic Bluetooth reports a disconnect and
        // BLE resets serial state.
        if (DeviceController.activeDevice == null) {
            if (transport == CommLinkType.BLUETOOTH_2) {
                callbacks.notifyDisconnected();
            } else if (transport == CommLinkType.BLUETOOTH_4) {
                callbacks.resetSerialState();
            }
        }
    }

    /**
     * Each loop pass parses one frame from the start of data and repeats while bytes remain
     * buffered. Before handshakeDone, the first byte decides which handshake reply is present;
     * afterwards every frame is a chunk with a four-byte header, payload and checksum. On
     * Bluetooth and serial, bytes that do not yet make a whole frame stay in receiveBuffer for the
     * next call.
     */
    @SuppressLint("NewApi")
    protected final void onDataReceived(byte[] data) {
        while (true) {
            callbacks.notifyHint("channel in: " + TlvUtil.toHexString(data));
            // On Bluetooth the whole buffer is parsed. The previous BufferFlusher is cancelled and
            // a new one is started, so the buffer is cleared 500 ms after the latest arrival.
            if (transport == CommLinkType.BLUETOOTH_2
                    || transport == CommLinkType.BLUETOOTH_4) {
                receiveBuffer.write(data, 0, data.length);
                data = receiveBuffer.toByteArray();
                if (flushTimer != null) {
                    flushTimer.cancelled = true;
                }
                flushTimer = new BufferFlusher(this);
                flushTimer.start();
            } else if (transport == CommLinkType.SERIAL) {
                receiveBuffer.write(data, 0, data.length);
                data = receiveBuffer.toByteArray();
                if (pendingTimer != null) {
                    ResetTimer.access$100(pendingTimer);
                }
                pendingTimer = new ResetTimer(this);
                pendingTimer.start();
            }
            if (data.length == 0) {
                return;
            }
            // Set when a frame was taken from the buffer, so leftover bytes are parsed again
            boolean parseComplete = false;
            byte[] transportPayload;
            int length;
            if (handshakeDone) {
                if (data.length >= 4) {
                    // Example: header bytes 0x00 0x05 give length 5, so a whole frame needs 4 + 5
                    // + 1 = 10 bytes; transportPayload is the first 9, and data[9] is its
                    // checksum.
                    length = ((data[2] & 255) << 8) | (data[3] & 255);
                    if (data.length >= length + 5) {
                        transportPayload = new byte[(length + 4)];
                        System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                        if (transport == CommLinkType.BLUETOOTH_2
                                || transport == CommLinkType.BLUETOOTH_4
                                || transport == CommLinkType.SERIAL) {
                            // Bytes after the checksum go back into the buffer, and parseComplete
                            // makes the loop come round for them. Audio has no buffer, so it
                            // parses at most one frame per call.
                            receiveBuffer.reset();
                            receiveBuffer.write(data, transportPayload.length + 1, data.length - transportPayload.length - 1);
                            parseComplete = true;
                        }
                        if (Checksum.calculate(transportPayload) != data[transportPayload.length]) {
                            callbacks.notifyHint("CRC error");
                            // Audio counts CRC and length errors and reports only when the count
                            // reaches exactly 3; a frame with a good checksum resets the count to
                            // 0.
                            if (transport == CommLinkType.AUDIO) {
                                errorCount++;
                                if (errorCount == 3) {
                                    callbacks.notifyErrorCode(CommandError.CRC_ERROR, "");
                                }
                            }
                        } else {
                            errorCount = 0;
                            // Bit 0x40 of byte 0 is the bit buildChunkFrame sets when last is
                            // true. The low three bits give the frame type. Byte 1 carries the
                            // last chunk index in its high nibble and this chunk's index in its
                            // low nibble.
                            boolean multiframe = ((data[0] >> 6) & 1) == 1;
                            byte pt = (byte) (data[0] & 7);
                            byte delay = (byte) ((data[1] >> 4) & 15);
                            byte cnt = (byte) (data[1] & 15);
                            byte[] payload = new byte[length];
                            System.arraycopy(data, 4, payload, 0, payload.length);
                            boolean reread = false;
                            // A flagged chunk whose payload matches the previous one is marked
                            // reread; it skips the audio notifications, and the flag is passed on
                            // to onResponse.
                            if (multiframe && lastFrame != null && Arrays.equals(lastFrame, payload)) {
                                reread = true;
                            }
                            lastFrame = payload;
                            // On audio, chunk 0 with payload[5] of -33 and payload[6] of 59, 60 or
                            // 61 fires notifyUpdated, notifyInitDone or notifyReset, each only
                            // once until resetEventFlags.
                            if (transport == CommLinkType.AUDIO && cnt == 0 && payload.length >= 7 && !reread && payload[5] == -33) {
                                if (payload[6] == 59 && !eventFiredA) {
                                    callbacks.notifyUpdated();
                                    eventFiredA = true;
                                } else if (payload[6] == 60 && !eventFiredB) {
                                    callbacks.notifyInitDone();
                                    eventFiredB = true;
                                } else if (payload[6] == 61 && !eventFiredC) {
                                    callbacks.notifyReset();
                                    eventFiredC = true;
                                }
                            }
                            // Type 6 asks for chunk cnt again: chunkIndex moves there, and that
                            // chunk's flagged copy is both written and made the retry frame. With
                            // no command in progress, nothing is sent.
                            if (pt == 6) {
                                cancelTimeout();
                                chunkIndex = cnt;
                                byte[] bytes = buildChunkFrame(true, (byte) 0);
                                if (bytes == null) {
                                    if (parseComplete && receiveBuffer.size() > 0) {
                                        data = new byte[0];
                                        continue;
                                    }
                                } else {
                                    cancelTimeout();
                                    timeoutTask = new RetryTimer(this, bytes, ((Integer) retryTimeouts.get(transport)).intValue());
                                    timeoutTask.start();
                                    writeFrame(bytes);
                                    if (parseComplete && receiveBuffer.size() > 0) {
                                        data = new byte[0];
                                        continue;
                                    }
                                }
                                return;
                            } else if (pt == 0) {
                                // Type 0 without payload acknowledges the current chunk.
                                // chunkIndex advances, and while chunks remain the next chunk is
                                // written plainly with its flagged copy as the retry frame. After
                                // the last chunk the timer stays cancelled.
                                if (pt == 0 && length == 0) {
                                    chunkIndex++;
                                    cancelTimeout();
                                    if (chunks != null && chunkIndex < chunks.size()) {
                                        byte[] frame1 = buildChunkFrame(false, (byte) 0);
                                        if (frame1 == null) {
                                            if (parseComplete && receiveBuffer.size() > 0) {
                                                data = new byte[0];
                                                continue;
                                            }
                                        } else {
                                            byte[] frame2 = buildChunkFrame(true, (byte) 0);
                                            cancelTimeout();
                                            timeoutTask = new RetryTimer(this, frame2, ((Integer) retryTimeouts.get(transport)).intValue());
                                            timeoutTask.start();
                                            writeFrame(frame1);
                                        }
                                    }
                                    if (parseComplete && receiveBuffer.size() > 0) {
                                        data = new byte[0];
                                        continue;
                                    }
                                    return;
                                }
                                // Type 0 with payload is a response chunk. Chunk 0 opens the
                                // buffer; any later chunk arriving with no buffer open asks for
                                // chunk 0 with a type-6 frame.
                                if (cnt == (byte) 0) {
                                    if (chunkBuffer == null) {
                                        chunkBuffer = new ArrayList();
                                    }
                                } else if (chunkBuffer == null) {
                                    sendControlFrame((byte) 6, delay, (byte) 0);
                                    if (parseComplete && receiveBuffer.size() > 0) {
                                        data = new byte[0];
                                        continue;
                                    }
                                    return;
                                }
                                // A chunk already held is replaced, the next expected chunk is
                                // appended, and a gap asks for the first missing index; for
                                // example, holding chunks 0 and 1 and receiving 3 asks for 2.
                                // Multi-chunk responses acknowledge each stored chunk with a
                                // type-0 frame naming its index.
                                if (chunkBuffer.size() > cnt) {
                                    chunkBuffer.remove(cnt);
                                    chunkBuffer.add(cnt, payload);
                                    if (delay > (byte) 0) {
                                        sendControlFrame((byte) 0, delay, cnt);
                                    }
                                } else if (chunkBuffer.size() == cnt) {
                                    chunkBuffer.add(payload);
                                    if (delay > (byte) 0) {
                                        sendControlFrame((byte) 0, delay, cnt);
                                    }
                                } else {
                                    sendControlFrame((byte) 6, delay, (byte) chunkBuffer.size());
                                }
                                // delay carries the last index, so the message is complete when
                                // that chunk arrives and no earlier one is missing. Clearing
                                // sending and notifying queueLock lets the next queued command go
                                // out.
                                if (cnt == delay && chunkBuffer.size() > delay) {
                                    cancelTimeout();
                                    ByteArrayOutputStream full = new ByteArrayOutputStream();
                                    // Example: with last index 2, chunks 0, 1 and 2 are joined in
                                    // order, and any entries beyond the last index are left out.
                                    for (int i = 0; i < chunkBuffer.size() && i <= delay; i++) {
                                        byte[] buf = (byte[]) chunkBuffer.get(i);
                                        full.write(buf, 0, buf.length);
                                    }
                                    sending = false;
                                    synchronized (queueLock) {
                                        queueLock.notify();
                                    }
                                    // Clearing chunks also ends the outgoing command, so late acks
                                    // or resend requests find nothing to send.
                                    chunkBuffer = null;
                                    chunks = null;
                                    dataHandler.onResponse(full.toByteArray(), reread);
                                }
                            } else if (parseComplete && receiveBuffer.size() > 0) {
                                data = new byte[0];
                                continue;
                            } else {
                                return;
                            }
                        }
                    } else if (transport == CommLinkType.AUDIO) {
                        callbacks.notifyHint("Incorrect length");
                        errorCount++;
                        if (errorCount == 3) {
                            callbacks.notifyErrorCode(CommandError.COMM_ERROR, "");
                        }
                    }
                } else if (transport == CommLinkType.AUDIO) {
                    callbacks.notifyHint("Incorrect length");
                    errorCount++;
                    if (errorCount == 3) {
                        callbacks.notifyErrorCode(CommandError.COMM_ERROR, "");
                    }
                }
            } else if (data[0] == 81) {
                if (data.length >= 4) {
                    length = ((data[2] & 255) << 8) | (data[3] & 255);
                    if (data.length >= length + 5) {
                        transportPayload = new byte[(length + 4)];
                        System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                        if (transport == CommLinkType.BLUETOOTH_2
                                || transport == CommLinkType.BLUETOOTH_4
                                || transport == CommLinkType.SERIAL) {
                            receiveBuffer.reset();
                            receiveBuffer.write(data, transportPayload.length + 1, data.length - transportPayload.length - 1);
                            parseComplete = true;
                        }
                        if (Checksum.calculate(transportPayload) != data[transportPayload.length]) {
                            callbacks.notifyHint("CRC error");
                        } else if (transport == CommLinkType.AUDIO) {
                            reset();
                            if (pollThread != null) {
                                QueueWorker.access$100(pollThread);
                            }
                            if (timeoutTask != null) {
                                RetryTimer.access$100(timeoutTask);
                            }
                            new Thread(new LegacyFrameTask(this, transportPayload)).start();
                        } else {
                            callbacks.notifyErrorCode(CommandError.FIRMWARE_NOT_SUPPORTED, "");
                        }
                    } else {
                        callbacks.notifyHint("Incorrect length");
                    }
                }
            } else if (data[0] == -15) {
                if (data.length >= 4) {
                    transportPayload = new byte[3];
                    System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                    if (Checksum.calculate(transportPayload) != data[transportPayload.length]) {
                        callbacks.notifyHint("CRC error");
                    } else if (transport == CommLinkType.AUDIO) {
                        reset();
                        if (pollThread != null) {
                            QueueWorker.access$100(pollThread);
                        }
                        if (timeoutTask != null) {
                            RetryTimer.access$100(timeoutTask);
                        }
                        new Thread(new LegacyAckTask(this)).start();
                    } else {
                        callbacks.notifyErrorCode(CommandError.FIRMWARE_NOT_SUPPORTED, "");
                    }
                } else {
                    callbacks.notifyHint("Incorrect length");
                }
            } else if (data[0] == 102) {
                if (data.length > 2) {
                    length = (data[1] & 255);
                    if (data.length >= length + 3) {
                        transportPayload = new byte[(length + 2)];
                        System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                        if (transport == CommLinkType.BLUETOOTH_2
                                || transport == CommLinkType.BLUETOOTH_4
                                || transport == CommLinkType.SERIAL) {
                            receiveBuffer.reset();
                            receiveBuffer.write(data, transportPayload.length + 1, data.length - transportPayload.length - 1);
                            parseComplete = true;
                        }
                        if (Checksum.calculateAck(transportPayload) == data[transportPayload.length]) {
                            cancelTimeout();
                            ackReceived = true;
                            synchronized (responseLock) {
                                responseLock.notify();
                            }
                        }
                    } else {
                        callbacks.notifyHint("Incorrect length");
                    }
                }
            } else if ((transport == CommLinkType.BLUETOOTH_2
                    || transport == CommLinkType.BLUETOOTH_4) && data[0] == -86) {
                // A Bluetooth reply wrapped in 0xAA and 0xBB is taken up to its first unescaped
                // end marker. Until such a marker arrives, parseComplete stays false and the bytes
                // wait in the buffer.
                for (int i = 1; i < data.length; i++) {
                    if (data[i] == -69) {
                        // An end marker preceded by an odd number of escape bytes is escaped itself
                        int preceding = 0;
                        for (int j = i - 1; j >= 0 && data[j] == -52; j--) {
                            preceding++;
                        }
                        // Example: 0xCC 0xCC 0xBB has two escapes before the marker, an even
                        // count, so this 0xBB ends the frame.
                        if (preceding % 2 == 0) {
                            transportPayload = new byte[(i + 1)];
                            System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                            cancelTimeout();
                            // A second byte of 81 makes the link answer with a fixed frame, reset,
                            // stop reading, call initActiveDevice and wake sendInit.
                            if (transportPayload[1] == 81) {
                                writeFrame(TlvUtil.hexToBytes("AAF151001EBB"));
                                reset();
                                if (pollThread != null) {
                                    QueueWorker.access$100(pollThread);
                                }
                                if (timeoutTask != null) {
                                    RetryTimer.access$100(timeoutTask);
                                }
                                reader.stopReading();
                                callbacks.initActiveDevice();
                                synchronized (responseLock) {
                                    responseLock.notify();
                                }
                            }
                            receiveBuffer.reset();
                            receiveBuffer.write(data, transportPayload.length, data.length - transportPayload.length);
                            parseComplete = true;
                            break;
                        }
                    }
                }
            } else if (data.length >= 4) {
                length = ((data[2] & 255) << 8) | (data[3] & 255);
                if (data.length >= length + 5) {
                    transportPayload = new byte[(length + 4)];
                    System.arraycopy(data, 0, transportPayload, 0, transportPayload.length);
                    if (transport == CommLinkType.BLUETOOTH_2
                            || transport == CommLinkType.BLUETOOTH_4
                            || transport == CommLinkType.SERIAL) {
                        receiveBuffer.reset();
                        receiveBuffer.write(data, transportPayload.length + 1, data.length - transportPayload.length - 1);
                        parseComplete = true;
                    }
                    if (Checksum.calculate(transportPayload) == data[transportPayload.length]) {
                        byte[] payload = new byte[length];
                        System.arraycopy(data, 4, payload, 0, payload.length);
                        if (payload.length > 2 && payload[0] == 80 && payload[1] == 1 && payload.length >= 5) {
                            int infoLength = ((payload[3] & 255) << 8) | (payload[4] & 255);
                            // Example: an inner length of 10 needs at least 16 payload bytes, made
                            // up of 5 header bytes, 10 data bytes and a checksum at index 15.
                            if (payload.length >= infoLength + 6) {
                                byte[] infoFrame = new byte[(infoLength + 5)];
                                System.arraycopy(payload, 0, infoFrame, 0, infoFrame.length);
                                if (Checksum.calculate(infoFrame) == payload[infoFrame.length]) {
                                    byte[] info = new byte[infoLength];
                                    System.arraycopy(payload, 5, info, 0, info.length);
                                    List tags = TlvParser.parse(TlvUtil.toHexString(info));
                                    String name = TlvParser.find(tags, "D7").value;
                                    String productId = TlvParser.find(tags, "D3").value;
                                    String tagD4 = TlvParser.find(tags, "D4").value;
                                    String maxSize = TlvParser.find(tags, "DF3A").value;
                                    int packetLength = packetLength(maxSize, transport);
                                    // Only a positive packetLength sets handshakeDone, adopts the
                                    // new chunk length and wakes sendInit.
                                    if (packetLength > 0) {
                                        PosController.productId = productId == null ? "" : productId;
                                        PosController.deviceName = new String(TlvUtil.hexToBytes(name));
                                        handshakeDone = true;
                                        maxPacketLength = packetLength;
                                        cancelTimeout();
                                        synchronized (responseLock) {
                                            responseLock.notify();
                                        }
                                    } else {
                                        callbacks.notifyHint("Incorrect length");
                                    }
                                } else {
                                    callbacks.notifyHint("CRC error");
                                }
                            } else {
                                callbacks.notifyHint("Incorrect length");
                            }
                        }
                    } else {
                        callbacks.notifyHint("CRC error");
                    }
                } else if (transport == CommLinkType.AUDIO) {
                    callbacks.notifyHint("Incorrect length");
                }
            }
            // A pass that took a frame out of the buffer repeats with an empty array, so the top
            // of the loop appends nothing and rereads the leftover bytes.
            if (parseComplete && receiveBuffer.size() > 0) {
                data = new byte[0];
            } else {
                return;
            }
        }
    }

    /**
     * Passes a new delay to the running timer through access$200; does nothing when no timer runs.
     */
    protected final void updateTimeout(int ms) {
        if (timeoutTask != null) {
            RetryTimer.access$200(timeoutTask, ms);
        }
    }

    /**
     * Nulling the field turns later cancel, update and pause calls into no-ops until a new timer
     * is set.
     */
    protected final void cancelTimeout() {
        if (timeoutTask != null) {
            RetryTimer.access$100(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Saves the frame and delay in an unstarted RetryTimer and stops the running one. Because
     * resumeTimeout starts a fresh timer, the full delay runs again and time already waited is
     * lost. With no timer running, an earlier paused copy is kept.
     */
    protected final void pauseTimeout() {
        if (timeoutTask != null) {
            pausedTimeout = new RetryTimer(this, timeoutTask.data, timeoutTask.delayMillis);
            RetryTimer.access$100(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * Builds and starts a new timer from the saved frame and delay, then drops the saved copy, so
     * a second call does nothing.
     */
    protected final void resumeTimeout() {
        if (pausedTimeout != null) {
            timeoutTask = new RetryTimer(this, pausedTimeout.data, pausedTimeout.delayMillis);
            timeoutTask.start();
            pausedTimeout = null;
        }
    }

    static boolean access$200(CommLink commLink) {
        return false;
    }

    /**
     * Sends one command. Without handshakeDone it runs sendInit first. While
     * PosController.connecting is set, the call only finishes connecting and reports the handshake
     * result, and the command is not sent. If the handshake still failed outside connecting, the
     * command is dropped without notice.
     */
    static void access$400(CommLink commLink, CommandFrame frame) {
        if (!commLink.handshakeDone) {
            commLink.sendInit();
            if (PosController.connecting) {
                PosController.finishConnecting();
                if (commLink.handshakeDone) {
                    commLink.callbacks.notifyConnectResult(true);
                    return;
                }
                commLink.callbacks.notifyConnectResult(false);
                return;
            }
        }
        if (commLink.handshakeDone) {
            // SESSION_COMMAND sets encryptedSession, and sets secureChannel only when its DF2F tag
            // equals the given value; every other command clears both.
            if (Arrays.equals(frame.getCommand(), CommandCodes.SESSION_COMMAND)) {
                encryptedSession = true;
                TlvEntry entry = TlvParser.find(TlvParser.parse(TlvUtil.toHexString(frame.getData())), "DF2F");
                if (entry.value != null && entry.value.equalsIgnoreCase("8C86")) {
                    secureChannel = true;
                } else {
                    secureChannel = false;
                }
            } else {
                encryptedSession = false;
                secureChannel = false;
            }
            // Split the message into chunks of at most maxPacketLength bytes
            byte[] bytes = frame.toBytes();
            commLink.chunks = new ArrayList();
            // Example: a 250-byte command with maxPacketLength 100 yields chunks of 100, 100 and
            // 50, so every header carries last index 2.
            for (int i = 0; i < bytes.length; i += commLink.maxPacketLength) {
                byte[] chunk = new byte[Math.min(commLink.maxPacketLength, bytes.length - i)];
                System.arraycopy(bytes, i, chunk, 0, chunk.length);
                commLink.chunks.add(chunk);
            }
            commLink.chunkIndex = 0;
            byte[] first = commLink.buildChunkFrame(false, (byte) 0);
            if (first != null) {
                // noAck commands get no retry timer; others keep the flagged copy of chunk 0 for
                // resending.
                if (!frame.isNoAck()) {
                    byte[] resend = commLink.buildChunkFrame(true, (byte) 0);
                    commLink.attempts = 0;
                    commLink.cancelTimeout();
                    commLink.timeoutTask = new RetryTimer(commLink, resend,
                            ((Integer) retryTimeouts.get(commLink.transport)).intValue());
                    commLink.timeoutTask.start();
                }
                commLink.writeFrame(first);
            }
        }
    }
}
