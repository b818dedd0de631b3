/*
 * Runnable that forwards its stored error text to showError.
 */
package unnamed;

final class ShowErrorTask implements Runnable
{
	private final String error;

	ShowErrorTask(String error)
	{
		this.error = error;
	}

	public final void run()
	{
		// 显示错误数据
		WisePadController.listener.showError(this.error);
	}
}
