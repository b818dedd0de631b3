/*
 * Builds a transaction request as a string of tagged hex fields and sends it as one frame. When an
 * audio driver exists, the parameter table goes to the driver instead. The link-mode code always
 * comes first under DF39, and each present parameter is appended in a fixed order, so the frame's
 * field order does not depend on the table. Any field that fails to encode, or any exception while
 * encoding, posts INPUT_INVALID and sends nothing.
 */
package unnamed;

import java.util.Hashtable;

final class SendTransactionRequestTask implements Runnable {
	private final Hashtable	params;

	SendTransactionRequestTask(final Hashtable params) {
		this.params = params;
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
			try {
				// The driver path rewrites checkCardMode inside the caller's own table through
				// EnumMapper.mapEntryMode, so the table stays changed after the call. A value that
				// is not a CardCheckMode throws and is reported as INPUT_INVALID.
				final CardCheckMode oldMode = (CardCheckMode) this.params
						.get("checkCardMode");
				if (oldMode != null) {
					this.params.put("checkCardMode",
							EnumMapper.mapEntryMode(oldMode));
				}
				RemoteHandler.audioDriver.postTransactionParams(this.params);
			} catch (final Exception e) {
				Terminal.remote.postErrorEvent(ErrorCode.INPUT_INVALID,
						"");
			}
			return;
		}
		String allForOne = "";
		String hexVal;
		Object value;
		String tagStr;
		// modeCodes maps the current link type to its code, and the DF39 field is added even when
		// params is null.
		tagStr = Connection.modeCodes.get(Terminal.connection.linkType());
		allForOne += HexUtil.toTaggedHex(tagStr, "DF39");
		// A null table still sends a request that holds only DF39.
		if (this.params != null) try {
			// Each block follows one rule: null from toTaggedHex means the value could not be
			// encoded, and the task stops before any state is reset.
			if (this.params.get("checkCardMode") != null) {
				value = this.params.get("checkCardMode");
				hexVal = HexUtil.toTaggedHex(value, "DF0E");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("checkCardTimeout") != null) {
				value = this.params.get("checkCardTimeout");
				hexVal = HexUtil.toTaggedHex(value, "DF60");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("orderID") != null) {
				value = this.params.get("orderID");
				hexVal = HexUtil.toTaggedHex(value, "DF21");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("randomNumber") != null) {
				value = this.params.get("randomNumber");
				hexVal = HexUtil.toTaggedHex(value, "CA");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("encPinKey") != null) {
				value = this.params.get("encPinKey");
				hexVal = HexUtil.toTaggedHex(value, "DF8254");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("encDataKey") != null) {
				value = this.params.get("encDataKey");
				hexVal = HexUtil.toTaggedHex(value, "DF8255");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("encMacKey") != null) {
				value = this.params.get("encMacKey");
				hexVal = HexUtil.toTaggedHex(value, "DF8256");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
			if (this.params.get("amount") != null) {
				value = this.params.get("amount");
				hexVal = HexUtil.toTaggedHex(value, "9F02");
				if (hexVal == null) {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
				allForOne += hexVal;
			}
		} catch (final Exception e) {
			Terminal.remote.postErrorEvent(ErrorCode.INPUT_INVALID,
					"");
			return;
		}

		// Transaction state is reset only after every field has encoded, so a rejected request
		// leaves the earlier state in place.
		Terminal.resetTransactionState();

		Terminal.prepareCommand();

		Terminal.currentFrame = new ApduFrame(Commands.TRANSACTION_REQUEST,
				(byte) 0x00, (byte) 0x00, HexUtil
						.fromHex(allForOne));
		Terminal.connection.send(Terminal.currentFrame);
	}
}
