/*
 * Runnable that, when run, calls the reader listener's onStop.
 */
package com.bbpos.reader;

final class StopTask implements Runnable
{ 
	private ReaderCore reader;
	
	StopTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onStop();
	}
}
