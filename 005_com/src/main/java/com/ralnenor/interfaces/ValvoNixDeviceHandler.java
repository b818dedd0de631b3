/*
 * Callbacks for reader connection changes and each stage of a card swipe, with the read Card
 * passed on success.
 */
package com.ralnenor.interfaces;

import com.ralnenor.models.Card;

public interface ValvoNixDeviceHandler {

	public void readerIsConnecting();

	public void readerIsAttached();

	public void readerIsDisconnected();

	public void deviceBeginSwipe();

    public void deviceSwipeCompleted(Card card);

	public void deviceSwipeFailed();

	public void deviceSwipeTimeout();

    public void deviceNotSupported();

}
