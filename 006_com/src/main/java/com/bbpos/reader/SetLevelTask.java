/*
 * Runnable that passes its fixed BatteryLevel to the reader listener's onBattery.
 */
package com.bbpos.reader;

final class SetLevelTask implements Runnable
{
	private final BatteryLevel level;
	private ReaderCore reader;

	SetLevelTask(ReaderCore reader, BatteryLevel level)
	{
		this.reader=reader;
		this.level=level;
	}
	public final void run()
	{
		reader.listener.onBattery(level);
	}
}
