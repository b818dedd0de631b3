/*
 * Stand-in (stubs/): the firmware-tools message type of the audio-jack reader library (no
 * registry serves it). UniMagManager (007) only passes it on to the firmware tasks.
 */
package IDTech.MSR.uniMag;

public class UniMagTools {
    public interface uniMagReaderToolsMsg {
    }
}
