/*
 * Runnable that, when run, calls the reader listener's onWake.
 */
package com.bbpos.reader;

final class ResumeTask implements Runnable
{ 
	private ReaderCore reader;
	
	ResumeTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onWake();
	}
}
