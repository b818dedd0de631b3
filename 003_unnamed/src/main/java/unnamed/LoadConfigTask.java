/*
 * Validates a table of configuration entries, each a String array of a two-character tag, a
 * 14-character id and a hex value. The entries go into parallel static arrays on Terminal in
 * sorted key order, so index i of tags, ids and values matches Terminal.keys[i]. Any malformed
 * entry posts INPUT_INVALID and returns before Terminal state changes. With an audio driver
 * present, the raw table is handed to it without validation.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

final class LoadConfigTask implements Runnable {
	private Terminal		terminal;
	private final Hashtable	params;

	LoadConfigTask(final Terminal terminal, final Hashtable params) {
		this.terminal = terminal;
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
			RemoteHandler.audioDriver.postConfigParams(this.params);
			return;
		}
		// This check runs only after the driver path, so a driver can receive an empty or null
		// table.
		if ((this.params == null) || (this.params.size() == 0)) {
			Terminal.remote.postErrorEvent(ErrorCode.INPUT_INVALID,
					"");
			return;
		}
		final List tagList = new ArrayList();
		final List keyList = new ArrayList();
		final List valList = new ArrayList();
		String[] extraValues = null;

		final Object[] keys = this.params.keySet().toArray();
		// Keys must be Integers: they are sorted here and later cast to Integer when copied into
		// Terminal.keys.
		Arrays.sort(keys);
		for (int i = 0; i < keys.length; i++) {
			final String[] param = (String[]) this.params.get(keys[i]);
			if ((param != null) && (param.length >= 3)) {
				// Only tag "15" may carry more than three elements; for example {"15", id, value,
				// "A0", "B1"} keeps "A0" and "B1" as extra values, while {"01", id, value, "A0"}
				// is rejected.
				if ("15".equalsIgnoreCase(param[0]) || (param.length == 3)) {
					for (int j = 0; j < param.length; j++)
						if ((param[j] == null) || (param[j].length() == 0)) {
							Terminal.remote.postErrorEvent(
									ErrorCode.INPUT_INVALID, "");
							return;
						}
					if (param[0].length() != 2) {
						Terminal.remote.postErrorEvent(
								ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (param[1].length() != 14) {
						Terminal.remote.postErrorEvent(
								ErrorCode.INPUT_INVALID, "");
						return;
					}
					if (!HexUtil.isHex(param[2])) {
						Terminal.remote.postErrorEvent(
								ErrorCode.INPUT_INVALID, "");
						return;
					}

					tagList.add(param[0]);
					keyList.add(param[1]);
					valList.add(param[2]);
					// If several entries use tag 15, the extras of the last one in key order win.
					if (param[0].equalsIgnoreCase("15")) {
						extraValues = new String[param.length - 3];
						for (int j = 0; j < extraValues.length; j++)
							if (!HexUtil.isHex(param[j + 3])) {
								Terminal.remote.postErrorEvent(
										ErrorCode.INPUT_INVALID, "");
								return;
							} else
								extraValues[j] = param[j + 3];
					}
				} else {
					Terminal.remote.postErrorEvent(
							ErrorCode.INPUT_INVALID, "");
					return;
				}
			} else {
				Terminal.remote.postErrorEvent(ErrorCode.INPUT_INVALID,
						"");
				return;
			}
		}
		// Without a tag-15 entry, the earlier Terminal.extraValues stays in place.
		if (extraValues != null) Terminal.extraValues = extraValues;
		Terminal.resetResults();
		Terminal.resetLists();
		// Sized from valList, which equals keys.length because every key either added one value or
		// returned early.
		Terminal.keys = new int[valList.size()];
		for (int i = 0; i < keys.length; i++)
			Terminal.keys[i] = ((Integer) keys[i]).intValue();
		Terminal.tags = new String[tagList.size()];
		for (int i = 0; i < tagList.size(); i++)
			Terminal.tags[i] = (String) tagList.get(i);
		Terminal.ids = new String[keyList.size()];
		for (int i = 0; i < keyList.size(); i++)
			Terminal.ids[i] = (String) keyList.get(i);
		Terminal.values = new String[valList.size()];
		for (int i = 0; i < valList.size(); i++)
			Terminal.values[i] = (String) valList.get(i);
		// Results are emptied before applyConfig runs, and finishLoad follows it.
		Terminal.results = new Hashtable();
		this.terminal.applyConfig();
		Terminal.finishLoad();
	}
}
