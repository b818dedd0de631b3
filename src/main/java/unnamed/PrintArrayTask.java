package unnamed;

/**
 * Holds items, but run makes no callback.
 */
final class PrintArrayTask implements Runnable
{
	private final String[] items;

	PrintArrayTask(String[] items)
	{
		this.items = items;
	}

	public final void run()
	{
		// No listener callback is made for this data.
	}
}
