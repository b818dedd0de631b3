/*
 * Runnable that just calls the listener's onReset when run.
 */
package unnamed;

final class ResetTask2 implements Runnable
{
	public final void run()
	{
		WisePadController.listener.onReset();
	}
}
