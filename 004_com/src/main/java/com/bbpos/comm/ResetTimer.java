/*
 * Waits half a second on its own thread, then resets the link's device unless stopped was set
 * meanwhile.
 */
package com.bbpos.comm;

final class ResetTimer extends Thread
{
	private CommLink link;
	boolean stopped = false;

	ResetTimer(CommLink link)
	{
		this.link = link;
	}

	@Override
	public final void run()
	{
		try
		{
			sleep(500);
		}
		catch (InterruptedException e)
		{
		}
		if (!stopped)
		{
			link.device.reset();
		}
	}
}
