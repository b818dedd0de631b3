/*
 * Packages a test item, its TestOutcome and a message together with the reader into a Runnable;
 * all three values are fixed when it is constructed.
 */
package com.bbpos.reader;

final class TestResultTask implements Runnable
{ 
	private final TestItem test;
	private final TestOutcome result;
	private final String message;
	private ReaderCore reader;
	
	TestResultTask(ReaderCore reader, TestItem test, TestOutcome result, String message)
	{
		this.reader=reader;
		this.test=test;
		this.result=result;
		this.message = message;
	}
	public final void run()
	{
		// The fields are read, but the listener is not notified.
		ReaderListener listener = reader.listener;
		TestItem test = this.test;
		TestOutcome result = this.result;
		String message = this.message;
	}
}
