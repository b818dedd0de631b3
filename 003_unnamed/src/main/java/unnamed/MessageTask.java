/*
 * Runnable that passes a stored CardDetail and its text to onCardMessage.
 */
package unnamed;

final class MessageTask implements Runnable
{
	private final CardDetail message;
	private final String text;

	MessageTask(CardDetail message, String text)
	{
		this.message = message;
		this.text = text;
	}

	public final void run()
	{
		// 处理卡片消息
		WisePadController.listener.onCardMessage(this.message, this.text);
	}
}
