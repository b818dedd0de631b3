/*
 * Stand-in (stubs/): the base of the tasks UniMagManager (007) runs one at a time on their own
 * thread (the tasks package is missing from every folder). A task tells the manager it stopped,
 * then its message reaches the app on the main thread.
 */
package com.zallatia.unimagsdk.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.unimagsdk.UniMagManager;

public abstract class Task implements Runnable {
    protected final UniMagManager manager;
    private final UniMagManager.TaskType type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected volatile boolean cancelled = false;

    protected Task(UniMagManager manager, UniMagManager.TaskType type) {
        this.manager = manager;
        this.type = type;
    }

    public UniMagManager.TaskType getType() {
        return type;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        Runnable message = null;
        try {
            message = work();
        } catch (InterruptedException e) {
            // stopped
        }
        manager.task_signalStoppedStatus();
        if (message != null && !cancelled)
            post(message);
    }

    protected void post(Runnable message) {
        mainHandler.post(message);
    }

    /** Does the task's work; returns the message for the app, or null. */
    protected abstract Runnable work() throws InterruptedException;
}
