/*
 * Runnable whose constructor and run method both do nothing.
 */
package com.bbpos.reader;

final class NoopTask implements Runnable
{ 
	NoopTask(ReaderCore reader)
	{
	}
	public final void run()
	{
	}
}
