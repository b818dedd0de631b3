/*
 * Runnable that passes a stored flag and text to the listener's onStatusMessage.
 */
package unnamed;

final class StatusMessageTask implements Runnable
{
	private final boolean enabled;
	private final String text;

	StatusMessageTask(boolean enabled, String text)
	{
		this.enabled = enabled;
		this.text = text;
	}

	public final void run()
	{
		// 响应状态消息
		WisePadController.listener.onStatusMessage(this.enabled, this.text);
	}
}
