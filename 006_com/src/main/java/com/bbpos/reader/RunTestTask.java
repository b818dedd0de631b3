package com.bbpos.reader;

/**
 * Holds the test item and name given at construction; neither is checked for null.
 */
final class RunTestTask implements Runnable
{ 
	private final TestItem test;
	private final String name;
	private ReaderCore reader;
	
	RunTestTask(ReaderCore reader, TestItem test, String name)
	{
		this.reader=reader;
		this.test=test;
		this.name = name;
	}
	public final void run()
	{
		// The fields are read, but the listener is not notified.
		ReaderListener listener = reader.listener;
		TestItem test = this.test;
		String name = this.name;
	}
}
