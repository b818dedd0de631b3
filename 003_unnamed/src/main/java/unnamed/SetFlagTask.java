/*
 * Sends a one-byte tag DE field that encodes the flag inverted: enable sends 00, disable sends 01.
 * Audio links are opened first when needed, and an existing audio driver receives the boolean
 * directly.
 */
package unnamed;

final class SetFlagTask implements Runnable {
	private final boolean	enable;

	SetFlagTask(final boolean enable) {
		this.enable = enable;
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
			RemoteHandler.audioDriver.postFlag(this.enable);
			return;
		}
		String allForOne = "";
		String hexVal = "00";
		if (!this.enable) hexVal = "01";
		// hexVal always has two digits, so the length is 2/2 = 1 byte.
		allForOne += "DE" + HexUtil.toHex(hexVal.length() / 2) + hexVal;

		Terminal.prepareCommand();

		Terminal.currentFrame = new ApduFrame(Commands.SET_FLAG,
				(byte) 0x00, (byte) 0x00, HexUtil
						.fromHex(allForOne));
		Terminal.connection.send(Terminal.currentFrame);
	}
}
