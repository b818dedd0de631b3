package unnamed;

/**
 * Holds items, but run makes no callback.
 */
final class ListArrayTask implements Runnable
{
	private final String[] items;

	ListArrayTask(String[] items)
	{
		this.items = items;
	}

	public final void run()
	{
		// No listener callback is made for this data.
	}
}
