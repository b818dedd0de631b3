/*
 * Base for senders: send pushes bytes out, and reset clears sender state.
 */
package com.ralnenor;

abstract class DataSender {
	protected abstract void send(byte[] data);
	protected abstract void reset();
}
