/*
 * Base for the senders; each subclass delivers a byte array over one transport.
 */
package unnamed;

abstract class DataSender {
	protected abstract void send(byte[] data);
}
