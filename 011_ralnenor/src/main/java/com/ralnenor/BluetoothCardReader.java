/*
 * Drives a card reader over a Bluetooth serial (RFCOMM) link and turns its replies into listener
 * callbacks and settings dialogs. connect starts a ConnectThread, which on success hands its
 * socket to a ReadThread; the read loop classifies each read as an ACK, a NAK or data and posts it
 * to handleResponse on the Handler's thread. Each send method stores a code in expectedResponse
 * before writing, and the read thread copies it into pendingCommand when a reply arrives, so
 * handleResponse knows which command the reply belongs to. Data replies to some settings open a
 * choice dialog preselected from the reply, and picking an entry sends a new setting command.
 */
package com.ralnenor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothCardReader implements CardReaderCommands {
	private CardReaderCallback listener;

	// Command codes: 19 means no command pending, 11 is the reset sequence.
	private int pendingCommand = 19;
	/**
	 * Set by each send method before writing. On a data reply, an ACK or a NAK it is copied into
	 * pendingCommand, so it must be set before send() runs, or the reply is matched to the
	 * previous command.
	 */
	private int expectedResponse = -1;
	/**
	 * Position in the reset sequence run while pendingCommand is 11: it goes 0 to 3, advances on
	 * each ACK, and returns to 0 after the last ACK or after retries run out.
	 */
	private int stepIndex = 0;
	/**
	 * Counts NAKs during the reset sequence and is cleared by every ACK there; resends stop once
	 * it reaches 3.
	 */
	private int retryCount = 0;
	/**
	 * Index preselected in the next choice dialog, derived from byte 4 of a data reply; -1 leaves
	 * no entry checked.
	 */
	private int selectedOption = -1;

	/**
	 * Set true by the read loop and false when a read fails; the ReadThread's poll timer watches
	 * it to post onConnected.
	 */
	private boolean connected = false;
	/**
	 * Guards against a second connect while one is in progress. It is cleared when the connect
	 * succeeds or fails, or in stopThreads.
	 */
	private boolean connecting = false;

	/**
	 * @parm promptsEnabled is used to determine if device need to update UI
	 */
	private boolean promptsEnabled = true;

	/**
	 * The standard Serial Port Profile UUID, used for both socket kinds made in createSocket.
	 */
	private UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothAdapter bluetoothAdapter;
	private ConnectThread connectThread = null;
	private ReadThread readThread = null;

	/**
	 * Bound to the looper of the thread that builds this object, so that thread needs a Looper;
	 * every listener callback and handleResponse runs there, off the Bluetooth threads.
	 */
	private Handler handler = new Handler();
	private Context context = null;

	public BluetoothCardReader(Context context) {
		// 获取BluetoothAdapter集合中的一个BluetoothAdapter，用于进行设备搜索等工作；
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		this.context = context;
	}

	/**
	 * A null device is reported through postError but the method goes on, so the connect thread
	 * then fails and posts a second error naming <NULL>. While a connect is in progress, further
	 * calls return at once.
	 */
	public synchronized void connect(BluetoothDevice device) {
		if (device == null) {
			postError("Can't find the com.evlalio.bluetooth device<null>.", 2);
		}

		if (this.bluetoothAdapter == null) {
			postError("The com.evlalio.bluetooth is unsurpported in your device.", 0);
		} else {
			if (this.connecting) {
				return;
			}
			startConnectThread(device);
		}
	}

	private void startConnectThread(BluetoothDevice device) {
		// Closing the old threads first means a new connect drops any open link; connecting is set
		// before start so a second connect() returns early.
		stopThreads();
		ConnectThread connectThread = new ConnectThread(device);
		this.connecting = true;
		connectThread.start();
		this.connectThread = connectThread;
	}

	/**
	 * Closing the read thread's socket makes its blocked read throw, which ends its loop and posts
	 * onDisconnected.
	 */
	private void stopThreads() {
		if (this.readThread != null) {
			this.readThread.closeStreams();
			this.readThread = null;
		}

		if (this.connectThread != null) {
			this.connectThread.closeSocket();
			this.connectThread = null;
			this.connecting = false;
		}
	}

	/**
	 * Reason codes used in this class: 0 for no adapter, 1 for a connect or stream failure, 2 for
	 * a null device.
	 */
	private void postError(final String string, final int reason) {
		// Post a new Runnable to the message queue, to be run on the handler's thread.
		this.handler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onError(reason, string);
				}
			}
		});
	}

	/**
	 * errCode is 0 for data, 6 for an ACK and 21 for a NAK, the three cases handleResponse
	 * switches on.
	 */
	private void postReceived(final byte[] data, final int errCode) {
		this.handler.post(new Runnable() {
			public void run() {
				BluetoothCardReader.this.handleResponse(data, errCode);
			}
		});
	}

	public void disconnect() {
		stopThreads();
	}

	public boolean isConnected() {
		return connected;
	}

	public void setListener(CardReaderCallback listener) {
		this.listener = listener;
	}

	/**
	 * Returns false before any connection exists or once the read thread's streams are closed; a
	 * failed write also returns false.
	 */
	public boolean send(byte[] data) {
		if (this.readThread != null) {
			return this.readThread.writeBytes(data);
		}
		return false;
	}

	private BluetoothSocket createSocket(BluetoothDevice device)
			throws IOException {
		// The insecure RFCOMM factory exists from API level 10 on; older platforms get the secure
		// socket.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) >= 10) {
			return device.createInsecureRfcommSocketToServiceRecord(this.sppUuid);
		}
		return device.createRfcommSocketToServiceRecord(this.sppUuid);
	}

	class ConnectThread extends Thread {
		private BluetoothSocket socket;
		private BluetoothDevice device;

		public ConnectThread(BluetoothDevice device) {
			try {
				BluetoothSocket tmpSocket = null;
				// On devices whose model name contains the fixed substring, the socket is made by
				// reflection through the hidden createRfcommSocket method on channel 1 instead of
				// a lookup by UUID. Any exception leaves socket null, so run() fails and posts the
				// connect error.
				if ((Build.MODEL != null)
						&& (Build.MODEL.toUpperCase().contains("HTC"))) {
					Method m = device.getClass().getMethod(
							"createRfcommSocket",
							new Class[] { Integer.TYPE });
					tmpSocket = (BluetoothSocket) m.invoke(device,
							new Object[] { Integer.valueOf(1) });
				} else {
					tmpSocket = BluetoothCardReader.this.createSocket(device);
				}
				this.socket = tmpSocket;
				this.device = device;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				// Discovery is cancelled first because an ongoing discovery slows or disturbs the
				// connect.
				BluetoothCardReader.this.bluetoothAdapter.cancelDiscovery();
				this.socket.connect();
				// connecting is cleared only after the read thread is started, so connect() keeps
				// ignoring calls until the socket is handed over.
				BluetoothCardReader.this.startReadThread(this.socket);
				BluetoothCardReader.this.connecting = false;
			} catch (Exception ex) {

				closeSocket();
				BluetoothCardReader.this.connecting = false;

				String deviceName = "<NULL>";
				if (this.device != null)
					deviceName = this.device.getName();
				BluetoothCardReader.this.postError("Failed to connect "
						+ deviceName + " because of " + ex.getMessage(), 1);
			}
		}

		public void closeSocket() {
			try {
				if (this.socket != null)
					this.socket.close();
			} catch (Exception localException) {
			}
			this.socket = null;
		}
	}

	/**
	 * Any previous read thread has its streams closed, which ends its loop, before the new one is
	 * started and stored.
	 */
	private void startReadThread(BluetoothSocket socket) {
		if (socket == null)
			return;
		if (this.readThread != null) {
			this.readThread.closeStreams();
		}
		ReadThread readThread = new ReadThread(socket);
		readThread.start();
		this.readThread = readThread;
	}

	private void postConnected() {
		this.handler.post(new Runnable() {
			public void run() {
				if (BluetoothCardReader.this.listener != null)
					BluetoothCardReader.this.listener.onConnected();
			}
		});
	}

	class ReadThread extends Thread {
		/**
		 * Socket设计实现客户端的网络应用，但在实现断开连接时关闭sketet需要close方法，会抛出IOException需处理一次。
		 * */
		private BluetoothSocket socket = null;
		private InputStream inputStream = null;
		private OutputStream outputStream = null;
		private Timer pollTimer = null;

		/**
		 * If fetching either stream throws, the timer is never created and the error is posted;
		 * run() then fails on the null stream and takes the disconnect path.
		 */
		public ReadThread(BluetoothSocket socket) {
			try {
				this.socket = socket;

				this.inputStream = socket.getInputStream();
				this.outputStream = socket.getOutputStream();

				this.pollTimer = new Timer();
				// Checks connected every 50 ms; once run() sets it, onConnected is posted a single
				// time and the timer cancels itself.
				this.pollTimer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						if (BluetoothCardReader.this.connected) {
							BluetoothCardReader.this.postConnected();
							ReadThread.this.pollTimer.cancel();
						}
					}
				}, 0L, 50L);
			} catch (Exception ex) {
				BluetoothCardReader.this.postError("Can't get stream because of "
						+ ex.getMessage(), 1);
			}
		}

		public void run() {
			while (true) {
				// connected turns true as soon as the loop starts, before any byte arrives, and
				// the poll timer reacts to that.
				BluetoothCardReader.this.connected = true;
				byte[] receivedData = new byte[1024];
				try {
					// One read may hold part of a message or several, and each read is handled as
					// one unit. At end of stream read returns -1, the array allocation throws, and
					// the disconnect path below runs.
					int readCount = this.inputStream.read(receivedData);
					byte[] data = new byte[readCount];
					System.arraycopy(receivedData, 0, data, 0, readCount);

					if (!handleControlByte(data, readCount)) {
						// pendingCommand is updated here on the read thread, before handleResponse
						// runs on the handler's thread.
						BluetoothCardReader.this.pendingCommand = BluetoothCardReader.this.expectedResponse;
						BluetoothCardReader.this.postReceived(data, 0);
					}
				} catch (Exception localException2) {
					localException2.printStackTrace();
					BluetoothCardReader.this.handler.post(new Runnable() {
						public void run() {
							if (BluetoothCardReader.this.listener != null) {
								BluetoothCardReader.this.listener.onDisconnected();
							}
						}
					});
					BluetoothCardReader.this.connected = false;
					// Going back to the idle code keeps a later reply from being matched to a
					// command sent over the lost link.
					BluetoothCardReader.this.pendingCommand = 19;
					closeStreams();
					return;
				}
			}
		}

		public void closeStreams() {
			try {
				if (this.socket != null) {
					this.socket.close();
				}
				if (this.inputStream != null) {
					this.inputStream.close();
				}

				if (this.outputStream != null) {
					this.outputStream.close();
				}
			} catch (Exception localException) {
			}
			// The fields are nulled even if a close threw, so writeBytes then returns false.
			this.socket = null;
			this.inputStream = null;
			this.outputStream = null;
		}

		public boolean writeBytes(byte[] data) {
			try {
				if (this.outputStream == null) {
					return false;
				}
				this.outputStream.write(data);
				this.outputStream.flush();
				return true;
			} catch (Exception ex) {
			}
			return false;
		}

		/**
		 * Only 1- or 2-byte reads count as control replies: first byte 6 is an ACK and 21 is a
		 * NAK. Anything else is returned as false and treated as data. An ACK or a NAK also moves
		 * expectedResponse into pendingCommand.
		 */
		private boolean handleControlByte(byte[] data, int size) {
			// For example, a one-byte read {6} posts an ACK, while a three-byte read starting with
			// 6 is passed on as data.
			if ((size != 1) && (size != 2)) {
				return false;
			}
			if (data[0] == 6) {
				BluetoothCardReader.this.pendingCommand = BluetoothCardReader.this.expectedResponse;
				BluetoothCardReader.this.postReceived(data, 6);
			} else {
				if (data[0] != 21) {
					return false;
				}
				BluetoothCardReader.this.pendingCommand = BluetoothCardReader.this.expectedResponse;
				BluetoothCardReader.this.postReceived(data, 21);
			}
			return true;
		}
	}

	/**
	 * 在不同情境下实现监听数据返回与对应命令的匹配
	 * */
	protected void handleResponse(byte[] data, int subCode) {
		// subCode comes from postReceived: 0 for data, 6 for an ACK, 21 for a NAK.
		switch (subCode) {
		case 0:
			try {
				this.selectedOption = -1;
				// Menus open only while promptsEnabled is true and the reply belongs to one of the
				// six settings that have a menu; byte 4 is mapped to the entry to preselect. A
				// reply shorter than five bytes throws here, which is caught so onDataReceived
				// still runs.
				if ((this.pendingCommand == 6) && (this.promptsEnabled)) {
					switch (data[4]) {
					case 48:
						this.selectedOption = 0;
						break;
					case 49:
						this.selectedOption = 1;
						break;
					case 50:
						this.selectedOption = 2;
						break;
					case 51:
						this.selectedOption = 3;
						break;
					case 52:
						this.selectedOption = 4;
						break;
					}
					showRawDecodingMenu();
				} else if ((this.pendingCommand == 10)
						&& (this.promptsEnabled)) {
					// For example, byte 4 equal to 50 preselects index 0, whose value in
					// showEncryptionMenu is also 50; each mapping mirrors its menu's data array.
					switch (data[4]) {
					case 50:
						this.selectedOption = 0;
						break;
					case 49:
						this.selectedOption = 1;
						break;
					}
					showEncryptionMenu();
				} else if ((this.pendingCommand == 8)
						&& (this.promptsEnabled)) {
					switch (data[4]) {
					case 48:
						this.selectedOption = 0;
						break;
					case 49:
						this.selectedOption = 1;
						break;
					}
					showKeyMenu();
				} else if ((this.pendingCommand == 7)
						&& (this.promptsEnabled)) {
					// 13 and 0 match the first two separator entries, and any other byte checks
					// the third, Others.
					switch (data[4]) {
					case 13:
						this.selectedOption = 0;
						break;
					case 0:
						this.selectedOption = 1;
						break;
					default:
						this.selectedOption = 2;
					}
					showTrailingSeparatorMenu();
				} else if ((this.pendingCommand == 2)
						&& (this.promptsEnabled)) {
					switch (data[4]) {
					case 48:
						this.selectedOption = 0;
						break;
					case 49:
						this.selectedOption = 1;
						break;
					case 50:
						this.selectedOption = 2;
						break;
					case 51:
						this.selectedOption = 3;
						break;
					case 52:
						this.selectedOption = 4;
						break;
					case 53:
						this.selectedOption = 5;
						break;
					case 54:
						this.selectedOption = 6;
						break;
					case 55:
						this.selectedOption = 7;
						break;
					case 56:
						this.selectedOption = 8;
						break;
					case 57:
						this.selectedOption = 9;
					}
					showTrackRequirementMenu();
				} else if ((this.pendingCommand == 3)
						&& (this.promptsEnabled)) {
					switch (data[4]) {
					case 13:
						this.selectedOption = 0;
						break;
					case 0:
						this.selectedOption = 1;
						break;
					default:
						this.selectedOption = 2;
					}
					showLeadingSeparatorMenu();
				}
			} catch (Exception localException) {
			}
			// onDataReceived runs for every data reply, with or without a menu, carrying the code
			// the reply was matched to.
			if (this.listener != null)
				this.listener.onDataReceived(this.pendingCommand, data);
			break;
		case 6:
			// Every code except 11 is simply reported as acknowledged; 11 drives the reset
			// sequence instead.
			switch (this.pendingCommand) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				if (this.listener != null) {
					this.listener.onCommandAcknowledged(this.pendingCommand);
				}
				break;
			case 11:
				// Each ACK sends the next step's command and advances stepIndex: after the ACK at
				// step 0 comes altNameCommand, then nameCommand, then trackStatusCommand, and the
				// ACK at step 3 ends the sequence and reports it.
				switch (this.stepIndex) {
				case 0:
					sendInitCommand(CardReaderCommands.altNameCommand);
					this.stepIndex += 1;
					break;
				case 1:
					sendInitCommand(CardReaderCommands.nameCommand);
					this.stepIndex += 1;
					break;
				case 2:
					sendInitCommand(CardReaderCommands.trackStatusCommand);
					this.stepIndex += 1;
					break;
				case 3:
					this.stepIndex = 0;
					if (this.listener != null) {
						this.listener.onCommandAcknowledged(this.pendingCommand);
					}
					break;
				}
				// An ACK restores the full retry budget for the next step.
				this.retryCount = 0;
				break;
			default:
				if (this.listener != null) {
					this.listener.onCommandAcknowledged(this.pendingCommand);
				}
				break;
			}
			break;
		case 21:
			switch (this.pendingCommand) {
			case 11:
				// A NAK resends the command of the current step while fewer than three retries
				// were made. Trace: NAKs with retryCount 0, 1 and 2 each resend; the fourth finds
				// 3, sends nothing, sets stepIndex to 0 and reports onCommandRejected, and
				// retryCount still rises to 4, so later NAKs keep reporting rejection until an ACK
				// clears it.
				switch (this.stepIndex) {
				case 0:
					if (this.retryCount < 3) {
						sendInitCommand(CardReaderCommands.resetCommand);
					}
					break;
				case 1:
					if (this.retryCount < 3) {
						sendInitCommand(CardReaderCommands.altNameCommand);
					}
					break;
				case 2:
					if (this.retryCount < 3) {
						sendInitCommand(CardReaderCommands.nameCommand);
					}
					break;
				case 3:
					if (this.retryCount < 3) {
						sendInitCommand(CardReaderCommands.trackStatusCommand);
					}
					break;
				}
				if (this.retryCount >= 3) {
					this.stepIndex = 0;
				}
				if ((this.retryCount >= 3) && (this.listener != null)) {
					this.listener.onCommandRejected(this.pendingCommand);
				}
				this.retryCount += 1;
				break;
			default:
				if (this.listener != null)
					this.listener.onCommandRejected(this.pendingCommand);
				break;
			}
			break;
		}
		// During the reset sequence expectedResponse must stay 11, so it is reset only for other
		// commands.
		if (this.pendingCommand != 11) {
			resetPending();
		}
	}

	/**
	 * 创建输入框的监听函数，其中点击确定按钮后，根据先前的选择选项来决定发送那条命令
	 * */
	public final void showInputDialog(final int mode) {
		AlertDialog.Builder inputBuilder = null;
		final Context ctx = this.context;
		final EditText input = new EditText(ctx);
		int inputSize = -1;
		// Modes 0 and 1 take up to 15 characters, modes 2 and 3 up to 6, and any other mode one,
		// matching the truncation in the send methods; a toast duration of 0 is the short length.
		if ((mode <= 3) && (mode >= 0)) {
			inputSize = 15;
			if ((mode != 0) && (mode != 1)) {
				inputSize = 6;
			}
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					inputSize) });
			Toast.makeText(ctx,
					"Can only input " + inputSize + " characters.", 0).show();
		} else {
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
			Toast.makeText(ctx, "Can only input 1 character.", 0).show();
		}
		// beforeTextChanged saves the text before each edit, and onTextChanged restores it when
		// the ByteUtils check rejects the new text, undoing that keystroke.
		input.addTextChangedListener(new TextWatcher() {
			String lastChar;

			{
				this.lastChar = input.getText().toString();
			}

			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (ByteUtils.containsInvalidChars(s.toString())) {
					input.setText(this.lastChar);

					Toast.makeText(ctx, "Can't input \"% E ? ; +\" characters",
							0).show();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				this.lastChar = s.toString();
			}

			public void afterTextChanged(Editable s) {
			}
		});
		inputBuilder = new AlertDialog.Builder(ctx);
		inputBuilder.setTitle("Input").setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/**
						 * Judge the Input content
						 * */
						String inputInfo = input.getText().toString();
						// Nothing is sent for empty input.
						if ((inputInfo == null) || ("".equals(inputInfo))) {
							return;
						}
						switch (mode) {
						case 0:
							BluetoothCardReader.this.sendNameField(inputInfo);
							break;
						case 1:
							BluetoothCardReader.this.sendAltField(inputInfo);
							break;
						case 2:
							// Modes 2 and 3 ask for a track next; 52–54 and 55–57 are the subcodes
							// sendTrackData and sendTrackDataAlt accept.
							int[] parametersForSendData = { 52, 53, 54 };
							BluetoothCardReader.this.showTrackDialog(ctx,
									inputInfo, parametersForSendData, mode);
							break;
						case 3:
							int[] parametersForSendDataAlt = { 55, 56, 57 };
							BluetoothCardReader.this.showTrackDialog(ctx,
									inputInfo, parametersForSendDataAlt, mode);
							break;
						case 4:
							// Modes 4 and 5 are opened by the Others entry of the separator menus
							// and send the one typed character.
							BluetoothCardReader.this.sendCharacter(inputInfo
									.charAt(0));
							break;
						case 5:
							BluetoothCardReader.this
									.setEndSentinel(inputInfo.charAt(0));
						}
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * which runs 0 to 2 and indexes data, so Track2 in mode 2 sends subcode 53.
	 */
	private void showTrackDialog(final Context context,
			final String inputInfo, final int[] data, final int mode) {
		String[] trackItems = { "Track1", "Track2", "Track3" };
		new AlertDialog.Builder(context)
				.setTitle("Choose Track")
				.setSingleChoiceItems(trackItems, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (mode == 2) {
									BluetoothCardReader.this.sendTrackData(
											data[which], inputInfo);
								} else if (mode == 3) {
									BluetoothCardReader.this.sendTrackDataAlt(
											data[which], inputInfo);
								}
								dialog.cancel();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).show();
	}

	/**
	 * mode picks the command a selection sends; 2, 3, 6, 7, 8 and 10 match the pendingCommand
	 * codes of the settings, while 0 and 1 send fixed commands. data holds the value sent for each
	 * entry.
	 */
	private void showChoiceDialog(final Context ctx, final String[] items,
			final int[] data, final int mode) {
		new AlertDialog.Builder(ctx)
				.setTitle("Your Choice")
				.setSingleChoiceItems(items, this.selectedOption,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (mode) {
								case 0:
									switch (which) {
									case 0:
										BluetoothCardReader.this.sendCommand(CardReaderCommands.ackDigitFourCommand);
										break;
									case 1:
										BluetoothCardReader.this.sendCommand(CardReaderCommands.ackDigitFiveCommand);
										break;
									case 2:
										BluetoothCardReader.this.sendCommand(CardReaderCommands.ackDigitSixCommand);
										break;
									}
									break;
								case 1:
									switch (which) {
									case 0:
										BluetoothCardReader.this
												.sendModeCommand(CardReaderCommands.ackDigitOneCommand);
										break;
									case 1:
										BluetoothCardReader.this
												.sendModeCommand(CardReaderCommands.ackDigitTwoCommand);
										break;
									case 2:
										BluetoothCardReader.this
												.sendModeCommand(CardReaderCommands.ackDigitThreeCommand);
										break;
									}
									break;
								// Leading separator: entries 0 and 1 send 13 or 0 through
								// sendCharacter, and Others opens input mode 4.
								case 3:
									if (which == 2) {
										BluetoothCardReader.this.showInputDialog(4);
									} else {
										BluetoothCardReader.this
												.sendCharacter((char) data[which]);
									}
									break;
								case 2:
									BluetoothCardReader.this
											.setTrackRequirement(data[which]);
									break;

								// Trailing separator: the same split, sending through
								// setEndSentinel or opening input mode 5.
								case 7:
									if (which == 2) {
										BluetoothCardReader.this.showInputDialog(5);
									} else {
										BluetoothCardReader.this
												.setEndSentinel(data[which]);
									}
									break;
								case 8:
									BluetoothCardReader.this.setKeyMode(data[which]);
									break;
								case 10:
									BluetoothCardReader.this
											.setEncryptionMode(data[which]);
									break;
								case 6:
									BluetoothCardReader.this
											.setRawDecodingMode(data[which]);
									break;
								}
								dialog.cancel();
							}
						}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create().show();
	}

	/**
	 * Mode 6 matches the code setRawDecodingMode stores in expectedResponse.
	 */
	protected void showRawDecodingMenu() {
		int[] data = { 48, 49, 50, 51, 52 };
		String[] rawOption = {
				"Raw Data Decoding in Both Directions, send out in ID TECH mode",
				"Decoding in Both Directions",
				"Moving stripe along head in direction of encoding",
				"Moving stripe along head against direction of encoding",
				"Raw Data Decoding in Both Directions, send out in other mode" };
		showChoiceDialog(this.context, rawOption, data, 6);
	}

	protected void showEncryptionMenu() {
		int[] data = { 50, 49 };
		String[] encryptionOption = { "Enable AES Encryption",
				"Enable TDES Encryption" };
		showChoiceDialog(this.context, encryptionOption, data, 10);
	}

	protected void showKeyMenu() {
		int[] data = { 48, 49 };
		String[] getTrackOption = { "Fix Key", "DUKPT Key" };
		showChoiceDialog(this.context, getTrackOption, data, 8);
	}

	protected void showTrackRequirementMenu() {
		int[] data = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };
		String[] getTrackOption = { "Any Track", "Require Track 1 Only",
				"Require Track 2 Only", "Require Track 1 and Track 2",
				"Require Track 3 Only", "Require Track 1 and Track 3",
				"Require Track 2 and Track 3", "Require All Tracks",
				"Any Track 1 and 2", "Any Track 2 and 3" };
		showChoiceDialog(this.context, getTrackOption, data, 2);
	}

	protected void showLeadingSeparatorMenu() {
		// The value 1 for Others is never sent; choosing it opens a one-character input instead.
		int[] data = { 13, 0, 1 };
		String[] leadingSeparatorOption = { "CR(0Dh)", "NONE(00h)", "Others" };
		showChoiceDialog(this.context, leadingSeparatorOption, data, 3);
	}

	protected void showTrailingSeparatorMenu() {
		int[] data = { 13, 0, 1 };
		String[] trailingSeparatorOption = { "CR(0Dh)", "NONE(00h)", "Others" };
		showChoiceDialog(this.context, trailingSeparatorOption, data, 7);
	}

	/**
	 * Input is cut to 15 characters before framing. A null input makes buildPacket throw, which is
	 * swallowed here, so nothing is sent.
	 */
	public void sendNameField(String inputInfo) {
		try {
			if ((inputInfo != null) && (inputInfo.length() > 15)) {
				inputInfo = inputInfo.substring(0, 15);
			}
			byte[] sendData = { 2, 83, -45 };
			this.expectedResponse = 12;
			byte[] suffixPackagePacket = buildPacket(inputInfo, sendData);
			send(suffixPackagePacket);
		} catch (Exception localException) {
		}
	}

	/**
	 * Layout is header, field, the byte 3, then the ByteUtils checksum of header XOR that of field
	 * XOR 3. Example: header {2,83,-45} and "AB" give field {3,2,65,66} and nine bytes
	 * {2,83,-45,3,2,65,66,3,checksum}.
	 */
	private byte[] buildPacket(String inputInfo, byte[] packetMessage) {
		byte[] fieldData = encodeField(inputInfo);

		int headerInfoLength = packetMessage.length;
		int fieldDataLength = fieldData.length;

		byte[] packetInfo = new byte[fieldDataLength + headerInfoLength + 2];
		packetInfo[packetInfo.length - 2] = 3;
		System.arraycopy(packetMessage, 0, packetInfo, 0, headerInfoLength);
		System.arraycopy(fieldData, 0, packetInfo, headerInfoLength, fieldDataLength);
		byte packetLRC = (byte) (ByteUtils.xorChecksum(packetMessage) ^ ByteUtils
				.xorChecksum(fieldData) ^ 0x3);
		packetInfo[packetInfo.length - 1] = packetLRC;
		return packetInfo;
	}

	/**
	 * The decimal counts are parsed as hexadecimal: 15 characters give "15" → 21 and a size of
	 * "16" → 22. byteLength counts characters and byteSize the encoded bytes plus one, which
	 * differ for characters taking several bytes; counts from 80 up would throw
	 * NumberFormatException.
	 */
	private byte[] encodeField(String inputInfo) {
		if (inputInfo != null) {
			byte[] inpuValue = inputInfo.getBytes();

			byte byteLength = Byte.parseByte(
					new StringBuilder(String.valueOf(inputInfo.length()))
							.toString(), 16);
			byte byteSize = Byte.parseByte(new StringBuilder(String
					.valueOf(inpuValue.length + 1)).toString(), 16);

			byte[] encodeData = new byte[2 + inpuValue.length];
			encodeData[0] = byteSize;
			encodeData[1] = byteLength;
			System.arraycopy(inpuValue, 0, encodeData, 2, inpuValue.length);

			return encodeData;
		}
		return null;
	}

	public void sendAltField(String inputInfo) {
		try {
			if ((inputInfo != null) && (inputInfo.length() > 15)) {
				inputInfo = inputInfo.substring(0, 15);
			}
			byte[] sendData = { 2, 83, -46 };
			this.expectedResponse = 12;
			byte[] suffixPackagePacket = buildPacket(inputInfo, sendData);
			send(suffixPackagePacket);
		} catch (Exception localException) {
		}
	}

	/**
	 * Only 48–52 are sent; other values send nothing. The checksum is taken while the last slot is
	 * still 0.
	 */
	public void setRawDecodingMode(int c) {
		byte[] sendData = { 2, 83, 29, 1, 0, 3, 0 };
		switch (c) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			sendData[4] = (byte) c;
			sendData[6] = ByteUtils.xorChecksum(sendData);
			this.expectedResponse = 6;
			send(sendData);
		}
	}

	/**
	 * Accepts 48–50, while the encryption menu offers 50 and 49.
	 */
	public void setEncryptionMode(int c) {
		byte[] sendData = { 2, 83, 76, 1, 0, 3, 0 };
		switch (c) {
		case 48:
		case 49:
		case 50:
			sendData[4] = (byte) c;
			sendData[6] = ByteUtils.xorChecksum(sendData);
			this.expectedResponse = 10;
			send(sendData);
		}
	}

	public void setKeyMode(int c) {
		byte[] sendData = { 2, 83, 88, 1, 0, 3, 0 };
		switch (c) {
		case 48:
		case 49:
			sendData[4] = (byte) c;
			sendData[6] = ByteUtils.xorChecksum(sendData);
			this.expectedResponse = 8;
			send(sendData);
		}
	}

	/**
	 * Accepts 48–57, the ten values of the track requirement menu.
	 */
	public void setTrackRequirement(int c) {
		byte[] sendData = { 2, 83, 19, 1, 0, 3, 0 };
		switch (c) {
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
			sendData[4] = (byte) c;
			sendData[6] = ByteUtils.xorChecksum(sendData);
			this.expectedResponse = 2;
			send(sendData);
		}
	}

	/**
	 * Values above 127 are dropped; any value up to 127 goes into byte 4.
	 */
	public void sendCharacter(char c) {
		if ((c >= 0) && (c <= 127)) {
			byte[] sendData = { 2, 83, 23, 1, (byte) c, 3, 0 };
			this.expectedResponse = 3;
			sendData[6] = ByteUtils.xorChecksum(sendData);
			send(sendData);
		}
	}

	/**
	 * 48 and 49 set expectedResponse to 4 or 5; any other value is still sent, with
	 * expectedResponse left from the previous command.
	 */
	public void setTrackPolarity(int c) {
		byte[] sendData = { 2, 83, 26, 1, 0, 3, 0 };
		switch (c) {
		case 48:
			this.expectedResponse = 4;
			break;
		case 49:
			this.expectedResponse = 5;
			break;
		}
		sendData[4] = (byte) c;
		sendData[6] = ByteUtils.xorChecksum(sendData);
		send(sendData);
	}

	/**
	 * Any value is cast into byte 4, so only its low 8 bits are sent.
	 */
	public void setEndSentinel(int c) {
		byte[] sendData = { 2, 83, 33, 1, (byte) c, 3, 0 };
		this.expectedResponse = 7;
		sendData[6] = ByteUtils.xorChecksum(sendData);
		send(sendData);
	}

	/**
	 * Subcodes 52–54 are framed by buildPacket with at most 6 characters; any other subcode sends
	 * nothing.
	 */
	public void sendTrackData(int subCode, String inputInfo) {
		if ((inputInfo != null) && (inputInfo.length() > 6)) {
			inputInfo = inputInfo.substring(0, 6);
		}
		byte[] sendData = new byte[3];
		sendData[0] = 2;
		sendData[1] = 83;
		switch (subCode) {
		case 52:
		case 53:
		case 54:
			sendData[2] = (byte) subCode;
			this.expectedResponse = 1;
			byte[] suffixPackagePacket = buildPacket(inputInfo, sendData);
			send(suffixPackagePacket);
		}
	}

	public void sendTrackDataAlt(int subCode, String inputInfo) {
		if ((inputInfo != null) && (inputInfo.length() > 6)) {
			inputInfo = inputInfo.substring(0, 6);
		}
		byte[] sendData = new byte[3];
		sendData[0] = 2;
		sendData[1] = 83;
		switch (subCode) {
		case 55:
		case 56:
		case 57:
			sendData[2] = (byte) subCode;
			// Code 0 is shared with sendCommand, so replies to both are matched alike.
			this.expectedResponse = 0;
			byte[] suffixPackagePacket = buildPacket(inputInfo, sendData);
			send(suffixPackagePacket);
		}
	}

	/**
	 * Code 11 keeps handleResponse in the reset sequence across replies.
	 */
	protected void sendInitCommand(byte[] data) {
		this.expectedResponse = 11;
		send(data);
	}

	public void sendModeCommand(byte[] data) {
		this.expectedResponse = 1;
		send(data);
	}

	public void sendCommand(byte[] data) {
		this.expectedResponse = 0;
		send(data);
	}

	/**
	 * Changes expectedResponse, not pendingCommand, so a reply arriving before the next send is
	 * matched as 19 and falls to the default ACK or NAK branch.
	 */
	public void resetPending() {
		this.expectedResponse = 19;
	}

}
