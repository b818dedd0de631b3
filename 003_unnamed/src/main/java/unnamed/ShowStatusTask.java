/*
 * Runnable that forwards its stored message to the listener's onStatusText.
 */
package unnamed;

final class ShowStatusTask implements Runnable
{
	private final String message;

	ShowStatusTask(String message)
	{
		this.message = message;
	}

	public final void run()
	{
		// 显示状态信息？
		WisePadController.listener.onStatusText(this.message);
	}
}
