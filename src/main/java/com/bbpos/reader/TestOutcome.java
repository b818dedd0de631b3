/*
 * Results a test item can end with, as held by TestResultTask.
 */
package com.bbpos.reader;

public enum TestOutcome
{
	SUCCESS,
	FAIL,
	CANCEL,
	TIMEOUT,
	NOT_DEFINE,
	INVESTIGATE
}
