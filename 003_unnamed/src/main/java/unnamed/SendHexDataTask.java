/*
 * Sends a 12-character string as six bytes wrapped in tag DF04. When an audio driver exists, the
 * raw string goes to the driver instead. The connection, mode and audio-opening checks run first,
 * as in the other command tasks.
 */
package unnamed;

final class SendHexDataTask implements Runnable {
	private final String	hexValue;

	SendHexDataTask(final String hexValue) {
		this.hexValue = hexValue;
	}

	@Override
	public final void run() {
		if (Terminal.connection == null) {
			Terminal.remote.postErrorEvent(ErrorCode.COMM_LINK_UNINITIALIZED,
					"");
			return;
		}
		if (!Terminal.remote.isModeActive()) {
			Terminal.remote.postPowerOff();
			return;
		}
		if (Terminal.connection.linkType() == LinkType.AUDIO
				&& !Terminal.connection.blocking
				&& (RemoteHandler.audioDriver == null)) {
			Terminal.connection.openAudio();
			if (!Terminal.connection.blocking
					&& (RemoteHandler.audioDriver == null)) return;
		}
		if (RemoteHandler.audioDriver != null) {
			RemoteHandler.audioDriver.postLogString(this.hexValue);
			return;
		}
		if (this.hexValue.length() != 12) {
			Terminal.remote
					.postErrorEvent(ErrorCode.INPUT_INVALID, "");
			return;
		}
		final byte[] bytes;
		try {
			bytes = new byte[this.hexValue.length() / 2];
			// Each character pair is parsed in base 10: "12" becomes byte 12 (0x0C). Non-numeric
			// input throws and posts INPUT_INVALID.
			for (int idx = 0; idx < (this.hexValue.length() - 1); idx += 2)
				bytes[idx / 2] = (byte) Integer.parseInt(this.hexValue
						.substring(idx, idx + 2));
		} catch (final Exception e) {
			Terminal.remote.postErrorEvent(
					ErrorCode.INPUT_INVALID, "");
			return;
		}
		String allForOne = "";
		String data;
		data = HexUtil.toHex(bytes);

		// Six bytes give 12 hex digits, so the length is 12/2 = 6.
		allForOne += "DF04" + HexUtil.toHex(data.length() / 2) + data;

		Terminal.prepareCommand();

		Terminal.currentFrame = new ApduFrame(Commands.SEND_HEX_DATA,
				(byte) 0x00, (byte) 0x00, HexUtil
						.fromHex(allForOne));
		Terminal.connection.send(Terminal.currentFrame);
	}
}
