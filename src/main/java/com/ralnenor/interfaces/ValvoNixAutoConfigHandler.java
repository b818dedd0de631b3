package com.ralnenor.interfaces;

/**
 * The app's callbacks for the reader auto-configuration that Reader.startAutoConfigProcess()
 * starts: progress in percent, then finished or failed.
 */
public interface ValvoNixAutoConfigHandler {

    void autoConfigProgressUpdate(int progress);

    void autoConfigFinished();

    void autoConfigFailed();
}
