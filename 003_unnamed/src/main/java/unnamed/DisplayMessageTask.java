/*
 * Runnable that forwards its stored message to the listener's onDisplayMessage callback.
 */
package unnamed;

final class DisplayMessageTask implements Runnable
{
	private final String message;

	DisplayMessageTask(String message)
	{
		this.message = message;
	}

	public final void run()
	{
		// 处理消息
		WisePadController.listener.onDisplayMessage(this.message);
	}
}
