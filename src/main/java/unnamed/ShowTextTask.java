package unnamed;

/**
 * Holds text, but run makes no callback.
 */
final class ShowTextTask implements Runnable
{
	private final String text;

	ShowTextTask(String text)
	{
		this.text = text;
	}

	public final void run()
	{
		// No listener callback is made for this data.
	}
}
