/*
 * Runnable that passes a stored flag and data table to onResultStatus, unchanged.
 */
package unnamed;

import java.util.Hashtable;

final class ResultStatusTask implements Runnable
{
	private final boolean enabled;
	private final Hashtable data;

	ResultStatusTask(boolean enabled, Hashtable data)
	{
		this.enabled = enabled;
		this.data = data;
	}

	public final void run()
	{
		// 处理返回状态
		WisePadController.listener.onResultStatus(this.enabled, this.data);
	}
}
