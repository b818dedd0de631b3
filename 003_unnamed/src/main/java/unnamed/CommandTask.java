/*
 * Runnable that hands a stored command and its text to the listener's onCommand callback.
 */
package unnamed;

final class CommandTask implements Runnable
{
	private final Command command;
	private final String text;

	CommandTask(Command command, String text)
	{
		this.command = command;
		this.text = text;
	}

	public final void run()
	{
		// 响应命令数据
		WisePadController.listener.onCommand(this.command, this.text);
	}
}
