/*
 * Runnable that, when run, calls the reader listener's onSleep.
 */
package com.bbpos.reader;

final class PauseTask implements Runnable
{ 
	private ReaderCore reader;
	
	PauseTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onSleep();
	}
}
