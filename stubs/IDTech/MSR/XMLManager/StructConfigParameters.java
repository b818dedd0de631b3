/*
 * Stand-in (stubs/): the reader settings record of the audio-jack reader library (no registry
 * serves it). It holds the settings of one entry of the reader configuration file (raw/valvonix),
 * by the attribute names the file uses.
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.uniMag.uniMagReader;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructConfigParameters implements Cloneable {
    private final Map<String, String> values;

    public StructConfigParameters(Map<String, String> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public String get(String name) {
        return values.get(name);
    }

    public Map<String, String> getValues() {
        return new LinkedHashMap<>(values);
    }

    /** An entry exists for this phone, so every reader kind is supported with it. */
    public uniMagReader.SupportStatus querySupportStatus(uniMagReader.ReaderType readerType) {
        return uniMagReader.SupportStatus.SUPPORTED;
    }

    @Override
    public StructConfigParameters clone() {
        return new StructConfigParameters(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
