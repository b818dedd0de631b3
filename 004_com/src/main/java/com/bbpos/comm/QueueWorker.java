package com.bbpos.comm;

/**
 * Runs queued frames one at a time; it sleeps on the queue lock whenever the queue is empty or the
 * link is busy.
 */
final class QueueWorker extends Thread
{
	private CommLink link;
	boolean stopped = false;

	QueueWorker(CommLink link)
	{
		this.link = link;
	}

	@Override
	public final void run()
	{
		while (!stopped)
		{
			CommandFrame frame = null;
			synchronized (link.queueLock)
			{
				// Re-checked after every wake, so a notify with nothing to do just sends it back to
				// waiting.
				while (!stopped && (link.queue.size() <= 0 || CommLink.isBusy(link)))
				{
					// don't do any work if either we don't have work to do, or we have work but can't do it for some reason
					try
					{
						link.queueLock.wait();
					}
					catch (InterruptedException e)
					{}
				}

				// Setting stopped alone does not wake the worker; a notify on the queue lock is also
				// needed.
				if (!stopped)
				{
					frame = (CommandFrame) link.queue.remove(0);
				}
			}
			if (frame != null)
			{
				CommLink.process(link, frame);
			}
		}

	}
}
