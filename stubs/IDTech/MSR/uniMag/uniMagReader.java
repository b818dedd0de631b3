/*
 * Stand-in (stubs/): the reader kinds and support states of the audio-jack reader library that
 * the Shuttle uses (no registry serves it). Only the members UniMagManager (007) names.
 */
package IDTech.MSR.uniMag;

public class uniMagReader {
    public enum ReaderType { }

    public enum SupportStatus { SUPPORTED, UNSUPPORTED }
}
