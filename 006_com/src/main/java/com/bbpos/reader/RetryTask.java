/*
 * Runnable that, when run, calls the reader listener's onRetry.
 */
package com.bbpos.reader;

final class RetryTask implements Runnable
{
	private ReaderCore reader;

	RetryTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onRetry();
	}
}
