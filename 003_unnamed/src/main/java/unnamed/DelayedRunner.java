/*
 * Waits about 100 ms, with an interrupt only ending the wait early, then calls handle() on the
 * given dispatcher's handler.
 */
package unnamed;

final class DelayedRunner implements Runnable {
	
	private CipherNames dispatcher;
	
	DelayedRunner(CipherNames dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	@Override
	public final void run() {
		// short pause before notifying the handler
		try { Thread.sleep(100); } catch (InterruptedException e) { }
		dispatcher.handler.handle();
	}
	
}
