/*
 * Sends one framed command carrying a DF0A-wrapped list of five tags. It first checks that a
 * connection exists and its mode is active. On a non-blocking audio link with no driver it opens
 * audio and gives up if still no driver appears. When an audio driver exists, the driver's
 * abortSerial is called instead and nothing is framed.
 */
package unnamed;

final class InitTransactionTask implements Runnable {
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
			RemoteHandler.audioDriver.abortSerial();
			return;
		}
		String allForOne = "";

		// tag list, sent wrapped in DF0A
		String tagStr = "";
		tagStr += "DF05";
		tagStr += "DF06";
		tagStr += "DF07";
		tagStr += "D8";
		tagStr += "DF31";

		// The length is the hex-character count halved: 4+4+4+2+4 = 18 characters, so 9 bytes.
		allForOne += "DF0A" + HexUtil.toHex(tagStr.length() / 2) + tagStr;

		Terminal.prepareCommand();

		Terminal.currentFrame = new ApduFrame(Commands.INIT_TRANSACTION, (byte) 0x00,
				(byte) 0x00, HexUtil.fromHex(allForOne));
		Terminal.connection.send(Terminal.currentFrame);
	}
}
