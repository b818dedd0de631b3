/*
 * Carries packets between the host and a device over a connection whose type selects the framing,
 * the chunk sizes and the retry timing. Outgoing packets are split into numbered chunks, and
 * incoming chunks are reassembled into whole messages. Commands enter through enqueue into
 * pendingCommands, and CommandQueueThread takes them one at a time and calls sendPacket.
 * sendPacket runs sendInit first if the handshake is not done, and sendInit blocks on responseLock
 * until onData or a ResendThread calls notify. Each outgoing chunk arms a ResendThread in
 * pendingSend that rewrites it on a timer until onData sees the device's reply and cancels it.
 */
package com.dalravik.codec;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/** Manages the communication channel with the device. */
final class DeviceChannel {

	/** Retry delays for connection types. */
	static final Hashtable retryDelays;

	/** Upper limits of the chunk payload size for connection types. */
	private static Hashtable maxPacketSizes = new Hashtable();

	/** Sizes sent in the init request for connection types. */
	protected static final Hashtable chunkSizes = new Hashtable();

	static {
		// All three tables are looked up with the connection type and unboxed with intValue. Each
		// type is put into each table, so the lookups below never return null for these five
		// types. A retry delay of 0, as for NONE, makes ResendThread report UNKNOWN at once
		// instead of waiting.
		retryDelays = new Hashtable();
		retryDelays.put(ConnectionType.NONE, new Integer(0));
		retryDelays.put(ConnectionType.AUDIO, new Integer(1000));
		retryDelays.put(ConnectionType.BLUETOOTH_2, new Integer(1000));
		retryDelays.put(ConnectionType.BLUETOOTH_4, new Integer(2000));
		retryDelays.put(ConnectionType.SERIAL, new Integer(1000));

		maxPacketSizes.put(ConnectionType.NONE, new Integer(0));
		maxPacketSizes.put(ConnectionType.AUDIO, new Integer(65535));
		maxPacketSizes.put(ConnectionType.BLUETOOTH_2, new Integer(65535));
		maxPacketSizes.put(ConnectionType.BLUETOOTH_4, new Integer(120));
		maxPacketSizes.put(ConnectionType.SERIAL, new Integer(65535));

		chunkSizes.put(ConnectionType.NONE, new Integer(0));
		chunkSizes.put(ConnectionType.AUDIO, new Integer(250));
		chunkSizes.put(ConnectionType.BLUETOOTH_2, new Integer(100));
		chunkSizes.put(ConnectionType.BLUETOOTH_4, new Integer(100));
		chunkSizes.put(ConnectionType.SERIAL, new Integer(256));
	}

	BBDeviceController callback;
	private DeviceSession session;
	final ConnectionType type;
	private BluetoothSocket socket;
	private BluetoothGatt gatt;
	AudioSink transmitter;
	private AudioSource receiver;
	/**
	 * For Bluetooth and serial links, this holds the bytes that have arrived but do not yet form a
	 * whole frame. A flush thread empties it after 500 ms without new data.
	 */
	ByteArrayOutputStream inputBuffer;
	List pendingCommands = new ArrayList();
	boolean handshakeDone;
	private boolean pendingInit;
	/**
	 * Set when a frame starting 0x66 passes its checksum during the handshake; sendInit reads it
	 * to decide whether to go on.
	 */
	private boolean acked;
	private CommandQueueThread queueThread;
	ResendThread pendingSend;
	private ResendThread retrySend;
	private BluetoothFlushThread bluetoothFlushThread;
	private SerialFlushThread serialFlushThread;
	/**
	 * These are the pieces of the outgoing packet being sent, each at most maxPayloadSize bytes,
	 * and chunkIndex selects the one that buildChunk frames.
	 */
	List chunks = null;
	private List receivedChunks = null;
	int chunkIndex;
	/**
	 * Counts the resends of the current payload; ResendThread increments it and gives up with
	 * TIMEOUT once it reaches 4.
	 */
	int retryCount;
	/**
	 * Counts consecutive bad audio frames and is reset to 0 by any frame whose checksum matches.
	 */
	private int errorCount = 0;
	/**
	 * This value is used until the handshake reply or the constructor's info table replaces it.
	 */
	int maxPayloadSize = 100;
	/**
	 * Guards pendingCommands, which enqueue fills and CommandQueueThread drains, waiting on this
	 * lock while the list is empty.
	 */
	final Object queueLock = new Object();
	/**
	 * sendInit waits on this lock after writing a request; onData wakes it when a reply arrives,
	 * and ResendThread wakes it on timeout.
	 */
	final Object responseLock = new Object();

	/**
	 * Constructor.
	 * 
	 * @param callbackClient The callback client.
	 * @param sessionObservor The device session.
	 * @param connectionType The connection type.
	 * @param bluetoothSocket The bluetooth socket.
	 * @param bluetoothGatt The bluetooth gatt.
	 * @param bluetoothGattCharacteristic The bluetooth gatt characteristic.
	 * @param listener The channel listener.
	 * @param autoPitch Unused flag.
	 * @param profile Unused profile object.
	 * @param info The channel information.
	 * @param is Unused input stream.
	 * @param os Unused output stream.
	 */
	protected DeviceChannel(BBDeviceController callbackClient, DeviceSession sessionObservor, ConnectionType connectionType, BluetoothSocket bluetoothSocket, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, ChannelListener listener, boolean autoPitch, Object profile, Hashtable info, InputStream is, OutputStream os) {
		callback = callbackClient;
		session = sessionObservor;
		type = connectionType;
		handshakeDone = false;
		pendingInit = false;

		// Only AUDIO builds a transmitter and receiver here, and it shares them with
		// DeviceCalibrator through its static fields. The other types report UNKNOWN and hand off
		// to a callback start method or to DeviceSession.configure.
		if (connectionType == ConnectionType.AUDIO) {
			transmitter = new AudioPlayer(callback, this);
			receiver = new AudioRecorder(this);
			receiver.start();
			DeviceCalibrator.callback = callback;
			DeviceCalibrator.monitor = session;
			DeviceCalibrator.tuner = (AudioPlayer) transmitter;
			DeviceCalibrator.audioEngine = (AudioRecorder) receiver;
			// A supplied info table stands in for the handshake reply, so handshakeDone is set and
			// sendPacket will not call sendInit.
			if (info != null) {
				info.get("firmwareVersion");
				String productId = (String) info.get("productId");
				info.get("packetFormatId");
				String maxSendPacketSize = (String) info.get("maxSendPacketSize");
				
				handshakeDone = true;
				
				DeviceSession.productId = productId == null ? "" : productId;
				// maxSendPacketSize is parsed as hex, then 6 is subtracted, and the result is
				// capped by the type's limit. For example, "0080" gives 128 - 6 = 122, which is
				// kept for AUDIO because it is below 65535. For BLUETOOTH_4 it would be capped to
				// 120.
				maxPayloadSize = Math.min(Integer.parseInt(maxSendPacketSize, 16) - 6, ((Integer) maxPacketSizes.get(connectionType)).intValue());
			}
			queueThread = new CommandQueueThread(this);
			queueThread.start();
			if (connectionType == ConnectionType.BLUETOOTH_2 || connectionType == ConnectionType.BLUETOOTH_4) {
				new Thread(new InitRunner(this)).start();
			}
		} else if (connectionType == ConnectionType.BLUETOOTH_2) {
			callback.notifyFailureCode(ErrorCode.UNKNOWN);
			callback.startBluetooth2();
		} else if (connectionType == ConnectionType.BLUETOOTH_4) {
			callback.notifyFailureCode(ErrorCode.UNKNOWN);
			callback.startBluetooth4();
		} else if (connectionType == ConnectionType.SERIAL) {
			callback.notifyFailureCode(ErrorCode.UNKNOWN);
			callback.startSerial();
		} else {
			callback.notifyFailureCode(ErrorCode.UNKNOWN);
			DeviceSession.configure(connectionType);
		}
	}

	/** Resets the channel. */
	protected final void reset() {
		// Clearing handshakeDone makes the next sendPacket run sendInit again before sending
		// anything.
		cancelSend();
		pendingCommands.clear();
		handshakeDone = false;
	}

	/** Closes the channel. */
	protected final void close2() {
		// Sets the stop and cancel flags, so the queue and resend threads end only when they next
		// check those flags.
		reset();
		if (queueThread != null) {
			queueThread.stopped = true;
		}
		if (pendingSend != null) {
			pendingSend.cancelled = true;
		}
		// receiver is only created for AUDIO.
		if (receiver != null) {
			receiver.stop();
		}
		if (type == ConnectionType.BLUETOOTH_2) {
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
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (type == ConnectionType.BLUETOOTH_4) {
			if (gatt != null) {
				gatt.disconnect();
			}
		}
	}

	/**
	 * Gets the connection type.
	 * 
	 * @return The connection type.
	 */
	protected final ConnectionType getType() {
		return type;
	}

	/**
	 * Enqueues the specified command.
	 * 
	 * @param command The command.
	 */
	protected final void enqueue(Packet command) {
		// While the calibrator is running, only packets whose header equals toneSequence08 or
		// whose parity flag is set are queued; the others are refused with WAITING_FOR_DEVICE.
		if (!Arrays.equals(command.getHeader(), ToneTable.toneSequence08) && !command.getParity() && DeviceCalibrator.running) {
			callback.notifyFailureCode(ErrorCode.WAITING_FOR_DEVICE);
		} else {
			synchronized (queueLock) {
				pendingCommands.add(command);
				// Wakes CommandQueueThread if it is waiting for the queue to become non-empty.
				queueLock.notify();
			}
		}
	}

	/**
	 * Builds the current chunk payload.
	 * 
	 * @param retry Determines whether the resend flag is set.
	 * @return The payload.
	 */
	private byte[] buildChunk(boolean retry) {
		// Frame layout: an optional AUDIO modeCode byte, then a flags byte, then a byte holding
		// the last index and the current index, then a 2-byte big-endian length, then the chunk,
		// then a checksum over everything before it.
		byte[] chunk = (byte[]) chunks.get(chunkIndex);
		byte[] header = new byte[2];

		// The 0x40 bit marks a resend. ResendThread always gets the copy built with retry true.
		if (retry) {
			header[0] |= 0x40;
		}
		header[0] = (byte) header[0];
		// Both indexes are masked to 4 bits. With 3 chunks and chunkIndex 1, the byte is (2 << 4)
		// | 1 = 0x21. A packet of more than 16 chunks would wrap these indexes.
		header[1] |= (chunks.size() - 1 & 0x0F) << 4;
		header[1] |= chunkIndex & 0x0F;
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		if (type == ConnectionType.AUDIO) {
			ms.write(DeviceCalibrator.modeCode);
		}
		ms.write(header, 0, header.length);
		ms.write((chunk.length >> 8) & 0xFF);
		ms.write(chunk.length & 0xFF);
		ms.write(chunk, 0, chunk.length);
		ms.write(Checksum.compute(ms.toByteArray()));

		return ms.toByteArray();
	}

	/**
	 * Sends the specified ACK code.
	 * 
	 * @param ack The ACK code.
	 * @param totalChunks The index of the last chunk.
	 * @param currentChunk The zero based index of the current chunk.
	 */
	private void sendAck(byte ack, byte totalChunks, byte currentChunk) {
		// The ACK has the same layout as a chunk frame but a zero length and no payload. It is
		// written directly, with no ResendThread behind it.
		byte[] data = new byte[2];
		data[0] |= ack;
		data[1] |= (totalChunks & 0x0F) << 4;
		data[1] |= currentChunk & 0x0F;
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		if (type == ConnectionType.AUDIO) {
			ms.write(DeviceCalibrator.modeCode);
		}
		ms.write(data, 0, data.length);
		ms.write(0);
		ms.write(0);
		ms.write(Checksum.compute(ms.toByteArray()));
		write(ms.toByteArray());
	}

	/**
	 * Writes the specified data.
	 * 
	 * @param data The data to write.
	 */
	final void write(byte[] data) {
		// On AUDIO, the modeCode byte comes first, so the flags byte with the 0x40 resend bit sits
		// at index 1.
		boolean retry = type == ConnectionType.AUDIO && (data[1] & 0x40) != 0;
		
		// The message text is built but not passed on
		new StringBuilder("channel out: ").append(ByteEncoder.toHex(data)).append(retry ? "(resend)" : "").toString();
		callback.notifyPong();
		
		transmitter.play(data);
	}

	/** Perform the post-connection initialization. */
	final void sendInit() {
		byte[] connectionTypeCode;

		// Bluetooth links with pendingInit first send a fixed command and wait for its reply. A
		// matching 0x66 frame in onData sets acked, and without that the method calls
		// startBluetooth2 and stops.
		if ((type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4) && pendingInit) {
			connectionTypeCode = ByteEncoder.fromHex("5507003F0000000101B8");
			cancelSend();
			retryCount = 0;
			pendingSend = new ResendThread(this, connectionTypeCode, ((Integer) retryDelays.get(type)).intValue());
			pendingSend.start();
			synchronized (responseLock) {
				write(connectionTypeCode);
				try {
					responseLock.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		
		if (type != ConnectionType.BLUETOOTH_2 && type != ConnectionType.BLUETOOTH_4) {
			pendingInit = false;
		} else if (pendingInit && !acked) {
			callback.startBluetooth2();
			return;
		}

		ByteArrayOutputStream ms = new ByteArrayOutputStream();

		if (type == ConnectionType.SERIAL) {
			ms.write(0x00);
			ms.write(0x00);
			ms.write(0x00);
			ms.write(0x08);
			ms.write(0xD0);
			ms.write(0x00);
			ms.write(0x00);
			ms.write(0x00);
			ms.write(0x02);
			ms.write(0x01);
			ms.write(0x00);
			ms.write(0xDF);
			ms.write(0xC1);
		} else {
			// The init request is 50 80 00 03, then modeCode, then the type's chunk size as two
			// big-endian bytes, then a checksum. For AUDIO, 250 is sent as 00 FA.
			ms.write(0x50);
			ms.write(0x80);
			ms.write(0x00);
			ms.write(0x03);
			ms.write(DeviceCalibrator.modeCode);
			int chunkSize = ((Integer) chunkSizes.get(type)).intValue();
			// NONE has a chunk size of 0, which stops init here with UNKNOWN, so handshakeDone
			// stays false.
			if (chunkSize <= 0) {
				callback.notifyFailureCode(ErrorCode.UNKNOWN);
				return;
			}
			ms.write((chunkSize >> 8) & 0xFF);
			ms.write(chunkSize & 0xFF);
			ms.write(Checksum.compute(ms.toByteArray()));
		}

		if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4) {
			// Frame as 0xAA ... 0xBB, escaping frame bytes with 0xCC
			byte[] result = ms.toByteArray();
			ms.reset();
			ms.write(0xAA);
			// Each 0xAA, 0xBB or 0xCC inside the body gets a 0xCC written before it. For example,
			// a body byte 0xBB goes out as CC BB, so the closing 0xBB stays unambiguous.
			for (int i = 0; i < result.length; i++) {
				if ((result[i] & 255) == 0xAA || (result[i] & 255) == 0xBB || (result[i] & 255) == 0xCC) {
					ms.write(0xCC);
				}
				ms.write(result[i]);
			}
			ms.write(0xBB);
		}
		connectionTypeCode = ms.toByteArray();
		cancelSend();
		retryCount = 0;
		pendingSend = new ResendThread(this, connectionTypeCode, ((Integer) retryDelays.get(type)).intValue());
		pendingSend.start();
		// The write happens while holding responseLock, and onData must take that lock to notify.
		// So a fast reply cannot be signalled before wait has released the lock, and the wakeup is
		// not lost. The wait also ends when ResendThread gives up.
		synchronized (responseLock) {
			write(connectionTypeCode);
			try {
				responseLock.wait();
			} catch (InterruptedException e) {
			}
		}
		// This runs whether the wait ended through a reply or a timeout.
		if (type == ConnectionType.BLUETOOTH_2) {
			callback.notifyReady();
		} else if (type == ConnectionType.BLUETOOTH_4) {
			callback.notifyConnecting();
		}
	}

	/**
	 * Handles data received from the device.
	 * 
	 * @param data The input data.
	 */
	protected final void onData(byte[] data) {
		while (true) {
			// The message text is built but not passed on
			new StringBuilder("channel in: ").append(ByteEncoder.toHex(data)).toString();
			callback.notifyPong();
			// Bluetooth and serial bytes are appended to inputBuffer, and the whole buffer is
			// parsed. The previous flush thread is cancelled and a new one started, so the buffer
			// is discarded only after 500 ms of silence. AUDIO data is parsed as it arrives.
			if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4) {
				inputBuffer.write(data, 0, data.length);
				data = inputBuffer.toByteArray();
				if (bluetoothFlushThread != null) {
					bluetoothFlushThread.cancelled = true;
				}
				bluetoothFlushThread = new BluetoothFlushThread(this);
				bluetoothFlushThread.start();
			} else if (type == ConnectionType.SERIAL) {
				inputBuffer.write(data, 0, data.length);
				data = inputBuffer.toByteArray();
				if (serialFlushThread != null) {
					serialFlushThread.cancelled = true;
				}
				serialFlushThread = new SerialFlushThread(this);
				serialFlushThread.start();
			}
			
			// A later pass sets data to an empty array. For AUDIO, that ends the loop here.
			if (data.length == 0) {
				return;
			}
			
			// This is set once a whole frame has been cut from inputBuffer, so the loop makes
			// another pass over any bytes left after it.
			boolean haveMore = false;
			
			if (!handshakeDone) {
				
				if (data[0] == 0x51) {
					if (data.length >= 4) {
						// For a frame starting 0x51, the length is in bytes 2 and 3, and the whole
						// frame is len + 5 bytes: a 4-byte header, the body, and a checksum. For
						// example, len 3 needs 8 bytes, the checksum is at index 7, and bytes from
						// index 8 are put back in inputBuffer.
						int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
						if (data.length >= len + 5) {
							byte[] respData = new byte[len + 4];
							System.arraycopy(data, 0, respData, 0, respData.length);
							if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4 || type == ConnectionType.SERIAL) {
								inputBuffer.reset();
								inputBuffer.write(data, respData.length + 1, data.length - respData.length - 1);
								haveMore = true;
							}
							// A matching 0x51 frame ends the wait in sendInit with
							// FIRMWARE_NOT_SUPPORTED. handshakeDone stays false, so sendPacket
							// does not send.
							if (Checksum.compute(respData) == data[respData.length]) {
								cancelSend();
								callback.notifyFailureCode(ErrorCode.FIRMWARE_NOT_SUPPORTED);
								synchronized (responseLock) {
									responseLock.notify();
								}
							} else {
								callback.notifyPong();
							}
						} else {
							callback.notifyPong();
						}
					}
				} else if (data[0] == 0x66) {
					// A 0x66 frame has a 1-byte length at index 1 and totals len + 3 bytes. Its
					// checksum uses Checksum.computeAlt instead of compute.
					if (data.length > 2) {
						int len = (data[1] & 0xFF);
						if (data.length >= len + 3) {
							byte[] respData = new byte[len + 2];
							System.arraycopy(data, 0, respData, 0, respData.length);
							if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4 || type == ConnectionType.SERIAL) {
								inputBuffer.reset();
								inputBuffer.write(data, respData.length + 1, data.length - respData.length - 1);
								haveMore = true;
							}
							if (Checksum.computeAlt(respData) == data[respData.length]) {
								cancelSend();
								acked = true;
								synchronized (responseLock) {
									responseLock.notify();
								}
							}
						} else {
							callback.notifyPong();
						}
					}
				} else if (data.length >= 4) {
					// Any other first byte is read as a standard frame, whose body must hold the
					// nested handshake reply.
					int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
					if (data.length >= len + 5) {
						byte[] respData = new byte[len + 4];
						System.arraycopy(data, 0, respData, 0, respData.length);
						if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4 || type == ConnectionType.SERIAL) {
							inputBuffer.reset();
							inputBuffer.write(data, respData.length + 1, data.length - respData.length - 1);
							haveMore = true;
						}
						if (Checksum.compute(respData) == data[respData.length]) {
							byte[] rdata = new byte[len];
							System.arraycopy(data, 4, rdata, 0, rdata.length);
							// The nested reply starts 50 01 and has its own big-endian size at
							// bytes 3 and 4, its own checksum at index psize + 5, and tag data
							// from index 5. For example, psize 10 needs at least 16 bytes.
							if (rdata.length > 2 && rdata[0] == 0x50 && rdata[1] == 0x01 && rdata.length >= 5) {
								int psize = ((rdata[3] & 0xFF) << 8) | (rdata[4] & 0xFF);
								if (rdata.length >= psize + 6) {
									byte[] pdata = new byte[psize + 5];
									System.arraycopy(rdata, 0, pdata, 0, pdata.length);
									if (Checksum.compute(pdata) == rdata[pdata.length]) {
										byte[] spdata = new byte[psize];
										System.arraycopy(rdata, 5, spdata, 0, spdata.length);
										// Tag D3 gives the product id and tag DF3A the send packet
										// size, which is parsed as hex as in the constructor. The
										// values of D7 and D4 are read but not kept.
										List templates = PosCallbackStub.parse(ByteEncoder.toHex(spdata));
										String firmwareVersion = PosCallbackStub.findTag(templates, "D7").value;
										String productId = PosCallbackStub.findTag(templates, "D3").value;
										String packetFormatId = PosCallbackStub.findTag(templates, "D4").value;
										String maxSendPacketSize = PosCallbackStub.findTag(templates, "DF3A").value;
										
										DeviceSession.productId = productId == null ? "" : productId;
										handshakeDone = true;
										maxPayloadSize = Math.min(Integer.parseInt(maxSendPacketSize, 16) - 6, ((Integer) maxPacketSizes.get(type)).intValue());
										
										cancelSend();
										synchronized (responseLock) {
											responseLock.notify();
										}
									} else {
										callback.notifyPong();
									}
								} else {
									callback.notifyPong();
								}
							}
						} else {
							callback.notifyPong();
						}
					} else {
						if (type == ConnectionType.AUDIO) {
							callback.notifyPong();
						}
					}
				}
			} else {
				// After the handshake, every frame is a chunk or an ACK in the buildChunk layout.
				// The low 3 bits of byte 0 give the code, and byte 1 gives the last index and the
				// current index.
				if (data.length >= 4) {
					int len = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
					if (data.length >= len + 5) {
						byte[] respData = new byte[len + 4];
						System.arraycopy(data, 0, respData, 0, respData.length);
						if (type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4 || type == ConnectionType.SERIAL) {
							inputBuffer.reset();
							inputBuffer.write(data, respData.length + 1, data.length - respData.length - 1);
							haveMore = true;
						}
						if (Checksum.compute(respData) == data[respData.length]) {
							errorCount = 0;
							byte code = (byte) (data[0] & 7);
							byte totalChunks = (byte) ((data[1] >> 4) & 0xF);
							byte currentChunk = (byte) (data[1] & 0xF);
							byte[] psdata = new byte[len];
							System.arraycopy(data, 4, psdata, 0, psdata.length);
							if (code == 6) {
								// The device asks for the chunk to be sent again
								if (chunks != null && currentChunk < chunks.size()) {
									cancelSend();
									chunkIndex = currentChunk;
									// The device's code 6 asks for the chunk at its index again.
									// The chunk is rebuilt with the resend bit, rearmed and
									// written.
									byte[] chunkData = buildChunk(true);
									cancelSend();
									pendingSend = new ResendThread(this, chunkData, ((Integer) retryDelays.get(type)).intValue());
									pendingSend.start();
									write(chunkData);
								}
								// A pass that ends early must still parse bytes left behind in
								// inputBuffer.
								if (haveMore && inputBuffer.size() > 0) {
									data = new byte[0];
									continue;
								}
								return;
							} else if (code == 0 && len == 0) {
								chunkIndex++;
								
								cancelSend();
								
								if (chunks != null && chunkIndex < chunks.size()) {
									byte[] nextChunkData = buildChunk(false);
									// The plain copy is written now, and the copy with the resend
									// bit is what ResendThread repeats.
									byte[] resendChunkData = buildChunk(true);
									
									cancelSend();
									pendingSend = new ResendThread(this, resendChunkData, ((Integer) retryDelays.get(type)).intValue());
									pendingSend.start();
									
									write(nextChunkData);
								}
								if (haveMore && inputBuffer.size() > 0) {
									data = new byte[0];
									continue;
								}
								return;
							} else if (code == 0) {
								// Only chunk 0 starts a new incoming message. A later chunk with
								// no message started is answered with code 6 for index 0, asking
								// for a restart.
								if (currentChunk == 0) {
									if (receivedChunks == null) {
										receivedChunks = new ArrayList();
									}
								} else {
									if (receivedChunks == null) {
										sendAck((byte) 6, totalChunks, (byte) 0);
										if (haveMore && inputBuffer.size() > 0) {
											data = new byte[0];
											continue;
										}
										return;
									}
								}
								// A repeated index replaces the stored chunk, the next expected
								// index is appended, and a gap is answered with code 6 for the
								// first missing index. For example, with 1 chunk stored, chunk 2
								// asks for index 1.
								if (receivedChunks.size() > currentChunk) {
									receivedChunks.remove(currentChunk);
									receivedChunks.add(currentChunk, psdata);
									// A single-chunk message, where the last index is 0, gets no
									// ACK.
									if (totalChunks > 0) {
										sendAck((byte) 0, totalChunks, currentChunk);
									}
								} else if (receivedChunks.size() == currentChunk) {
									receivedChunks.add(psdata);
									if (totalChunks > 0) {
										sendAck((byte) 0, totalChunks, currentChunk);
									}
								} else {
									sendAck((byte) 6, totalChunks, (byte) receivedChunks.size());
								}
								// Reaching the last index completes the message once every earlier
								// chunk has been received.
								if (currentChunk == totalChunks && receivedChunks.size() > totalChunks) {
									cancelSend();
									
									ByteArrayOutputStream ms = new ByteArrayOutputStream();
									// With a last index of 2, chunks 0, 1 and 2 are concatenated
									// in order.
									for (int i = 0; i < receivedChunks.size() && i <= totalChunks; i++) {
										byte[] receivedChunk = (byte[]) receivedChunks.get(i);
										ms.write(receivedChunk, 0, receivedChunk.length);
									}
									synchronized (queueLock) {
										queueLock.notify();
									}
									// The incoming and outgoing chunk state is cleared before
									// deliver, so the next message starts fresh.
									receivedChunks = null;
									chunks = null;
									session.deliver(ms.toByteArray());
								}
							}
						} else {
							// A checksum mismatch on AUDIO adds to errorCount, which is shared
							// with the short-frame cases below. CRC_ERROR is reported only when
							// the count reaches exactly 3, until a good frame resets it.
							callback.notifyPong();
							if (type == ConnectionType.AUDIO) {
								errorCount++;
								if (errorCount == 3) {
									callback.notifyFailureCode(ErrorCode.CRC_ERROR);
								}
							}
						}
					} else {
						if (type == ConnectionType.AUDIO) {
							callback.notifyPong();
							errorCount++;
							if (errorCount == 3) {
								callback.notifyFailureCode(ErrorCode.COMM_ERROR);
							}
						}
					}
				} else {
					if (type == ConnectionType.AUDIO) {
						callback.notifyPong();
						errorCount++;
						if (errorCount == 3) {
							callback.notifyFailureCode(ErrorCode.COMM_ERROR);
						}
					}
				}
			}
			// Process any remaining buffered bytes on the next pass
			if (!haveMore || inputBuffer.size() <= 0) {
				return;
			}
			data = new byte[0];
		}
	}

	/**
	 * Sets an extra delay for the pending resend.
	 * 
	 * @param delay The extra delay.
	 */
	protected final void setRetryDelay(int delay) {
		// ResendThread sleeps this extra time after its normal delay, so this has effect only
		// before that thread reaches its extra sleep.
		if (pendingSend != null) {
			pendingSend.extraDelay = delay;
		}
	}

	/** Cancels the current resend thread. */
	final void cancelSend() {
		if (pendingSend != null) {
			// The thread keeps sleeping, but when it wakes, the flag makes it do nothing.
			pendingSend.cancelled = true;
			pendingSend = null;
		}
	}

	/** Pauses the current resend thread. */
	protected final void pauseSend() {
		if (pendingSend != null) {
			// The paused copy is a new unstarted thread with the same payload and delay, and
			// resumeSend starts a fresh one from it. retryCount is not reset, so earlier attempts
			// still count.
			retrySend = new ResendThread(this, pendingSend.payload, pendingSend.retryDelay);
			pendingSend.cancelled = true;
			pendingSend = null;
		}
	}

	/** Resumes the paused resend thread. */
	protected final void resumeSend() {
		if (retrySend != null) {
			pendingSend = new ResendThread(this, retrySend.payload, retrySend.retryDelay);
			pendingSend.start();
			retrySend = null;
		}
	}

	/**
	 * Sends the specified packet.
	 * 
	 * @param packet The packet to send.
	 */
	final void sendPacket(Packet packet) {
		// sendInit blocks until a reply or a timeout. handshakeDone is checked again because init
		// can end without completing, and in that case the packet is not sent.
		if (!handshakeDone) {
			sendInit();
		}
		if (handshakeDone) {
			byte[] packetData = packet.toBytes();
			
			chunks = new ArrayList();
			
			// The packet is cut into maxPayloadSize pieces. For example, 250 bytes with a size of
			// 100 gives chunks of 100, 100 and 50, and then only chunk 0 is written; each ACK in
			// onData sends the next.
			for (int offset = 0; offset < packetData.length; offset += maxPayloadSize) {
				byte[] chunk = new byte[Math.min(maxPayloadSize, packetData.length - offset)];
				System.arraycopy(packetData, offset, chunk, 0, chunk.length);
				chunks.add(chunk);
			}
			
			chunkIndex = 0;
			
			byte[] chunkData = buildChunk(false);
			
			// A packet whose parity flag is set is written once, with no resend thread.
			if (!packet.getParity()) {
				byte[] resendChunkData = buildChunk(true);
				retryCount = 0;
				cancelSend();
				pendingSend = new ResendThread(this, resendChunkData, ((Integer) retryDelays.get(type)).intValue());
				pendingSend.start();
			}
			write(chunkData);
		}
	}
}
