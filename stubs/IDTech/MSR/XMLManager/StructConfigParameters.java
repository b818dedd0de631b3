/*
 * Stand-in (stubs/): the reader settings record of the audio-jack reader library (no registry
 * serves it). It holds the settings of one entry of the reader configuration file (raw/valvonix),
 * by the attribute names the file uses (the names ConfigProfile's reader settings use too).
 */
package IDTech.MSR.XMLManager;

import IDTech.MSR.uniMag.uniMagReader;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructConfigParameters implements Cloneable {
    private final Map<String, Object> values;

    public StructConfigParameters() {
        this(new LinkedHashMap<>());
    }

    public StructConfigParameters(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    /** The setting's value (a number or the file's text), or null when it is not set. */
    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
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
