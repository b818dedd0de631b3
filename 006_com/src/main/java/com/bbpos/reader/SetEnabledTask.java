/*
 * Runnable that passes its fixed enabled flag to the reader listener's onEnable.
 */
package com.bbpos.reader;

final class SetEnabledTask implements Runnable
{
	private final boolean enabled;
	private ReaderCore reader;

	SetEnabledTask(ReaderCore reader, boolean enabled)
	{
		this.reader=reader;
		this.enabled=enabled;
	}
	public final void run()
	{
		reader.listener.onEnable(enabled);
	}
}
