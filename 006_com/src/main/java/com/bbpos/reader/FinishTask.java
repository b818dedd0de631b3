/*
 * Runnable that, when run, calls the reader listener's onFinish.
 */
package com.bbpos.reader;

final class FinishTask implements Runnable
{ 
	private ReaderCore reader;
	
	FinishTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onFinish();
	}
}
