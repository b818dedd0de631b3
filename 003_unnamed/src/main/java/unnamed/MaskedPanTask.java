/*
 * Turns a decoded maskedPAN into text for onStatusText, sending an empty string when masking is
 * off.
 */
package unnamed;

final class MaskedPanTask implements Runnable
{
	private final String key;
	private final boolean masked;

	MaskedPanTask(boolean masked, String key)
	{
		this.masked = masked;
		this.key = key;
	}

	public final void run()
	{
		if (!this.masked)
		{
			WisePadController.listener.onStatusText("");
			return;
		}
		String panVisible = (String)WisePadController.decodeTags(key).get("maskedPAN");
		// A missing maskedPAN tag is shown as empty text.
		if (panVisible == null) {
			panVisible = "";
		}

		// Padding f/F becomes X and trailing X are cut, so 4123ffff5678ff gives 4123XXXX5678.
		panVisible = panVisible.replaceAll("f", "X").replaceAll("F", "X");
		while (panVisible.endsWith("X")) {
			panVisible = panVisible.substring(0, panVisible.length() - 1);
		}

		WisePadController.listener.onStatusText(panVisible);
	}
}
