/*
 * Runs a Bluetooth link to a device over a classic socket or a GATT characteristic, framing
 * commands and decoding replies for DeviceHandler. sendCommand queues commands on pendingQueue and
 * wakes queueLock; writeCommandFrame frames them and writeBytes sends them to the socket stream
 * for BLUETOOTH_2 or to the dispatch thread's queue for BLUETOOTH_4. onDataReceived handles the
 * start-up handshake, acks and sequenced data frames, and passes payloads to parseResponse, which
 * gives the controller a StatusPacket or DataCommand. Reader, writer and timeout threads share
 * connected, state, sequenceNumber, waitingAck and currentCommand, and disconnectSocket tears the
 * link down once per connection.
 */
package com.bbpos.bluetooth;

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

final class BluetoothConnection {
	/**
	 * The standard Serial Port Profile UUID.
	 */
	private static final String SPP_UUID_STR = "00001101-0000-1000-8000-00805F9B34FB";
	private static final String GATT_UUID_STR = "0000FFA0-0000-1000-8000-00805F9B34FB";
	private static final String WRITE_UUID_STR = "0000FFA1-0000-1000-8000-00805F9B34FB";
	private static final String NOTIFY_UUID_STR = "0000FFA2-0000-1000-8000-00805F9B34FB";
	private static final String READ_UUID_STR = "0000FFA3-0000-1000-8000-00805F9B34FB";
	/**
	 * 0x2902 is the standard Client Characteristic Configuration descriptor UUID.
	 */
	private static final String CONFIG_UUID_STR = "00002902-0000-1000-8000-00805F9B34FB";

	static final Object staticLock = new Object();

	/**
	 * Set by startGattConnection; writeBytes locks and notifies it for every BLUETOOTH_4 buffer,
	 * so it must be set before any GATT write.
	 */
	protected static Object sharedLock;

	/**
	 * Holds the NOTIFY UUID; startGattConnection compares the characteristic's UUID against it.
	 */
	private static final UUID serviceUuid;

	protected static final byte[] magicBytes;

	static {
		new Object();
		new Object();
		UUID.fromString(SPP_UUID_STR);
		UUID.fromString(GATT_UUID_STR);
		UUID.fromString(WRITE_UUID_STR);
		serviceUuid = UUID.fromString(NOTIFY_UUID_STR);
		UUID.fromString(READ_UUID_STR);
		UUID.fromString(CONFIG_UUID_STR);
		magicBytes = new byte[] { 's', 0x16, 0x0b, (byte) 0xc3 };
	}

	private ReadThread readThread = new ReadThread(this);

	private WriteThread writeThread = new WriteThread(this);

	private DispatchThread dispatchThread;

	/**
	 * Cleared by stopThreads and disconnectSocket, which then notify queueLock so a waiting thread
	 * can see the change.
	 */
	protected boolean connected = false;

	BluetoothAdapter bluetoothAdapter;

	protected BluetoothGattCharacteristic characteristic;

	boolean notifyEnabled = true;

	protected BluetoothGatt gatt;

	protected static BluetoothSocket socket;
	InputStream inputStream;
	private OutputStream outputStream;

	/**
	 * Connection phase: 5 once socket streams start, 6 once the module type is known, 7 while
	 * disconnecting and 0 when closed.
	 */
	int state;
	DeviceHandler controller;
	private Context context;

	private BroadcastReceiver receiver;
	/**
	 * A connection attempt still in progress; it is cancelled and cleared when streams start or
	 * the link is torn down.
	 */
	ConnectionState pendingState;
	/**
	 * Device being connected; onDataReceived copies it into lastDevice and clears it once the
	 * module type is known.
	 */
	BluetoothDevice pendingDevice = null;
	protected static BluetoothDevice lastDevice = null;

	/**
	 * Set when a link starts and cleared by the first handshake reply or ack; while it is set, the
	 * first matching ack completes the connection.
	 */
	boolean dualModeCheck = false;
	/**
	 * Selects framing: true wraps commands in sequenced, checksummed frames; false sends raw
	 * command bytes and parses replies directly.
	 */
	boolean dualMode;
	/**
	 * 16-bit number of the next outgoing frame; it advances modulo 65536 when its ack arrives, so
	 * 65535 wraps to 0.
	 */
	int sequenceNumber;
	/**
	 * Sequence of the last data frame passed on; -1 means none yet, and a repeat of it is acked
	 * but not parsed again.
	 */
	int lastSequence;

	/**
	 * Set on every frame write and cleared only by an ack carrying the current sequence number.
	 */
	boolean waitingAck = false;

	/**
	 * DataCommand awaiting its status reply; while it is non-null, sendCommand refuses further
	 * DataCommands.
	 */
	Command currentCommand;
	/**
	 * Guarded by its own monitor, while queueLock is the one notified when a command is added.
	 */
	ArrayList pendingQueue = new ArrayList();
	Object queueLock = new Object();

	int retryCount;

	/**
	 * Timeout thread for currentCommand; replaced on each DataCommand write and cancelled when the
	 * command ends.
	 */
	private CommandTimeoutThread commandThread;

	private com.bbpos.stream.PacketStream packetStream;
	private com.bbpos.stream.PacketCodec packetCodec;

	protected BluetoothConnection(Context applicationContext,
			DeviceHandler controller2) {
		controller = controller2;
		context = applicationContext;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Tears the link down before unregistering; if unregistering throws, the exception is
	 * swallowed and receiver keeps its value.
	 */
	protected final void releaseReceiver() {
		disconnectSocket();
		try {
			context.unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) {
			return;
		}
	}

	private synchronized void setState(int state2) {
		state = state2;
	}

	protected final synchronized void onSocketConnected(
			BluetoothDevice device, BluetoothSocket bluetoothSocket) {
		// Dual mode is assumed until the handshake reply says otherwise, so that reply is checked
		// as a sequenced frame.
		dualMode = true;
		lastDevice = device;
		socket = bluetoothSocket;
		startSocketStreams(bluetoothSocket);
	}

	@TargetApi(18)
	protected final synchronized void startGattConnection(
			BluetoothGatt gatt2,
			BluetoothGattCharacteristic characteristic2,
			com.bbpos.stream.PacketCodec packetCodec2, Object lock) {
		// Without an adapter nothing is set up and FAIL_TO_START_BTV4 goes to the controller.
		if (bluetoothAdapter == null) {
			controller.reportError(CommandError.FAIL_TO_START_BTV4, "");
			return;
		}

		gatt = gatt2;
		characteristic = characteristic2;
		if (characteristic.getUuid().equals(serviceUuid)) {
			notifyEnabled = true;
		}
		// Replies arrive through the codec, which takes the socket input stream's place.
		inputStream = packetCodec2;

		sharedLock = lock;

		connected = true;

		dualMode = true;
		dualModeCheck = true;
		// Each new link restarts outgoing numbering at 0 and forgets the last received sequence.
		sequenceNumber = 0;
		lastSequence = -1;
		// The threads start before the handshake write so its reply can be read and dispatched.
		writeThread = new WriteThread(this);
		writeThread.start();

		dispatchThread = new DispatchThread(this);
		dispatchThread.start();

		readThread = new ReadThread(this);
		readThread.start();

		// Handshake written straight to the characteristic, skipping the dispatch queue;
		// onDataReceived decides dualMode from its reply.
		characteristic.setValue(HexCodec
				.hexToBytes("5507003F0000000101B8"));
		gatt.writeCharacteristic(characteristic);
	}

	protected final synchronized void startSocketStreams(
			BluetoothSocket btSocket) {
		// Any pending connection attempt is cancelled first so it cannot replace the new socket.
		if (pendingState != null) {
			ConnectionState.cancel(pendingState);
			pendingState = null;
		}

		try {
			socket = btSocket;
			inputStream = btSocket.getInputStream();
			outputStream = btSocket.getOutputStream();
		} catch (IOException e) {
			// On stream failure the connection type is reset to NONE, the link is torn down and
			// FAIL_TO_START_BTV2 is reported.
			controller.setConnectionType(ConnectionType.NONE);
			releaseReceiver();
			pendingDevice = null;
			controller.reportError(CommandError.FAIL_TO_START_BTV2, "");
			return;
		}

		connected = true;
		dualModeCheck = true;
		setState(5);
		sequenceNumber = 0;
		lastSequence = -1;
		readThread = new ReadThread(this);
		readThread.start();
		writeThread = new WriteThread(this);
		writeThread.start();

		// Handshake sent raw through writeBytes; the reply handled in onDataReceived decides
		// whether the module is dual mode.
		writeBytes(HexCodec
				.hexToBytes("5507013F0000000101B8"));

		new Thread(new SocketReaderThread(this)).start();
	}

	/**
	 * Accepts any non-DataCommand at any time, but a DataCommand only when none is outstanding,
	 * returning false when it refuses. Accepting stops the running timeout thread, resets
	 * retryCount, queues the command and wakes one waiter on queueLock.
	 */
	protected final boolean sendCommand(Command command) {
		if ((currentCommand == null) || (!(command instanceof DataCommand))) {
			stopCommandThread();
			retryCount = 0;
			synchronized (pendingQueue) {
				pendingQueue.add(command);
			}
			synchronized (queueLock) {
				queueLock.notify();
			}
			return true;
		}
		return false;
	}

	protected final void stopCommandThread() {
		if (commandThread != null) {
			CommandTimeoutThread.cancel(commandThread);
			commandThread = null;
		}
	}

	/**
	 * Ends the outstanding command, which lets sendCommand accept DataCommands again.
	 */
	protected final void clearCurrentCommand() {
		currentCommand = null;
		stopCommandThread();
	}

	// Frame checksum: 0x55 minus the low byte of the sum of all bytes.
	private static byte computeChecksum(byte[] data) {
		int sum = 0;
		for (int i = 0; i < data.length; i++) {
			sum = sum + (data[i] & 0xff);
		}
		// Each byte is masked to 0..255, so the sum is never negative; bytes 0x55 and 0x06 sum to
		// 0x5B, giving 0x55 - 0x5B = -6, stored as 0xFA.
		return (byte) (0x55 - (sum % 256));
	}

	// Payload checksum: 0x75 minus the low byte of the byte sum plus twice the length.
	private static byte computeSecondChecksum(byte[] data) {
		int sum = data.length + data.length;
		for (int i = 0; i < data.length; i++) {
			sum = sum + (data[i] & 0xff);
		}
		// For bytes 0x01 and 0x02 the sum is 2 + 2 + 3 = 7, so the result is 0x75 - 7 = 0x6E.
		return (byte) (0x75 - (sum % 256));
	}

	/**
	 * Null is ignored; a DataCommand becomes currentCommand and gets a new timeout thread before
	 * anything is written.
	 */
	private void writeCommandFrame(Command command) {
		if (command == null) {
			return;
		}
		byte[] commandBytes = command.getBytes();
		if (command instanceof DataCommand) {
			currentCommand = (DataCommand) command;
			stopCommandThread();
			commandThread = new CommandTimeoutThread(this);
			commandThread.start();
		}
		waitingAck = true;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		if (dualMode) {
			// Wrap the command in a sequenced dual-mode frame
			output.write(0x55);
			// Counts the bytes after itself up to the payload checksum, command length plus 14;
			// write keeps only the low 8 bits, so a 3-byte command gives 17 and an 18-byte frame.
			output.write(commandBytes.length + 14);
			output.write(0x00);
			output.write(0x43);
			// Sequence is written big-endian; write keeps the low 8 bits, so shifting by 8 yields
			// the high byte.
			output.write(sequenceNumber >> 8);
			output.write(sequenceNumber);
			output.write(0x00);
			output.write(0x01);
			output.write(0x95);
			output.write(0x19);
			output.write(commandBytes.length + 8);
			output.write(0x1b);
			output.write(0x12);
			output.write(0x82);
			output.write(commandBytes.length);
			output.write(commandBytes, 0, commandBytes.length);
			// The inner checksum covers only the command bytes.
			output.write(computeSecondChecksum(commandBytes));
			// The outer checksum covers every byte written so far, so it must be the last byte
			// added.
			output.write(computeChecksum(output.toByteArray()));
			writeBytes(output.toByteArray());
		} else {
			writeBytes(commandBytes);
		}
	}

	@SuppressLint("NewApi")
	final void writeBytes(byte[] buffer) {
		try {
			synchronized (this) {
				if (controller.getConnectionType() == ConnectionType.BLUETOOTH_2) {
					outputStream.write(buffer, 0, buffer.length);
					outputStream.flush();
				} else if (controller.getConnectionType() == ConnectionType.BLUETOOTH_4) {
					dispatchThread.queue.add(buffer);
					synchronized (sharedLock) {
						sharedLock.notify();
					}
				}
			}
		} catch (IOException e) {
			disconnectSocket();
		}
	}

	/**
	 * Joins the reader and writer threads, which blocks until they end, so it must not be called
	 * from either of them.
	 */
	protected final void stopThreads() {
		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
		}

		connected = false;

		if (readThread != null) {
			try {
				readThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			readThread = null;
		}

		// Wakes any thread waiting on queueLock so it can see connected is false before the writer
		// is joined.
		synchronized (queueLock) {
			queueLock.notify();
		}

		if (writeThread != null) {
			try {
				writeThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			writeThread = null;
		}
	}

	@SuppressLint("NewApi")
	protected final com.bbpos.stream.PacketCodec createCodec() {
		try {
			packetStream = new com.bbpos.stream.PacketStream();
			packetCodec = new com.bbpos.stream.PacketCodec(packetStream);
			return packetCodec;
		} catch (Exception e) {
			controller.reportError(CommandError.FAIL_TO_START_BTV4, "");

			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}
			return null;
		}
	}

	/**
	 * Only the first caller past beginDisconnect does the teardown: it clears connected, wakes
	 * queueLock, closes both streams before joining so a thread blocked on them can return, joins
	 * the threads, closes the socket, cancels any pending attempt, sets state 0 and reports the
	 * close unless the controller is closing.
	 */
	protected final void disconnectSocket() {
		Throwable error;
		if (beginDisconnect()) {
			connected = false;

			synchronized (queueLock) {
				queueLock.notify();
			}

			setState(7);
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					error = e;
					error.printStackTrace();
				}
			}

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					error = e;
					error.printStackTrace();
				}
			}
			if (readThread != null) {
				try {
					// Joining the current thread would never return, so the reader skips the join
					// when it is the caller.
					if (readThread != Thread.currentThread())
						readThread.join();
				} catch (Exception e) {
					error = e;
					error.printStackTrace();
				}
				readThread = null;
			}

			if (writeThread != null) {
				try {
					writeThread.join();
				} catch (Exception e) {
					error = e;
					error.printStackTrace();
				}
				writeThread = null;
			}

			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					error = e;
					error.printStackTrace();
				}
			}

			if (pendingState != null) {
				ConnectionState.cancel(pendingState);
				pendingState = null;
			}

			setState(0);
			if (!controller.closing) {
				controller.onClosed();
			}
		}
	}

	/**
	 * Moves to state 7 unless already closing or closed.
	 */
	private synchronized boolean beginDisconnect() {
		// Synchronized so the check and the write happen as one step: of two concurrent callers
		// only one gets true.
		if ((state == 7) || (state == 0))
			return false;
		state = 7;
		return true;
	}

	@TargetApi(18)
	protected final synchronized void resetConnection() {
		connected = false;
		setState(0);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	protected final void startReconnect() {
		new Thread(new ReconnectThread(this)).start();
	}

	protected final void onPacketStatus(StatusPacket packet) {
		// Only a status whose type matches the outstanding command ends it; other statuses leave
		// it pending.
		if (currentCommand != null
				&& packet.getType() == currentCommand.getType())
			clearCurrentCommand();
	}

	protected final byte getCurrentCommandType() {
		if (currentCommand != null) {
			return currentCommand.getType();
		}
		// -1 means no command is outstanding.
		return -1;
	}

	/**
	 * Unescapes the raw reply, checks length and checksum, logs the outcome and passes a valid
	 * frame to the controller. A frame is either 4 bytes starting 0xF1 (three bytes and a
	 * checksum) or two header bytes, a big-endian 16-bit length, the payload and a checksum; bytes
	 * past the declared end are discarded.
	 */
	final void parseResponse(byte[] bytes) {
		int i = 0;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Drop 0xAA/0xBB markers; 0xCC escapes the byte that follows
		while (i < bytes.length) {
			if (bytes[i] != (byte) 0xaa) {
				if (bytes[i] != (byte) 0xbb) {
					// Marker bytes can be carried as data this way: AA 01 CC BB 02 BB becomes 01
					// BB 02.
					if (bytes[i] == (byte) 0xcc) {
						i++;
						buffer.write(bytes[i]);
					} else {
						buffer.write(bytes[i]);
					}
				}
			}
			i++;
		}
		byte[] data = buffer.toByteArray();

		boolean checkSum = true;
		boolean wrongLen = false;
		if (data.length >= 4) {
			if (data[0] == (byte) 0xf1) {
				byte[] sum = new byte[3];
				System.arraycopy(data, 0, sum, 0, sum.length);
				if (Codec.checksum(sum) != data[sum.length]) {
					byte[] frame = new byte[4];
					System.arraycopy(data, 0, frame, 0, frame.length);
					data = frame;
					checkSum = false;
				} else {
					byte[] frame = new byte[4];
					System.arraycopy(data, 0, frame, 0, frame.length);
					data = frame;
				}
			} else if (data.length >= 5) {
				// A frame with len payload bytes needs len + 5 bytes; length bytes 00 03 mean 8
				// bytes with the checksum at index 7.
				int len = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
				if (data.length >= len + 5) {
					byte[] sum = new byte[len + 4];
					System.arraycopy(data, 0, sum, 0, sum.length);
					if (Codec.checksum(sum) != data[sum.length]) {
						byte[] frame = new byte[len + 5];
						System.arraycopy(data, 0, frame, 0, frame.length);
						data = frame;
						checkSum = false;
					} else {
						byte[] frame = new byte[len + 5];
						System.arraycopy(data, 0, frame, 0, frame.length);
						data = frame;
					}
				} else {
					wrongLen = true;
				}
			} else {
				wrongLen = true;
			}
		} else {
			wrongLen = true;
		}

		// Failures while formatting or logging are swallowed so the frame is still handled.
		try {
			String strData = HexCodec.bytesToHex(data);
			if (checkSum == false) {
				controller.logMessage("in:" + strData + " (CRC Fail)");
				Logger.log("in:" + strData + " (CRC Fail)");
			} else if (wrongLen == true) {
				controller.logMessage("in:" + strData + " (Wrong Length)");
				Logger.log("in:" + strData + " (Wrong Length)");
			} else {
				controller.logMessage("in:" + strData + " (CRC Success)");
				Logger.log("in:" + strData + " (CRC Success)");
			}
		} catch (Exception e) {
		}

		// Invalid frames are only logged, never dispatched.
		if (checkSum == false || wrongLen == true) {
			return;
		}

		if (data[0] == (byte) 0xf1) {
			StatusPacket packet = new StatusPacket(data[1], data[2]);
			controller.onStatus(packet);
		} else {
			try {
				// The payload starts at index 4, while bytes 0 and 1 become the DataCommand's
				// header fields; any exception while building or dispatching is swallowed.
				int len = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
				byte[] commandData = new byte[len];
				System.arraycopy(data, 4, commandData, 0, commandData.length);

				DataCommand dataCommand = new DataCommand(data[0], data[1],
						commandData);
				controller.dispatchCommand(dataCommand);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Clears pendingDevice whatever device is passed.
	 */
	static void clearPendingDevice(BluetoothConnection connection,
			BluetoothDevice device) {
		connection.pendingDevice = null;
	}

	/**
	 * Clears pendingState whatever state is passed.
	 */
	static void clearPendingState(BluetoothConnection connection,
			ConnectionState state) {
		connection.pendingState = null;
	}

	/**
	 * Handles one received frame. In dual mode the last byte must equal computeChecksum of the
	 * rest, or the frame is dropped; otherwise the bytes go straight to parseResponse. Dual-mode
	 * frames are classified by first byte 102 or 119, then by byte 3: 2, 65 for an ack or 66 for
	 * data; any other frame is ignored. Every exception, short frames included, is swallowed.
	 */
	static void onDataReceived(BluetoothConnection connection, byte[] data) {
		try {
			if (connection.dualMode) {
				byte[] frame = new byte[data.length - 1];
				System.arraycopy(data, 0, frame, 0, frame.length);
				if (computeChecksum(frame) != data[frame.length]) {
					return;
				}
			}
			if (!connection.dualMode) {
				connection.parseResponse(data);
				// This mode has no ack frame, so each reply itself wakes waiters on queueLock.
				synchronized (connection.queueLock) {
					connection.queueLock.notify();
				}
				return;
			}
			// Switches the link to plain framing; as dualMode is already false, the follow-up
			// command goes out raw and, being a DataCommand, becomes currentCommand with a new
			// timeout.
			if (data[0] == 102) {
				connection.clearCurrentCommand();
				connection.dualModeCheck = false;
				connection.controller.logMessage("This is dual mode module");
				connection.setState(6);
				lastDevice = connection.pendingDevice;
				connection.pendingDevice = null;
				connection.dualMode = false;
				byte[] payload = new byte[3];
				payload[0] = DeviceHandler.commandPrefix;
				payload[2] = -6;
				connection.writeCommandFrame(new DataCommand((byte) 80, payload));
				return;
			}
			if (data[0] == 119) {
				new Thread(new ModuleResponseTask(connection)).start();
				return;
			}
			// The controller is told of the connection by link type, and for BLUETOOTH_2 it gets
			// pendingDevice before that field is cleared.
			if (data[3] == 2) {
				connection.clearCurrentCommand();
				connection.dualModeCheck = false;
				if (connection.controller.getConnectionType() == ConnectionType.BLUETOOTH_2) {
					connection.controller.onDeviceConnected(connection.pendingDevice);
				} else if (connection.controller.getConnectionType() == ConnectionType.BLUETOOTH_4) {
					connection.controller.onGattConnected();
				}
				connection.controller.logMessage("This is NOT dual mode module");
				connection.setState(6);
				lastDevice = connection.pendingDevice;
				connection.pendingDevice = null;
				return;
			}
			if (data[3] == 65) {
				// Acknowledgement of the frame with the current sequence number
				int sequence = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
				if (sequence == connection.sequenceNumber) {
					connection.waitingAck = false;
					connection.sequenceNumber = (connection.sequenceNumber + 1) % 65536;
					// The first ack while the check is pending completes the connection in the
					// same way as a byte-3 value of 2.
					if (connection.dualModeCheck) {
						connection.dualModeCheck = false;
						if (connection.controller.getConnectionType() == ConnectionType.BLUETOOTH_2) {
							connection.controller.onDeviceConnected(connection.pendingDevice);
						} else if (connection.controller.getConnectionType() == ConnectionType.BLUETOOTH_4) {
							connection.controller.onGattConnected();
						}
						connection.controller.logMessage("This is NOT dual mode module");
						connection.setState(6);
						lastDevice = connection.pendingDevice;
						connection.pendingDevice = null;
					}
					synchronized (connection.queueLock) {
						connection.queueLock.notify();
					}
					return;
				}
				return;
			}
			if (data[3] != 66) {
				return;
			}
			// Length sits at index 15 and the body starts at 16, so length 3 means body bytes 16
			// to 18 and the body checksum at 19.
			int length = data[15] & 0xff;
			int sequence = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
			byte[] body = new byte[length];
			System.arraycopy(data, 16, body, 0, body.length);
			if (computeSecondChecksum(body) != data[length + 16]) {
				return;
			}
			// Acknowledge the received data frame
			ByteArrayOutputStream ack = new ByteArrayOutputStream();
			ack.write(0x55);
			ack.write(0x06);
			ack.write(0x00);
			ack.write(0x02);
			ack.write(data[4]);
			ack.write(data[5]);
			ack.write(0x00);
			ack.write(0x42);
			ack.write(computeChecksum(ack.toByteArray()));
			connection.writeBytes(ack.toByteArray());
			// A frame with the same sequence as the last one handled is a repeat and is not parsed
			// twice.
			if (connection.lastSequence == sequence) {
				return;
			}
			connection.lastSequence = sequence;
			connection.parseResponse(body);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes a command at once, without pendingQueue or sendCommand's one-DataCommand check.
	 */
	static void writeQueuedCommand(BluetoothConnection connection,
			Command command) {
		connection.writeCommandFrame(command);
	}
}
