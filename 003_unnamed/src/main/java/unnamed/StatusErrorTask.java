/*
 * Runnable that passes a stored flag and text to onStatusError.
 */
package unnamed;

final class StatusErrorTask implements Runnable
{
	private final boolean enabled;
	private final String text;

	StatusErrorTask(boolean enabled, String text)
	{
		this.enabled = enabled;
		this.text = text;
	}

	public final void run()
	{
		// 响应状态错误
		WisePadController.listener.onStatusError(this.enabled, this.text);
	}
}
