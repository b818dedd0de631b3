/*
 * Waits out a command's response timeout on its own thread, then decides whether to resend the
 * same bytes or give up. A resend replaces link.retryTimer with a new timer started before
 * transmit, so each resend gets its own timeout and the chain is counted through link.retryCount.
 * Giving up reports an error or a stream timeout and notifies responseLock when the link isn't
 * connected, so a thread waiting there can resume.
 */
package com.bbpos.comm;

final class RetryTimer extends Thread
{
	private CommLink link;
	byte[] data;
	int delayMillis;
	boolean cancelled = false;
	int extraDelayMillis = 0;

	public RetryTimer(CommLink link, byte[] data, int delayMillis)
	{
		this.link = link;
		// When overrideTimeout is set, the caller's delay is replaced: 60000 ms if
		// extendedTimeout, otherwise 6000 ms.
		if (CommLink.overrideTimeout)
		{
			if (CommLink.extendedTimeout)
			{
				delayMillis = 60000;
			}
			else
			{
				delayMillis = 6000;
			}
		}
		this.data = data;
		this.delayMillis = delayMillis;
	}

	@Override
	public final void run()
	{
		// A zero delay reports an unknown error at once and never retries.
		if (delayMillis == 0)
		{
			link.listener.onError(CommandError.UNKNOWN, "");
			return;
		}

		try
		{
			Thread.sleep(delayMillis);
		}
		catch (InterruptedException e)
		{
		}
		if (extraDelayMillis > 0)
		{
			try
			{
				Thread.sleep(extraDelayMillis);
			}
			catch (InterruptedException e)
			{
			}
		}
		// cancelled is read only after both sleeps, so setting it skips the action but not the
		// wait.
		if (cancelled)
		{
			// cancelled: nothing to do
		}
		else if (DebugFlags.enabled)
		{
			// only these firmware versions get a single retry
			if (link.retryCount > 0 || (!PosController.firmwareVersion.equalsIgnoreCase("9.00.13.21") && !PosController.firmwareVersion.equalsIgnoreCase("9.00.12.20")))
			{
				if (!link.connected)
				{
					synchronized (link.responseLock)
					{
						link.responseLock.notify();
					}
				}
				DebugFlags.setEnabled(false);
			}
			else
			{
				link.retryCount++;
				link.retryTimer = new RetryTimer(link, data, delayMillis);
				link.retryTimer.start();
				link.transmit(data);
			}
		}
		else if (PosController.streamingMode)
		{
			// a single retry only
			if (link.retryCount <= 0)
			{
				if (link.linkType == CommLinkType.AUDIO)
				{
					((AudioPlayer) link.transport).abort();
				}
				link.retryCount++;
				link.retryTimer = new RetryTimer(link, data, delayMillis);
				link.retryTimer.start();
				link.transmit(data);
			}
			else
			{
				link.listener.onStreamTimeout(false);
				if (!link.connected)
				{
					synchronized (link.responseLock)
					{
						link.responseLock.notify();
					}
				}
			}
		}
		else if (link.retryCount < 4)
		{
			if (link.linkType == CommLinkType.AUDIO)
			{
				((AudioPlayer) link.transport).abort();
			}
			link.retryCount++;
			link.retryTimer = new RetryTimer(link, data, delayMillis);
			link.retryTimer.start();
			link.transmit(data);
		}
		else
		{
			// all retries used up
			link.listener.onDebugMessage("timeout data: " + TlvUtil.toHex(data));
			if (link.linkType == CommLinkType.AUDIO)
			{
				link.stopAudio();
			}
			link.listener.onError(CommandError.TIMEOUT, "");

			if (!link.connected)
			{
				synchronized (link.responseLock)
				{
					link.responseLock.notify();
				}
			}
			// wake up the queue worker as well
			synchronized (link.queueLock)
			{
				link.queueLock.notify();
			}
		}
	}
}
