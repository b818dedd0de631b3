/*
 * Runnable that, when run, calls the reader listener's onDisconnect.
 */
package com.bbpos.reader;

final class CancelTask implements Runnable
{ 
	private ReaderCore reader;
	
	CancelTask(ReaderCore reader)
	{
		this.reader=reader;
	}
	public final void run()
	{
		reader.listener.onDisconnect();
	}
}
