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
import android.os.Build;

import com.bbpos.stream.GattInputStream;
import com.bbpos.stream.GattStreamSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The Class BluetoothConnection. 
 */
final class BluetoothConnection
{
	
	/** The running. */
	protected boolean running = false;
	
	/** The dual mode. */
	boolean dualMode;
	/*
	 * BluetoothConnection state
	 */
	/** The state. */
	int state;
	/**
	 * disconnect() acts only while state is neither STATE_IDLE nor STATE_DISCONNECTED; states 5
	 * and 6, set below, keep it armed.
	 */
	protected static final int STATE_IDLE = 0;
	protected static final int STATE_DISCONNECTED = 7;

	/*
	 * Global variables
	 */
	/** The listener. */
	WisePadController					listener;
	
	/** The context. */
	private Context						context;

	/** The adapter. */
	BluetoothAdapter					adapter;

	/** The Constant characteristicUuid. */
	private static final UUID				characteristicUuid = UUID.fromString(
														"0000FFA2-0000-1000-8000-00805F9B34FB");
	
	/** The gatt. */
	protected BluetoothGatt					gatt;
	
	/** The characteristic. */
	protected BluetoothGattCharacteristic	characteristic;
	
	/** The use notification. */
	boolean									useNotification = true;

	/** The receiver. */
	private BroadcastReceiver				receiver;

	/** The Constant magicBytes. */
	protected static final byte[]		magicBytes = new byte[] { 0x73, 0x16, 0x0B, (byte) 0xC3 };
	
	/*
	 * Send thread data
	 */
	/** The queued packet. */
	QueuedCommand	currentPacket; 

	/** The retry count. */
	int			retryCount; 

	/** The timeout thread. */
	private CommandTimeoutThread timeoutThread;

	/*
	 * BluetoothConnection to remote device
	 */
	/** The socket. */
	protected static BluetoothSocket 		socket;
	
	/** The Constant lock. */
	static final Object lock = new Object();
	 
	/** The shared token. */
	protected static Object sharedToken;
	
	/** The input stream. */
	InputStream 				inputStream;
	
	/** The output stream. */
	private OutputStream		outputStream;
	
	/** The last device. */
	protected static BluetoothDevice 				lastDevice = null;
	
	/** The pending device. */
	BluetoothDevice 				pendingDevice = null;
	
	/** The gatt thread. */
	SocketConnectThread 			gattThread;

	/*
	 * Threads
	 */
	/** The read thread. */
	private StreamReaderThread 			readThread = new StreamReaderThread(this);
	
	/** The audio thread. */
	private GattWriteThread 					audioThread;
	
	/** The write thread. */
	private CommandQueueThread 		writeThread = new CommandQueueThread(this);

	/** The helper. */
	private GattStreamSource 		helper;
	
	/** The wrapper. */
	private GattInputStream 		wrapper;
	
	/** The outgoing queue. */
	ArrayList<QueuedCommand> 		outgoingQueue = new ArrayList<QueuedCommand>();

	/** The lock guarding the outgoing queue. */
	Object							queueLock = new Object();
	
	/** The sequence. */
	int 					sequence;
	
	/** The last sequence. */
	int 					lastSequence;
	
	/** The awaiting response. */
	protected boolean 					awaitingAck = false;	// expecting ACK
	
	/** The init pending. */
	boolean					initPending = false;
	
	/** The Constant BLUETOOTH_DATA_FLAG. */
	private static final byte	BLUETOOTH_DATA_FLAG = 0x43;


	/**
	 * Only stores references; no stream opens and no thread starts until startBtv2 or startBtv4.
	 * adapter is null on a device without Bluetooth.
	 */
	protected BluetoothConnection(Context context, WisePadController listener) {
		this.listener = listener;
		this.context = context;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Disconnects and unregisters the receiver.
	 */
	protected final void unregister()
	{
		// Disconnecting first means threads and streams are closed even when unregisterReceiver
		// throws, and that exception is swallowed.
		disconnect();
		try {
			context.unregisterReceiver(receiver);
			receiver = null;
		} catch (Exception e) { }
	}
	
	/**
	 * Sets the state.
	 *
	 * @param state the new state
	 */
	private synchronized void setState(int state) {
		this.state = state;
	}

	/**
	 * Used when a connection occurs.
	 *
	 * @param device BluetoothDevice reference
	 * @param deviceSocket BluetoothSocket reference
	 */
	protected synchronized final void onConnected(BluetoothDevice device, BluetoothSocket deviceSocket) {
		// A new link starts in dual mode, so frames carry the 0x55 header until a 0x66 frame
		// clears it.
		dualMode = true;

		lastDevice = device;
		socket = deviceSocket;

		// start BTv2
		startBtv2(deviceSocket);
	}

	/**
	 * Starts the Bluetooth Smart connection.
	 *
	 * @param service the service
	 * @param ch the ch
	 * @param gattQueue the gatt queue
	 * @param token the token
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected synchronized final void startBtv4(BluetoothGatt service, BluetoothGattCharacteristic ch, GattInputStream gattQueue, Object token) {
		// BTv4 connection
		if (adapter == null) {
			// Without an adapter nothing is assigned and no thread starts.
			listener.notifyError(CommandError.FAIL_TO_START_BTV4, "");
			return;
		}
		gatt = service;
		characteristic = ch;
		if (characteristic.getUuid().equals(characteristicUuid)) {
			useNotification = true;
		}
		// The GATT queue takes the socket stream's place, so the same reader thread serves both
		// transports.
		inputStream = gattQueue;
		
		// write2 in BTv4 mode synchronizes on sharedToken and feeds audioThread, so both must be
		// set before anything is queued.
		sharedToken = token;
		running = true; dualMode = true;
		initPending = true;
		// Sequence restarts at 0 per link; lastSequence -1 never equals a 16-bit sequence, so the
		// first data frame is never taken as a repeat.
		sequence = 0; lastSequence = -1;

		writeThread = new CommandQueueThread(this);
		writeThread.start();
		audioThread = new GattWriteThread(this);
		audioThread.start();

		readThread = new StreamReaderThread(this);
		readThread.start();

		// This opening frame goes straight to the characteristic, not through write2.
		characteristic.setValue(HexConverter.hexToBytes("5507003F0000000101B8"));
		gatt.writeCharacteristic(characteristic);
	}
	
	/**
	 * Starts the classic Bluetooth connection.
	 *
	 * @param deviceSocket the device socket
	 */
	protected synchronized final void startBtv2(BluetoothSocket deviceSocket) {
		// start BTv2
		if (gattThread != null) {
			// A pending connect attempt is cancelled so only one link feeds the streams.
			gattThread.cancel();
			gattThread = null;
		}
		try {
			socket = deviceSocket;
			inputStream = deviceSocket.getInputStream();
			outputStream = deviceSocket.getOutputStream();
		} catch (IOException e) {
			// Mode is cleared before unregister(), so a write2 during teardown writes to neither
			// transport.
			WisePadController.setMode(BluetoothVersion.NONE);
			unregister();
			pendingDevice = null;
			
			listener.notifyError(CommandError.FAIL_TO_START_BTV2, "");
			
			return;
		}
 
		running = true;
		initPending = true;
		// State 5 arms disconnect(); before this it does nothing.
		setState(5);
		sequence = 0; lastSequence = -1;

		readThread = new StreamReaderThread(this);
		readThread.start();

		writeThread = new CommandQueueThread(this);
		writeThread.start();
		
		write2(HexConverter.hexToBytes("5507013F0000000101B8"));
		new Thread(new ConnectionInitTask(this)).start();
	}

	/**
	 * Queue command for send.
	 *
	 * @param c the c
	 * @return true, if successful
	 */
	protected final boolean enqueue(QueuedCommand c) {
		// if packet, check if there is pending packet yet
		if (currentPacket != null && c instanceof Packet)
			return false;

		// cancel timer
		cancelTimer();
		// Only one Packet may be outstanding; other commands queue regardless. Queuing resets the
		// retry budget and stops any pending timeout.
		retryCount = 0;
		
		// add command
		synchronized (outgoingQueue) {
			// The list is guarded by its own monitor; queueLock only wakes CommandQueueThread.
			outgoingQueue.add(c);
		}
		synchronized (queueLock) {
			queueLock.notify();
		}
		return true;
	}

	/**
	 * Cancel the command retry timer and future retries.
	 */
	protected final void cancelTimer() {
		if (timeoutThread != null) {
			timeoutThread.cancel();
			timeoutThread = null;
		}
	}

	/**
	 * Remove the current packet.
	 */
	protected final void clearCurrent() {
		// clear packet
		currentPacket = null;
		cancelTimer();		
	}
	
	/**
	 * Checksum for TLV frame A.
	 *
	 * @param command the command
	 * @return the byte
	 */
	private static byte checksumA(byte[] command)
	{
		// Bytes are summed signed, but keeping the low 8 bits gives the same result as an unsigned
		// sum.
		int sum = 0;
		for (int i = 0; i < command.length; i++)
			sum += (int) command[i];
		
		// Frame bytes plus checksum sum to 0x55 mod 256. Example: {0x01, 0x02} sums to 3, giving
		// 0x52.
		return (byte) (0x55 - (sum & 0xFF));
	}

	/**
	 * Checksum for TLV frame B.
	 *
	 * @param command the command
	 * @return the byte
	 */
	private static byte checksumB(byte[] command)
	{
		int sum = 0;
		for (int i = 0; i < command.length; i++)
			sum += (int) command[i];
		// Each byte also adds 2 for the length, folding the length into the sum.
		sum += command.length * 2;

		// Payload plus 2*length plus checksum equals 0x75 mod 256. Example: {0x10} sums to 0x12,
		// giving 0x63.
		return (byte) (0x75 - (sum & 0xFF));
	}
	
	/**
	 * Send packet command.
	 *
	 * @param c the c
	 */
	private void sendPacket(QueuedCommand c) {
		// formulate command
		byte[] command = null;
		if (c == null)
			return;
		command = c.getCommandBytes();

		// Only Packets get a response timer and become currentPacket.
		if (c instanceof Packet) {
			// sending packet:
			// 1. setup response timer
			currentPacket = (Packet) c;
			cancelTimer();
			timeoutThread = new CommandTimeoutThread(this);
			timeoutThread.start();
		}

		// Set for every frame; cleared only by an ack carrying the current sequence.
		awaitingAck = true;

		// formulate bluetooth header
		ByteArrayOutputStream bl = new ByteArrayOutputStream();
		// Dual-mode frame: 15 header bytes, the command, checksumB, then checksumA; n + 17 bytes
		// in all.
		if (dualMode) {
			bl.write(0x55);							// 0x55
			// Frame length minus three. Example: a 5-byte command gives 0x13 and a 22-byte frame.
			// Cut to one byte, so commands must stay at or below 241 bytes.
			bl.write((byte)(command.length + 14));	// packet length
			bl.write(0);							// hex 0
			bl.write(BLUETOOTH_DATA_FLAG);			// command flag '0x43'
	        // Big-endian sequence; acks are matched against it through their bytes 4 and 5.
	        bl.write((byte)(this.sequence >> 8));   // Sequence number 1st byte
	        bl.write((byte)this.sequence);          // Sequence number 2nd byte
            bl.write(0x00);
            bl.write(0x01);
	        bl.write((byte) 0x95);
			bl.write(0x19);
			bl.write((byte)(command.length + 8)); 	// length of TLV frame
        
			// TLV frame
			bl.write(0x1b);
			bl.write(0x12);
			bl.write(0x82);
			bl.write((byte)command.length);	// length of command data
		}
		
		bl.write(command, 0, command.length);
		if (dualMode) {
			bl.write(checksumB(command));
			// checksumA covers everything already written, including checksumB, so it must come
			// last.
			bl.write(checksumA(bl.toByteArray()));
		}

		// Outside dual mode the command goes out bare, with no header or checksums.
		write2(bl.toByteArray());
	}

	/**
	 * Write packet to outgoing stream.
	 *
	 * @param buffer the buffer
	 */
	@SuppressLint("NewApi")
 	final void write2(byte[] buffer) {
		try {
			synchronized (this) {
			// Routed by the controller's global mode; in any other mode the buffer is dropped. An
			// IOException tears the link down through disconnect().
			if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_2) {
				outputStream.write(buffer, 0, buffer.length);
				outputStream.flush();
			} else if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_4) {
				// hand the data to the GATT write thread and wake it
				audioThread.pendingWrites.add(buffer);
				// The buffer is added before the notify so the woken GATT writer finds it.
				synchronized (sharedToken) {
					sharedToken.notify();
				}
			}
			}
		} catch (IOException e) { disconnect(); }
	}

	/**
	 * Stop the reader and writer threads.
	 */
    protected final void stopThreads () {
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        // terminate threads and sockets
        running = false;

        if (readThread != null) {
            try {
                readThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            readThread = null;
        }

        // Wakes the writer if it waits on queueLock, so the join below can return.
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

	/**
	 * Creates the stream used for the Bluetooth Smart connection.
	 *
	 * @return the stream, or null on failure
	 */
	@SuppressLint("NewApi")
	protected final GattInputStream createSender() {
		// On failure the GATT link is closed and null returned.
		try {

			helper = new GattStreamSource();
			wrapper = new GattInputStream(helper);

			return wrapper;
		} catch (Exception e) {
			listener.notifyError(CommandError.FAIL_TO_START_BTV4, "");
			if (gatt != null) {
				gatt.disconnect();
				gatt.close();
				gatt = null;
			}
			return null;
		}
	}
	
	/**
	 * Stop all threads and disconnect from bluetooth.
	 */	
	protected final void disconnect() {
		// A nested or repeated call, such as from write2's IOException, finds STATE_DISCONNECTED
		// and returns.
		if (beginDisconnect()) {
			
			running = false;
			synchronized (queueLock) {
				queueLock.notify();
			}
			setState(BluetoothConnection.STATE_DISCONNECTED);
	
			// close queue
			if (outputStream != null) {
				// Streams close before the joins so threads blocked on them are released.
				try {
					outputStream.close ();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close ();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			if (readThread != null) {
				try {
					if (readThread != Thread.currentThread())
						readThread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				readThread = null;
			}
			
			if (writeThread != null) {
				try {
					writeThread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				writeThread = null;
			}
			
			// close device
			if (socket != null) {
				// socket is static and shared across instances; it is closed but not cleared.
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if (gattThread != null) {
				gattThread.cancel();
				gattThread = null;
			}
			
			// Back to STATE_IDLE, so further disconnect() calls do nothing until a start method
			// sets a new state.
			setState(STATE_IDLE);
			
			// stop device only if not firmware update
			if (WisePadController.firmwareMode == false)
				listener.disconnect();	
		}
	}

	/**
	 * Moves to STATE_DISCONNECTED unless already disconnected or idle.
	 *
	 * @return true if the caller should tear the link down
	 */
	private synchronized boolean beginDisconnect() {
		if ((state == STATE_DISCONNECTED) || (state == 0))
			return false;
		state = STATE_DISCONNECTED;
		return true;
	}

	/**
	 * Stop all threads and disconnect from BTSmart.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	protected synchronized final void disconnectGatt() {
		// Flags and wakes the threads and disconnects GATT; gatt is not closed and no thread is
		// joined.
		running = false;
		synchronized (queueLock) {
			queueLock.notify();
		}
		if (audioThread != null) {
			synchronized (sharedToken) {
				sharedToken.notify();
			}
		}
		setState(STATE_IDLE);
		if (gatt != null)
			gatt.disconnect();
	}

	/**
	 * Starts the command retry task on a new thread.
	 */
	protected final void startReader() {
		Thread readThread = new Thread(new CommandRetryTask(this));
		readThread.start();
	}

	/**
	 * Finish command.
	 *
	 * @param resp the response
	 */
	protected final void onResponse(ResponsePacket resp) {
		// Matched on command byte only; any other response leaves the packet and its timer in
		// place.
		if (currentPacket != null && resp.getCommand() == currentPacket.getCommand()) {
			clearCurrent();
		}
	}

	/**
	 * Returns current packet type
	 */
	protected final byte currentCommand() {
		// -1 when no packet is outstanding.
		if (currentPacket != null)
			return currentPacket.getCommand();
		else
			return -1;
	}

	/**
	 * Parses received raw data into a response or packet.
	 *
	 * @param buffer the buffer
	 */
	final void parseResponse(byte[] buffer) {
		/*
		 * remove escape bytes
		 */
		ByteArrayOutputStream incomingPacket = new ByteArrayOutputStream();
		// 0xAA and 0xBB are dropped; 0xCC makes the next byte literal, so an escaped 0xAA, 0xBB or
		// 0xCC survives.
		for(int i = 0; i < buffer.length; i++){
			if (buffer[i] == (byte) 0xAA || buffer[i] == (byte) 0xBB)
				continue;
			if (buffer[i] == (byte) 0xCC) {
				i++;
			}
			incomingPacket.write(buffer[i]);
		}
		byte[] newBuffer = incomingPacket.toByteArray();

		/*
		 * check packets
		 */
		int errorCode = 0;
		if (newBuffer.length >= 4) {
			// Short response: 0xF1, two bytes, and a checksum of those three; exactly 4 bytes are
			// kept.
			if (newBuffer[0] == (byte) 0xF1) {
				// response packet
				byte[] packetIn = new byte[3];
				System.arraycopy(newBuffer, 0, packetIn, 0, packetIn.length);	// subtract checksum from packet
				if (Checksum.calculate(packetIn) != newBuffer[packetIn.length]) {
					byte[] trimmed = new byte[4];
					System.arraycopy(newBuffer, 0, trimmed, 0, 4);
					newBuffer = trimmed;
					errorCode = -2;
				} else {
					byte[] trimmed = new byte[4];
					System.arraycopy(newBuffer, 0, trimmed, 0, 4);
					newBuffer = trimmed;
				}
			} else {
				// Long packet: two header bytes, big-endian length, payload, checksum. Example:
				// length bytes 00 03 mean an 8-byte frame; bytes past it are trimmed.
				if (newBuffer.length >= 5) {
					// get length of payload
					int length = ((int)(newBuffer[2] & 0xFF) << 8) | (int)(newBuffer[3] & 0xFF);

					if (newBuffer.length >= 5 + length) {
						// enough buffer
						byte[] packetIn = new byte[4+length];
						System.arraycopy(newBuffer, 0, packetIn, 0, packetIn.length);	// subtract checksum from packet
						if (Checksum.calculate(packetIn) != newBuffer[packetIn.length]) {
							// crc fail
							byte[] trimmed = new byte[5+length];
							System.arraycopy(newBuffer, 0, trimmed, 0, 5+length);
							newBuffer = trimmed;
							errorCode = -2;
						} else {
							byte[] trimmed = new byte[5+length];
							System.arraycopy(newBuffer, 0, trimmed, 0, 5+length);
							newBuffer = trimmed;
						}
					} else {
						// wrong length, not enough buffer obtained
						errorCode = -3;
					}
				} else {
					errorCode = -3;
				}
			}
		} else {
			errorCode = -3;
		}
		
		try {
			String str = HexConverter.bytesToHex(newBuffer);
			if (errorCode == -2) {
				listener.notifyWarning("in:" + str + " (CRC Fail)");
				Logger.log("in:" + str + " (CRC Fail)");
			} else if (errorCode == -3) {
				listener.notifyWarning("in:" + str + " (Wrong Length)");
				Logger.log("in:" + str + " (Wrong Length)");					
			} else {
				listener.notifyWarning("in:" + str + " (CRC Success)");
				Logger.log("in:" + str + " (CRC Success)");					
			}
		} catch (Exception e) {
		}
		
		// Only frames that passed length and checksum reach the listener.
		if (errorCode != -3 && errorCode != -2) {
			if (newBuffer[0] == (byte) 0xF1) {
				// ACK
				listener.onPacketReceived(new ResponsePacket(newBuffer[1], newBuffer[2]));
				return;
			}
			// packet
			try {
				byte[] packetIn = new byte[((int)(newBuffer[2] & 0xFF) << 8) | (int)(newBuffer[3] & 0xFF)];
				System.arraycopy(newBuffer, 4, packetIn, 0, packetIn.length);
				listener.sendPacket(new Packet(newBuffer[0], newBuffer[1], packetIn));	
			} catch (Exception e) { }
		}
	}

	/**
	 * Handles a frame received over the Bluetooth link.
	 *
	 * @param data the received frame
	 */
	final void onBluetoothData(byte[] data) {
		// Every exception, including indices past a short frame, is swallowed and the frame
		// dropped.
		try {
			if (dualMode) {
				// In dual mode the last byte is checksumA of the rest; a mismatch drops the frame.
				byte[] frame = new byte[data.length - 1];
				System.arraycopy(data, 0, frame, 0, frame.length);
				if (checksumA(frame) != data[frame.length])
					return;
			}
			if (!dualMode) {
				parseResponse(data);
				synchronized (queueLock) {
					queueLock.notify();
				}
				return;
			}
			// dualMode is cleared before sendPacket, so the follow-up packet goes out without the
			// dual-mode header and later frames skip straight to parseResponse.
			if (data[0] == 0x66) {
				clearCurrent();
				initPending = false;
				listener.notifyWarning("This is dual mode module");
				setState(6);
				lastDevice = pendingDevice;
				pendingDevice = null;
				dualMode = false;
				byte[] payload = new byte[3];
				payload[0] = WisePadController.packetPrefix;
				payload[2] = (byte) 0xFA;
				sendPacket(new Packet((byte) 0x50, payload));
				return;
			}
			if (data[0] == 0x77) {
				new Thread(new StatusFrameTask(this)).start();
				return;
			}
			// Byte 3 is the frame type; only 0x02, 0x41 and 0x42 are handled.
			if (data[3] == 0x02) {
				clearCurrent();
				initPending = false;
				if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_2) {
					listener.onBtv2Connected(pendingDevice);
				} else if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_4) {
					listener.onBtv4Connected();
				}
				listener.notifyWarning("This is NOT dual mode module");
				setState(6);
				lastDevice = pendingDevice;
				pendingDevice = null;
				return;
			}
			if (data[3] == 0x41) {
				// acknowledgement of a sent frame
				int ackSequence = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
				// Stale acks are ignored; the sequence wraps at 65536 to fit two bytes.
				if (ackSequence == sequence) {
					awaitingAck = false;
					sequence = (sequence + 1) % 65536;
					// The first accepted ack completes the handshake, like a 0x02 frame.
					if (initPending) {
						initPending = false;
						if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_2) {
							listener.onBtv2Connected(pendingDevice);
						} else if (WisePadController.getMode() == BluetoothVersion.BLUETOOTH_4) {
							listener.onBtv4Connected();
						}
						listener.notifyWarning("This is NOT dual mode module");
						setState(6);
						lastDevice = pendingDevice;
						pendingDevice = null;
					}
					synchronized (queueLock) {
						queueLock.notify();
					}
				}
				return;
			}
			if (data[3] != 0x42)
				return;

			// data frame
			int length = data[15] & 0xFF;
			// Payload length is at byte 15, payload from 16, checksumB right after. Example:
			// length 4 puts checksumB at byte 20.
			int frameSequence = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
			byte[] payload = new byte[length];
			System.arraycopy(data, 16, payload, 0, payload.length);
			if (checksumB(payload) != data[length + 16])
				return;

			// acknowledge the data frame
			ByteArrayOutputStream ack = new ByteArrayOutputStream();
			// 9-byte ack echoing the sequence; length 6 follows the minus-three rule.
			ack.write(0x55);
			ack.write(6);
			ack.write(0);
			ack.write(2);
			ack.write(data[4]);
			ack.write(data[5]);
			ack.write(0);
			ack.write(0x42);
			ack.write(checksumA(ack.toByteArray()));
			// Acked before the repeat check, so a resent frame is acked again but parsed once;
			// only an immediate repeat is skipped.
			write2(ack.toByteArray());

			// skip repeated frames
			if (lastSequence == frameSequence)
				return;
			lastSequence = frameSequence;
			parseResponse(payload);
		} catch (Exception e) { }
	}
}
