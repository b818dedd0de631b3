/*
 * Connection failure kinds, delivered through the listener's onErrorType.
 */
package com.bbpos.reader;

public enum ConnectionError
{
	PHONE_NOT_SUPPORTED,
	INTERRUPTED
}
