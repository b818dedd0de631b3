/*
 * Its run only reads the shared listener into a local and makes no callback.
 */
package unnamed;

final class NoOpEvent implements Runnable {
	public void run() {
		Callback l = CardReaderController.listener;
	}
}
