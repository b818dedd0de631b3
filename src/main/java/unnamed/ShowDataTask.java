package unnamed;

import java.util.Hashtable;

/**
 * Holds data, but run makes no callback.
 */
final class ShowDataTask implements Runnable
{
	private final Hashtable data;

	ShowDataTask(Hashtable data)
	{
		this.data = data;
	}

	public final void run()
	{
		// No listener callback is made for this data.
	}
}
