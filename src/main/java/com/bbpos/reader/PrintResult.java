/*
 * Printer job outcomes, delivered through the listener's onPrintResult.
 */
package com.bbpos.reader;

public enum PrintResult
{
	SUCCESS,
	NO_PAPER,
	WRONG_CMD,
	OVERHEAT,
	PRINTER_ERROR
}
