/*
 * Frames a caller-supplied hex string as a SEND_PAYLOAD command and sends it, with no audio-link
 * handling and no length check.
 */
package unnamed;

final class SendPayloadTask implements Runnable {
	private final String	payload;

	SendPayloadTask(final String payload) {
		this.payload = payload;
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
		Terminal.prepareCommand();

		Terminal.currentFrame = new ApduFrame(Commands.SEND_PAYLOAD,
				(byte) 0x00, (byte) 0x00, HexUtil
						.fromHex(this.payload));
		// markSent runs before send, so it already holds when the frame goes out.
		Terminal.markSent();
		Terminal.connection.send(Terminal.currentFrame);
	}
}
