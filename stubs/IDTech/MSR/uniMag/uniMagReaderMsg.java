/*
 * Stand-in (stubs/): the message interface of the audio-jack reader library that the Shuttle uses,
 * which no registry serves. Written from its callers: UniMagManager (007) and the tasks in
 * com.zallatia.unimagsdk.tasks call it; ShuttleReaderController (004) implements it.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {
    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    /** The reader did not answer with the loaded settings. */
    void onReceiveMsgToCalibrateReader();

    void onReceiveMsgTimeout(String message);

    boolean getUserGrant(int type, String message);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgCommandResult(int commandId, byte[] data);

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgProfileFound(StructConfigParameters profile);

    void onReceiveMsgAutoConfigFinished();
}
