/*
 * Sleeps 100 ms, then passes the stored flag to setEnabled; an interrupted sleep still reaches the
 * call.
 */
package unnamed;

final class DelayedStateTask implements Runnable
{
	private final boolean enabled;

	DelayedStateTask(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final void run()
	{
		// 延迟启动指定功能
		try
		{
			Thread.sleep(100L);
		}
		catch (Exception ignored) {

		}
		WisePadController.listener.setEnabled(this.enabled);

	}
}
