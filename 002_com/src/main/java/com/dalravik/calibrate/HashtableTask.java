/*
 * Posted by CardReader.notifySwipeWithTags to its Handler; when run, it passes only the tag table
 * to the shared listener's onResponse.
 */
package com.dalravik.calibrate;

import java.util.Hashtable;

final class HashtableTask implements Runnable
{
    private final SwipeResult swipeResult;
    private final Hashtable tags;
    
    HashtableTask(final SwipeResult swipeResult, final Hashtable tags) {
        super();
        this.swipeResult = swipeResult;
        this.tags = tags;
    }
    
    @Override
    public final void run() {
        CardReader.listener.onResponse(this.tags);
    }
}
