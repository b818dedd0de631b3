/*
 * Runnable that delivers a stored event type and its data table to onEvent.
 */
package unnamed;

import java.util.Hashtable;

final class ResponseTask implements Runnable
{
	private final EventType response;
	private final Hashtable data;

	ResponseTask(EventType response, Hashtable data)
	{
		this.response = response;
		this.data = data;
	}

	public final void run()
	{
		// 响应事件
		WisePadController.listener.onEvent(this.response, this.data);
	}
}
