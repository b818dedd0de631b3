package com.ralnenor;

/**
 * Carries only the public callback type; it adds no state.
 */
public final class CardReaderEvents extends CardReaderBase {

	/**
	 * Application can implement this interface to get callbacks from the library
	 */
	public interface CardReaderCallback extends CardReaderBase.ReaderListener {
	}

}
