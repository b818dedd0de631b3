/*
 * Fixed byte frames for card reader commands, shared through the interface that
 * BluetoothCardReader implements. The reset sequence and the choice dialog send them as they are,
 * with no checksum computed at run time.
 */
package com.ralnenor;

public interface CardReaderCommands {
	/**
	 * resetCommand is resent on a NAK at step 0; the next three are sent in order as each ACK of
	 * the reset sequence arrives.
	 */
	public static final byte[] resetCommand = new byte[] { 2, 83, 24, 3, 74 };
	public static final byte[] altNameCommand = { 2, 83, -46, 2, 1, 2, 3, -127 };
	public static final byte[] nameCommand = { 2, 83, -45, 2, 1, 3, 3, -127 };

	public static final byte[] trackStatusCommand = { 2, 83, 25, 1, 53, 3, 127 };
	public static final byte[] ackTrackOneCommand = { 2, 82, 29, 1, 3, 79 };
	public static final byte[] ackTrackTwoCommand = { 2, 82, 76, 1, 3, 30 };
	public static final byte[] ackTrackThreeCommand = { 2, 82, 88, 1, 3, 10 }; 
	public static final byte[] ackTrackFourCommand = { 2, 82, 19, 1, 3, 65 };
	public static final byte[] ackFieldCommand = { 2, 82, 23, 1, 3, 69 };
	public static final byte[] ackModeCommand = { 2, 82, 33, 1, 3, 115 };

	/**
	 * In choice mode 1 the first three go through sendModeCommand; in mode 0 the Four to Six ones
	 * go through sendCommand.
	 */
	public static final byte[] ackDigitOneCommand = { 2, 82, 52, 3, 103 };
	public static final byte[] ackDigitTwoCommand = { 2, 82, 53, 3, 102 };
	public static final byte[] ackDigitThreeCommand = { 2, 82, 54, 3, 101 };
	public static final byte[] ackDigitFourCommand = { 2, 82, 55, 3, 100 };
	public static final byte[] ackDigitFiveCommand = { 2, 82, 56, 3, 107 };
	public static final byte[] ackDigitSixCommand = { 2, 82, 57, 3, 106 };
}
