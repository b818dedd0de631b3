package com.bbpos.reader;

/**
 * Holds a test item and a flag captured once at construction; the item is not null-checked.
 */
final class TestEnabledTask implements Runnable
{ 
	private final TestItem test;
	private final boolean enabled;
	private ReaderCore reader;
	
	TestEnabledTask(ReaderCore reader, TestItem test, boolean enabled)
	{
		this.reader=reader;
		this.test=test;
		this.enabled=enabled;
	}
	public final void run()
	{
		// The fields are read, but the listener is not notified.
		ReaderListener listener = reader.listener;
		TestItem test = this.test;
		boolean enabled = this.enabled;
	}
}
