/*
 * Runnable that passes its fixed text to the reader listener's onIdentify.
 */
package com.bbpos.reader;

final class SendTextTask implements Runnable
{
	private final String text;

	private ReaderCore reader;

	SendTextTask(ReaderCore reader, String text)
	{
		this.reader=reader;
		this.text=text;
	}
	public final void run()
	{
		reader.listener.onIdentify(text);
	}
}
