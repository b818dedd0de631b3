/*
 * Base for the receivers and the recorder, driven by a start and stop pair.
 */
package unnamed;

abstract class ControllableTask {
	protected abstract void start();
	protected abstract void stop();
}
