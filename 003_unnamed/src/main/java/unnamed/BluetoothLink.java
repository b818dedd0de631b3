/*
 * Runs a framed packet protocol over either a classic Bluetooth socket or a BLE characteristic,
 * and picks the write path from WisePadController's mode. connectSocket or connectGatt resets the
 * sequence counters, starts the reader, monitor and (for BLE) writer threads, and sends a fixed
 * opening frame. handleData reads the device's first reply and decides whether outgoing packets
 * stay wrapped in sequenced, acknowledged frames (dualMode) or go out unwrapped. sendPacket arms a
 * TimeoutThread for each DataPacket, RetryTask resends it, and onAck clears it when a matching
 * response arrives. The thread and task classes use this object's fields directly and coordinate
 * through queueLock and the static writeLock, while the state field lets only one disconnect run
 * its teardown.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

// Bluetooth connection manager for V2 (SPP/RFCOMM) and V4 (BLE/GATT)
final class BluetoothLink {
    // Lock objects for synchronization
    static final Object CONNECT_LOCK = new Object();
    /**
     * Monitor shared with WriteThread: connectGatt installs the caller's lock here, writeBytes
     * notifies it after queueing BLE data, and WriteThread waits on it.
     */
    protected static Object writeLock;

    /**
     * Compared with the characteristic's UUID in connectGatt, where a match sets singleChunkWrite
     * to true.
     */
    private static final UUID notifyUuid;

    // Protocol signature bytes
    protected static final byte[] SIGNATURE;

    // Connection state
    protected static BluetoothDevice connectedDevice;

    static {
        new Object();
        new Object();
        // SPP UUID (Serial Port Profile)
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // BLE UUIDs
        UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
        notifyUuid = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
        UUID.fromString("0000FFA3-0000-1000-8000-00805F9B34FB");
        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
        SIGNATURE = new byte[]{115, 22, 11, -61};
        connectedDevice = null;
    }

    // Connection references
    WisePadController listener;
    private Context context;
    BluetoothAdapter adapter;
    private BroadcastReceiver receiver;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic characteristic;
    /**
     * When true, WriteThread sends each queued array in one characteristic write and then waits on
     * writeLock; when false, it splits the data into pieces of at most 18 bytes.
     */
    boolean singleChunkWrite = true;
    ConnectThread connectThread;
    /**
     * Static, so every instance shares it; disconnect closes it, and onDeviceConnected clears it
     * before handing over a new socket.
     */
    protected static BluetoothSocket socket;
    InputStream inputStream;
    private OutputStream outputStream;
    
    // Protocol state
    int packetSeq;
    /**
     * Sequence number of the last data frame that handleData passed on. It starts at -1, so a
     * first frame with sequence 0 is not taken as a repeat.
     */
    int lastRecvSeq;
    /**
     * ReadThread and WriteThread loop while this is true; disconnect, disconnectGatt, stopReaders
     * and a read failure clear it.
     */
    protected boolean running = false;
    /**
     * While true, outgoing packets are wrapped in sequenced frames and ReadThread cuts incoming
     * bytes by their length byte. handleData clears it when a reply's first byte is 102.
     */
    boolean dualMode;
    /**
     * Device being connected. handleData copies it into connectedDevice once the opening reply is
     * handled, and connection failures clear it.
     */
    BluetoothDevice pendingDevice = null;
    
    // Packet handling
    CipherState currentPacket;
    /**
     * Resends made so far for currentPacket; enqueue resets it to 0, and RetryTask stops resending
     * once it reaches 4.
     */
    int retryCount;
    private TimeoutThread timeoutThread;
    /**
     * Written through setState or beginDisconnect: ConnectThread hands over its socket only at 4,
     * connectSocket sets 5, handleData sets 6 after the opening reply, and disconnect holds 7
     * while running and ends at 0.
     */
    int state;
    /**
     * Packets waiting to be sent; enqueue adds to it while holding the list's own monitor.
     */
    ArrayList packetQueue = new ArrayList();
    /**
     * Notified whenever there is something new: a queued packet, an acknowledgement, a parsed
     * frame outside dualMode, or shutdown.
     */
    Object queueLock = new Object();
    private ReadThread readThread = new ReadThread(this);
    private MonitorThread monitorThread = new MonitorThread(this, (byte)0);
    private WriteThread writeThread;
    /**
     * Set by sendPacket, and cleared only when handleData sees an acknowledgement that carries the
     * current packetSeq.
     */
    boolean waitingAck = false;
    /**
     * True from the opening frame until handleData sees the first reply; while it stays true,
     * InitTask resends the opening frame.
     */
    boolean awaitingModeReply = false;
    private PipeOutput buffer;
    private PipeInput transport;


    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and connectGatt checks for
     * that case.
     */
    protected BluetoothLink(Context context, WisePadController listener) {
        this.listener = listener;
        this.context = context;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Disconnects first, then unregisters the receiver. Any exception from unregistering is
     * swallowed, because unregistering a receiver that is not registered throws.
     */
    protected final void release() {
        // Clean up Bluetooth connections
        this.disconnect();
        try {
            this.context.unregisterReceiver(null);
            this.receiver = null;
        } catch (Exception e) {
        }

    }

    private synchronized void setState(int newState) {
        this.state = newState;
    }

    /**
     * Forces dualMode on and clears the static device and socket, then connectSocket takes the new
     * socket's streams.
     */
    protected final synchronized void onDeviceConnected(BluetoothDevice device, BluetoothSocket btSocket) {
        this.dualMode = true;
        connectedDevice = null;
        socket = null;
        this.connectSocket(btSocket);
    }

    /**
     * Sets up the BLE side. It keeps the GATT handle, the characteristic, the inbound pipe and the
     * write lock, resets the sequence numbers, starts the monitor, writer and reader threads in
     * that order, then writes the fixed opening frame directly to the characteristic. With no
     * adapter it only reports FAIL_TO_START_BTV4.
     */
    @TargetApi(18)
    protected final synchronized void connectGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipeInput input, Object lock) {
        if(this.adapter == null) {
            WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV4, "");
        } else {
            this.gatt = gatt;
            this.characteristic = characteristic;
            if(this.characteristic.getUuid().equals(notifyUuid)) {
                this.singleChunkWrite = true;
            }

            this.inputStream = input;
            writeLock = lock;
            this.running = true;
            this.dualMode = true;
            this.awaitingModeReply = true;
            this.packetSeq = 0;
            this.lastRecvSeq = -1;
            this.monitorThread = new MonitorThread(this, (byte)0);
            this.monitorThread.start();
            this.writeThread = new WriteThread(this);
            this.writeThread.start();
            this.readThread = new ReadThread(this);
            this.readThread.start();
            // This first write skips writeBytes and WriteThread's queue; handleData interprets the
            // reply.
            this.characteristic.setValue(HexUtil.fromHex("5507003F0000000101B8"));
            this.gatt.writeCharacteristic(this.characteristic);
        }
    }

    /**
     * Sets up the classic socket. It takes both streams, starts the reader and monitor threads,
     * sends the fixed opening frame, and starts an InitTask that resends it once after a second if
     * no reply has come. If a stream cannot be obtained, it resets the mode to NONE, releases the
     * link, clears pendingDevice and reports FAIL_TO_START_BTV2.
     */
    protected final synchronized void connectSocket(BluetoothSocket newSocket) {
        if(this.connectThread != null) {
            this.connectThread = null;
        }

        try {
            socket = newSocket;
            this.inputStream = newSocket.getInputStream();
            this.outputStream = newSocket.getOutputStream();
        } catch (IOException e) {
            WisePadController.setMode(ChipMode.NONE);
            this.release();
            this.pendingDevice = null;
            WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV2, "");
            return;
        }

        this.running = true;
        this.awaitingModeReply = true;
        this.setState(5);
        this.packetSeq = 0;
        this.lastRecvSeq = -1;
        this.readThread = new ReadThread(this);
        this.readThread.start();
        this.monitorThread = new MonitorThread(this, (byte)0);
        this.monitorThread.start();
        // Goes through writeBytes, so it reaches the socket only when WisePadController's mode is
        // BLUETOOTH_2.
        this.writeBytes(HexUtil.fromHex("5507013F0000000101B8"));
        (new Thread(new InitTask(this))).start();
    }

    /**
     * Queues a packet and notifies queueLock. It returns false and queues nothing when a
     * DataPacket arrives while another packet is still outstanding; any other packet type is
     * accepted. Each accepted packet cancels the pending timer and resets retryCount to 0.
     */
    protected final boolean enqueue(CipherState packet) {
        if(this.currentPacket == null || !(packet instanceof DataPacket)) {
            this.cancelTimeout();
            this.retryCount = 0;
            synchronized(this.packetQueue) {
                this.packetQueue.add(packet);
            }

            synchronized(this.queueLock) {
                this.queueLock.notify();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Cancels and forgets the running TimeoutThread, if there is one. sendPacket calls this before
     * arming a new timer, so only one timer is tracked at a time.
     */
    protected final void cancelTimeout() {
        if(this.timeoutThread != null) {
            TimeoutThread.cancel(this.timeoutThread);
            this.timeoutThread = null;
        }

    }

    /**
     * Drops the outstanding packet and its timer, so enqueue accepts the next DataPacket.
     */
    protected final void resetCurrent() {
        this.currentPacket = null;
        this.cancelTimeout();
    }

    /**
     * Frame checksum: 85 minus the low byte of the signed byte sum, cast to a byte. For {1, 2, 3}
     * the sum is 6, giving 79. For {-1} the sum masks to 255, and 85 - 255 = -170 wraps to 86.
     */
    private static byte sumChecksum(byte[] data) {
        int sum = 0;

        for(int i = 0; i < data.length; ++i) {
            sum += data[i];
        }

        return (byte)(85 - (sum & 255));
    }

    /**
     * Payload checksum: 117 minus the low byte of (sum + length + length), since + binds tighter
     * than &. For {1, 2, 3}: 6 + 3 + 3 = 12, giving 105.
     */
    private static byte sumChecksumInverse(byte[] data) {
        int sum = 0;

        for(int i = 0; i < data.length; ++i) {
            sum += data[i];
        }

        return (byte)(117 - (sum + data.length + data.length & 255));
    }

    /**
     * Sends one packet and sets waitingAck. Only a DataPacket becomes currentPacket and gets a
     * fresh TimeoutThread, so only data packets are retried. In dualMode the payload from
     * deriveSecondKey is wrapped in a sequenced frame; otherwise it is written unchanged. A null
     * packet is ignored.
     */
    void sendPacket(CipherState packet) {
        if(packet != null) {
            byte[] payload = packet.deriveSecondKey();
            if(packet instanceof DataPacket) {
                this.currentPacket = (DataPacket)packet;
                this.cancelTimeout();
                this.timeoutThread = new TimeoutThread(this);
                this.timeoutThread.start();
            }

            this.waitingAck = true;
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            if(this.dualMode) {
                // Wrap the payload in a sequenced frame for the dual mode module
                frame.write(85);
                // The frame is 15 header bytes, n payload bytes and 2 checksums, so n + 17 bytes
                // in all. Byte 1 holds n + 14, and ReadThread cuts byte 1 + 3 bytes in dualMode.
                // Example: a 5-byte payload gives byte 1 = 19 and a 22-byte frame.
                frame.write((byte)(payload.length + 14));
                frame.write(0);
                frame.write(67);
                // Bytes 4 and 5 carry packetSeq, high byte first; handleData accepts only an
                // acknowledgement that echoes this value.
                frame.write((byte)(this.packetSeq >> 8));
                frame.write((byte)this.packetSeq);
                frame.write(0);
                frame.write(1);
                frame.write(-107);
                frame.write(25);
                frame.write((byte)(payload.length + 8));
                frame.write(27);
                frame.write(18);
                frame.write(-126);
                frame.write((byte)payload.length);
                frame.write(payload, 0, payload.length);
                // The payload checksum is written first, then the frame checksum over every byte
                // so far, including the payload checksum.
                frame.write(sumChecksumInverse(payload));
                frame.write(sumChecksum(frame.toByteArray()));
                this.writeBytes(frame.toByteArray());
            } else {
                this.writeBytes(payload);
            }

        }
    }

    /**
     * Routes bytes by WisePadController's mode. BLUETOOTH_2 writes and flushes the socket stream
     * at once, BLUETOOTH_4 appends to WriteThread's queue and notifies writeLock, and any other
     * mode drops the bytes. Holding this object's monitor keeps writes from the reader (acks),
     * senders and InitTask from interleaving.
     */
    @SuppressLint({"NewApi"})
    final void writeBytes(byte[] data) {
        try {
            synchronized(this) {
                if(WisePadController.getMode() == ChipMode.BLUETOOTH_2) {
                    this.outputStream.write(data, 0, data.length);
                    this.outputStream.flush();
                } else {
                    if(WisePadController.getMode() == ChipMode.BLUETOOTH_4) {
                        this.writeThread.queue.add(data);
                        synchronized(writeLock) {
                            writeLock.notify();
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A failed socket write ends the whole link. This can happen on the reader thread,
            // because handleData sends acks through here.
            this.disconnect();
        }

    }

    /**
     * Stops the reader and monitor without closing the streams or the socket. It clears running,
     * joins the reader, and notifies queueLock before joining the monitor. Errors while joining
     * are printed, and the reference is dropped anyway.
     */
    protected final void stopReaders() {
        try {
            this.context.unregisterReceiver(null);
        } catch (Exception e) {
        }

        this.running = false;
        if(this.readThread != null) {
            try {
                this.readThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.readThread = null;
        }

        synchronized(this.queueLock) {
            this.queueLock.notify();
        }

        if(this.monitorThread != null) {
            try {
                this.monitorThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            this.monitorThread = null;
        }

    }

    /**
     * Builds a connected PipeOutput/PipeInput pair, keeps both in fields, and returns the input
     * side. If creation throws, it reports FAIL_TO_START_BTV4, disconnects and closes any GATT
     * handle, and returns null.
     */
    @SuppressLint({"NewApi"})
    protected final PipeInput createTransport() {
        try {
            this.buffer = new PipeOutput();
            this.transport = new PipeInput(this.buffer);
            return this.transport;
        } catch (Exception e) {
            WisePadController.notifyErrorCode(ErrorCode.FAIL_TO_START_BTV4, "");
            if(this.gatt != null) {
                this.gatt.disconnect();
                this.gatt.close();
                this.gatt = null;
            }

            return null;
        }
    }

    /**
     * Socket-side teardown. Only the caller that moves state to 7 runs it; calls made while state
     * is 7 or 0 return at once. It clears running, closes the streams, joins the reader and
     * monitor, closes the static socket and ends at state 0. Outside onlineMode it then calls
     * disconnectOta. The GATT connection is left to disconnectGatt.
     */
    protected final void disconnect() {
        if(this.beginDisconnect()) {
            this.running = false;
            synchronized(this.queueLock) {
                this.queueLock.notify();
            }

            this.setState(7);
            // Closing the streams makes the reader's next available() call throw. Since running is
            // already false, the reader exits without starting a ResetTask.
            if(this.outputStream != null) {
                try {
                    this.outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(this.inputStream != null) {
                try {
                    this.inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(this.readThread != null) {
                try {
                    // A disconnect reached on the reader thread through writeBytes would wait
                    // forever if it joined itself, so the join is skipped there.
                    if(this.readThread != Thread.currentThread()) {
                        this.readThread.join();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.readThread = null;
            }

            if(this.monitorThread != null) {
                try {
                    this.monitorThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.monitorThread = null;
            }

            if(socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if(this.connectThread != null) {
                this.connectThread = null;
            }

            this.setState(0);
            if(!WisePadController.onlineMode) {
                WisePadController.disconnectOta();
            }

        }
    }

    /**
     * Moves to state 7 unless already disconnecting or disconnected.
     */
    private synchronized boolean beginDisconnect() {
        if(this.state == 7 || this.state == 0) {
            return false;
        }
        this.state = 7;
        return true;
    }

    /**
     * Clears running and sets state 0 before asking GATT to disconnect. State 0 makes a later
     * disconnect return at once, so callers that also need the stream and thread cleanup call
     * disconnect first, as ResetTask does.
     */
    @TargetApi(18)
    protected final synchronized void disconnectGatt() {
        this.running = false;
        this.setState(0);
        if(this.gatt != null) {
            this.gatt.disconnect();
        }

    }

    /**
     * Runs RetryTask on a new thread, so the caller returns before any resend or timeout report.
     */
    protected final void scheduleRetry() {
        (new Thread(new RetryTask(this))).start();
    }

    /**
     * Clears the outstanding packet and its timer only when the response's primary byte matches
     * the packet's; any other response leaves the retry cycle running.
     */
    protected final void onAck(CipherStateImpl response) {
        if(this.currentPacket != null && response.getPrimary() == this.currentPacket.getPrimary()) {
            this.currentPacket = null;
            this.cancelTimeout();
        }

    }

    /**
     * Primary byte of the outstanding packet, or -1 when nothing is outstanding.
     */
    protected final byte currentType() {
        return this.currentPacket != null?this.currentPacket.getPrimary():-1;
    }

    /**
     * Decodes one marker-delimited frame and dispatches it. A frame starting with -15 is a 4-byte
     * response (3 bytes plus checksum) and goes to listener.handleResponse. Any other frame has a
     * big-endian length in bytes 2-3, then the payload and one checksum, and becomes a DataPacket
     * for WisePadController.sendPacket. Every frame is logged as hex with its check result, but
     * only frames that pass both the length and checksum checks are dispatched.
     */
    final void parseIncoming(byte[] raw) {
        ByteArrayOutputStream unescaped = new ByteArrayOutputStream();

        // Strip start/end markers and escape bytes
        for(int i = 0; i < raw.length; ++i) {
            // -86 and -69 are the signed forms of the 170 and 187 markers that ReadThread adds,
            // and -52 is its 204 escape byte. An escape makes the byte after it be kept even if it
            // equals a marker.
            if(raw[i] != -86 && raw[i] != -69) {
                if(raw[i] == -52) {
                    ++i;
                }

                unescaped.write(raw[i]);
            }
        }

        byte[] frame = unescaped.toByteArray();
        // 0 = valid, -2 = checksum mismatch, -3 = wrong length
        int status = 0;
        // Four bytes is the smallest frame, the short -15 response.
        if(frame.length >= 4) {
            int length;
            byte[] body;
            parse: {
                if(frame[0] == -15) {
                    body = new byte[3];
                    System.arraycopy(frame, 0, body, 0, body.length);
                    if(Checksum.calculate(body) != frame[body.length]) {
                        body = new byte[4];
                        System.arraycopy(frame, 0, body, 0, 4);
                        status = -2;
                    } else {
                        body = new byte[4];
                        System.arraycopy(frame, 0, body, 0, 4);
                    }
                } else {
                    if(frame.length < 5) {
                        status = -3;
                        break parse;
                    }

                    // Example: length bytes 0x01 0x02 give 258, so the frame needs 263 bytes (4
                    // header, 258 payload, 1 checksum).
                    length = ((frame[2] & 255) << 8) + (frame[3] & 255);
                    if(frame.length < length + 5) {
                        status = -3;
                        break parse;
                    }

                    body = new byte[length + 4];
                    System.arraycopy(frame, 0, body, 0, body.length);
                    if(Checksum.calculate(body) != frame[body.length]) {
                        // Whether or not the checksum matches, the frame is trimmed to length + 5
                        // bytes, so any bytes after the checksum are dropped.
                        body = new byte[length + 5];
                        System.arraycopy(frame, 0, body, 0, length + 5);
                        status = -2;
                    } else {
                        body = new byte[length + 5];
                        System.arraycopy(frame, 0, body, 0, length + 5);
                    }
                }

                frame = body;
            }
        } else {
            status = -3;
        }

        // Errors while logging are swallowed so that they cannot stop dispatch.
        try {
            String hex = HexUtil.toHex(frame);
            if(status == -2) {
                WisePadController.notifyIxEvent((new StringBuilder("in:")).append(hex).append(" (CRC Fail)").toString());
                (new StringBuilder("in:")).append(hex).append(" (CRC Fail)").toString();
                NoOpHelper.release();
            } else if(status == -3) {
                WisePadController.notifyIxEvent((new StringBuilder("in:")).append(hex).append(" (Wrong Length)").toString());
                (new StringBuilder("in:")).append(hex).append(" (Wrong Length)").toString();
                NoOpHelper.release();
            } else {
                WisePadController.notifyIxEvent((new StringBuilder("in:")).append(hex).append(" (CRC Success)").toString());
                (new StringBuilder("in:")).append(hex).append(" (CRC Success)").toString();
                NoOpHelper.release();
            }
        } catch (Exception e) {
            ;
        }

        if(status != -3 && status != -2) {
            if(frame[0] == -15) {
                this.listener.handleResponse(new CipherStateImpl(frame[1], frame[2]));
            } else {
                try {
                    // The length is read again from the trimmed frame; an exception while building
                    // the packet drops the frame silently.
                    int length = ((frame[2] & 255) << 8) + (frame[3] & 255);
                    byte[] payload = new byte[length];
                    System.arraycopy(frame, 4, payload, 0, payload.length);
                    WisePadController.sendPacket(new DataPacket(frame[0], frame[1], payload));
                } catch (Exception e) {
                    return;
                }
            }

        }
    }

    /**
     * Handles one complete frame cut out by ReadThread. In dualMode it first checks the trailing
     * frame checksum and drops bad frames. A first byte of 102 clears dualMode, a first byte of
     * 119 disconnects on a new thread, a byte 3 of 2 ends the opening exchange, 65 is an
     * acknowledgement and 66 is an incoming data frame. Outside dualMode the bytes go straight to
     * parseIncoming. Any exception, such as a frame too short for the fixed offsets, discards the
     * frame.
     */
    static void handleData(BluetoothLink link, byte[] data) {
        try {
            if(link.dualMode) {
                byte[] body = new byte[data.length - 1];
                System.arraycopy(data, 0, body, 0, body.length);
                if(sumChecksum(body) != data[body.length]) {
                    return;
                }
            }

            // Frames outside dualMode carry no sequence numbers, so nothing is acknowledged;
            // queueLock is still notified, as after an acknowledgement.
            if(!link.dualMode) {
                link.parseIncoming(data);
                synchronized(link.queueLock) {
                    link.queueLock.notify();
                    return;
                }
            }

            // Clearing dualMode makes this DataPacket {decimalCode, 0, -6} and all later packets
            // go out unwrapped, and ReadThread switches to marker-delimited parsing.
            if(data[0] == 102) {
                link.currentPacket = null;
                link.cancelTimeout();
                link.awaitingModeReply = false;
                WisePadController.notifyIxEvent("This is dual mode module");
                link.setState(6);
                connectedDevice = link.pendingDevice;
                link.pendingDevice = null;
                link.dualMode = false;
                byte[] request = new byte[3];
                request[0] = WisePadController.decimalCode;
                request[2] = -6;
                link.sendPacket(new DataPacket((byte)80, request));
                return;
            }

            if(data[0] == 119) {
                (new Thread(new DisconnectTask(link))).start();
                return;
            }

            // Ends the opening exchange without changing dualMode. It drops the outstanding
            // packet, reports the found device in BLUETOOTH_2 mode or readiness in BLUETOOTH_4
            // mode, and sets state 6.
            if(data[3] == 2) {
                link.currentPacket = null;
                link.cancelTimeout();
                link.awaitingModeReply = false;
                if (WisePadController.getMode() == ChipMode.BLUETOOTH_2) {
                    WisePadController.notifyDeviceFound(link.pendingDevice);
                } else {
                    if (WisePadController.getMode() == ChipMode.BLUETOOTH_4) {
                        WisePadController.notifyReady();
                    }
                }

                WisePadController.notifyIxEvent("This is NOT dual mode module");
                link.setState(6);
                connectedDevice = link.pendingDevice;
                link.pendingDevice = null;
                return;
            }

            if(data[3] == 65) {
                // Acknowledgement of the last sent frame
                int ackSeq = ((data[4] & 255) << 8) + (data[5] & 255);
                // An acknowledgement for any other sequence is ignored and leaves waitingAck set.
                if(ackSeq == link.packetSeq) {
                    link.waitingAck = false;
                    // The counter wraps, so 65535 becomes 0, matching the two sequence bytes.
                    link.packetSeq = (link.packetSeq + 1) % 65536;
                    // The first acknowledgement after the opening frame ends the opening exchange
                    // in the same way as a byte 3 of 2.
                    if(link.awaitingModeReply) {
                        link.awaitingModeReply = false;
                        if (WisePadController.getMode() == ChipMode.BLUETOOTH_2) {
                            WisePadController.notifyDeviceFound(link.pendingDevice);
                        } else {
                            if (WisePadController.getMode() == ChipMode.BLUETOOTH_4) {
                                WisePadController.notifyReady();
                            }
                        }

                        WisePadController.notifyIxEvent("This is NOT dual mode module");
                        link.setState(6);
                        connectedDevice = link.pendingDevice;
                        link.pendingDevice = null;
                    }

                    synchronized(link.queueLock) {
                        link.queueLock.notify();
                    }

                    return;
                }
            } else {
                if(data[3] != 66) {
                    return;
                }

                // Incoming data frame: verify, acknowledge and pass on unless repeated
                int payloadLength = data[15] & 255;
                // Layout: sequence in bytes 4-5, payload length in byte 15, payload from byte 16,
                // and the payload checksum right after it. Example: a 3-byte payload has its
                // checksum at byte 19.
                int seq = ((data[4] & 255) << 8) + (data[5] & 255);
                byte[] payload = new byte[payloadLength];
                System.arraycopy(data, 16, payload, 0, payload.length);
                if(sumChecksumInverse(payload) != data[payloadLength + 16]) {
                    return;
                }

                ByteArrayOutputStream ack;
                (ack = new ByteArrayOutputStream()).write(85);
                // The acknowledgement is 9 bytes: byte 1 is 6, and 6 + 3 = 9 as ReadThread
                // measures frames. It echoes the received sequence bytes and ends with the frame
                // checksum.
                ack.write(6);
                ack.write(0);
                ack.write(2);
                ack.write(data[4]);
                ack.write(data[5]);
                ack.write(0);
                ack.write(66);
                ack.write(sumChecksum(ack.toByteArray()));
                link.writeBytes(ack.toByteArray());
                // Because the ack goes out first, a repeated frame with the same sequence is
                // acknowledged again but not parsed twice.
                if(link.lastRecvSeq == seq) {
                    return;
                }

                link.lastRecvSeq = seq;
                link.parseIncoming(payload);
                return;
            }
        } catch (Exception e) {
            return;
        }
    }
}
