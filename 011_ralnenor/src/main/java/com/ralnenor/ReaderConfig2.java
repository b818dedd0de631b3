/*
 * Holds a mutable set of reader parameters, with defaults set in the constructor, and moves them
 * to and from ReaderSettings. Reader support is kept as an array of ReaderSpec.SupportStatus whose
 * positions line up with ReaderSpec.ReaderType. The converters map each slot by constant name to
 * SupportLevel and back at the same index, which is why the static block requires matching enum
 * sizes. copy, clone, toSettings and fromSettings each carry every field. getResponseTimeout
 * substitutes 600 when fastMode is 1, while copy and toSettings read the stored timeout.
 */
package com.ralnenor;

public class ReaderConfig2 implements Cloneable {
    private int sampleRate;
    private int channelCount;
    private int bitDepth;
    private short frameSize;
    private int outputSampleRate;
    private short outputChannels;
    private int bufferSize;
    private short threshold;
    private short timeout;
    private short retries;
    private short pollDelay;
    private short lowLevel;
    private short highLevel;
    private double gain;
    private short offset;
    private short delay;
    private short volume;
    private int baudRate;
    private byte readerId;
    private String readerName;
    /**
     * There is one slot per ReaderType, in values() order, and a null slot means no status is set.
     * The getter and the setter both clone, so the stored array is never shared with callers.
     */
    private ReaderSpec.SupportStatus[] readerSupport;
    private short firmwareVersion;
    private short responseTimeout;
    private short fastMode;
    private short flags;

    static {
        // Perform check
        if (ReaderSpec.ReaderType.values().length != ReaderModel.values().length) {
            // The support converters treat arrays sized by ReaderType and by ReaderModel as
            // interchangeable, so unequal counts would misalign slots. Failing here aborts class
            // initialization with ExceptionInInitializerError.
            throw new RuntimeException("ReaderType definition inconsistent");
        }
        // The converters switch on SupportStatus and SupportLevel by name, so their sizes are
        // checked to match as well.
        if (ReaderSpec.SupportStatus.values().length != SupportLevel.values().length) {
            throw new RuntimeException("SupportStatus definition inconsistent");
        }
    }

    // Default values
    public ReaderConfig2() {
        // Populate default values
        sampleRate = 48000;
        // Fields not assigned here (threshold, timeout, retries, pollDelay, lowLevel, highLevel,
        // gain, offset, delay) keep Java's zero default.
        channelCount = 0;
        bitDepth = 0;
        frameSize = 0;
        outputSampleRate = 48000;
        outputChannels = 0;
        bufferSize = 0;
        volume = 10;
        baudRate = 9600;
        readerId = 48;
        // readerName starts empty rather than null, so getReaderName returns a non-null value
        // until a caller stores null.
        readerName = "";
        // Every slot starts null, and the array is sized to the current ReaderType count.
        readerSupport = new ReaderSpec.SupportStatus[ReaderSpec.ReaderType.values().length];
        firmwareVersion = 0;
        // This is the stored timeout; getResponseTimeout ignores it while fastMode is 1.
        responseTimeout = 200;
        fastMode = 0;
        flags = 0;
    }

    // region Getters

    public int getSampleRate() {
        return this.sampleRate;
    }

    public int getChannelCount() {
        return this.channelCount;

    }

    public int getBitDepth() {
        return this.bitDepth;
    }

    public short getFrameSize() {
        return this.frameSize;
    }

    public int getOutputSampleRate() {
        return this.outputSampleRate;
    }

    public short getOutputChannels() {
        return this.outputChannels;
    }

    public int getBufferSize() {
        return this.bufferSize;
    }

    public short getThreshold() {
        return this.threshold;
    }

    public short getTimeout() {
        return this.timeout;
    }

    public short getRetries() {
        return this.retries;
    }

    public short getPollDelay() {
        return this.pollDelay;
    }

    public short getLowLevel() {
        return this.lowLevel;
    }

    public short getHighLevel() {
        return this.highLevel;
    }

    public double getGain() {
        return this.gain;
    }

    public short getOffset() {
        return this.offset;
    }

    public short getDelay() {
        return this.delay;
    }

    public short getVolume() {
        return this.volume;
    }

    public int getBaudRate() {
        return this.baudRate;
    }

    public byte getReaderId() {
        return this.readerId;
    }

    public String getReaderName() {
        return this.readerName;
    }

    public ReaderSpec.SupportStatus[] getReaderSupport() {
        // This is a shallow clone: callers may edit the returned array without touching this
        // config, while the enum constants themselves are shared.
        return this.readerSupport.clone();
    }

    public short getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public short getResponseTimeout() {
        // Only the exact value 1 overrides the stored timeout. With a stored 200, fastMode 1
        // returns 600, while fastMode 0 or 2 returns 200.
        if (this.fastMode == 1) {
            return 600;
        } else {
            return this.responseTimeout;
        }
    }

    public short getFastMode() {
        return this.fastMode;
    }

    public short getFlags() {
        return this.flags;
    }

    // endregion

    // region Setters

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setBitDepth(int bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setFrameSize(short frameSize) {
        this.frameSize = frameSize;
    }

    public void setOutputSampleRate(int outputSampleRate) {
        this.outputSampleRate = outputSampleRate;
    }

    public void setOutputChannels(short outputChannels) {
        this.outputChannels = outputChannels;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setThreshold(short threshold) {
        this.threshold = threshold;
    }

    public void setTimeout(short timeout) {
        this.timeout = timeout;
    }

    public void setRetries(short retries) {
        this.retries = retries;
    }

    public void setPollDelay(short pollDelay) {
        this.pollDelay = pollDelay;
    }

    public void setLowLevel(short lowLevel) {
        this.lowLevel = lowLevel;
    }

    public void setHighLevel(short highLevel) {
        this.highLevel = highLevel;
    }

    public void setGain(double gain) {
        this.gain = gain;
    }

    public void setOffset(short offset) {
        this.offset = offset;
    }

    public void setDelay(short delay) {
        this.delay = delay;
    }

    public void setVolume(short volume) {
        this.volume = volume;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setReaderId(byte readerId) {
        this.readerId = readerId;
    }

    public void setReaderName(String readerName) {
        this.readerName = readerName;
    }

    public void setReaderSupport(ReaderSpec.SupportStatus[] readerSupport) {
        // The array is cloned so that later edits to the caller's array don't reach this config; a
        // null argument throws NullPointerException.
        this.readerSupport = readerSupport.clone();
    }

    public void setFirmwareVersion(short firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setResponseTimeout(short responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    public void setFastMode(short fastMode) {
        this.fastMode = fastMode;
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    // endregion

    public ReaderConfig2 copy() {
        // The copy starts from the defaults, but every field is then overwritten, so no default
        // survives unless it equals the source value.
        ReaderConfig2 copied = new ReaderConfig2();

        // getter/setter
        copied.setSampleRate(this.getSampleRate());
        copied.setChannelCount(this.getChannelCount());
        copied.setBitDepth(this.getBitDepth());
        copied.setFrameSize(this.getFrameSize());
        copied.setOutputSampleRate(this.getOutputSampleRate());
        copied.setOutputChannels(this.getOutputChannels());
        copied.setBufferSize(this.getBufferSize());
        copied.setThreshold(this.getThreshold());
        copied.setTimeout(this.getTimeout());
        copied.setRetries(this.getRetries());
        copied.setPollDelay(this.getPollDelay());
        copied.setLowLevel(this.getLowLevel());
        copied.setHighLevel(this.getHighLevel());
        copied.setGain(this.getGain());
        copied.setOffset(this.getOffset());
        copied.setDelay(this.getDelay());
        copied.setVolume(this.getVolume());
        copied.setBaudRate(this.getBaudRate());
        copied.setReaderId(this.getReaderId());
        // Strings are immutable, so sharing the name reference is enough.
        copied.setReaderName(this.getReaderName());
        // getReaderSupport clones once and the setter clones again, so the copy's array is
        // independent of this one.
        copied.setReaderSupport(this.getReaderSupport());
        copied.setFirmwareVersion(this.getFirmwareVersion());
        // This reads the stored field, so a fast-mode copy keeps the original responseTimeout.
        copied.setResponseTimeout(this.responseTimeout);
        copied.setFastMode(this.getFastMode());
        copied.setFlags(this.getFlags());

        return copied;
    }

    public static ReaderConfig2 fromSettings(ReaderSettings settings){
        // Each ReaderSettings getter feeds the matching setter. settings must not be null, and the
        // support array is converted rather than copied.
        ReaderConfig2 config2 = new ReaderConfig2();

        config2.setSampleRate(settings.getSampleRate());
        config2.setChannelCount(settings.getChannelCount());
        config2.setBitDepth(settings.getBitDepth());
        config2.setFrameSize(settings.getFrameSize());
        config2.setOutputSampleRate(settings.getOutputSampleRate());
        config2.setOutputChannels(settings.getOutputChannels());

        config2.setBufferSize(settings.getBufferSize());
        config2.setThreshold(settings.getThreshold());
        config2.setTimeout(settings.getTimeout());
        config2.setRetries(settings.getRetries());
        config2.setPollDelay(settings.getPollDelay());
        config2.setLowLevel(settings.getLowLevel());
        config2.setHighLevel(settings.getHighLevel());

        config2.setGain(settings.getGain());
        config2.setOffset(settings.getOffset());
        config2.setDelay(settings.getDelay());
        config2.setVolume(settings.getVolume());
        config2.setBaudRate(settings.getBaudRate());
        config2.setReaderId(settings.getReaderId());

        config2.setReaderName(settings.getReaderName());
        // Converts SupportLevel slots to SupportStatus slots at the same indices.
        config2.setReaderSupport(supportFromSettings(settings));

        config2.setFirmwareVersion(settings.getFirmwareVersion());
        // The value is taken exactly as settings.getResponseTimeout returns it; this config's
        // fast-mode rule applies only on read.
        config2.setResponseTimeout(settings.getResponseTimeout());
        config2.setFastMode(settings.getFastMode());
        config2.setFlags(settings.getFlags());

        return config2;
    }

    public ReaderSettings toSettings() {
        // Mirrors fromSettings: each field goes to the matching ReaderSettings setter.
        ReaderSettings settings = new ReaderSettings();

        settings.setSampleRate(this.getSampleRate());
        settings.setChannelCount(this.getChannelCount());
        settings.setBitDepth(this.getBitDepth());
        settings.setFrameSize(this.getFrameSize());
        settings.setOutputSampleRate(this.getOutputSampleRate());
        settings.setOutputChannels(this.getOutputChannels());

        settings.setBufferSize(this.getBufferSize());
        settings.setThreshold(this.getThreshold());
        settings.setTimeout(this.getTimeout());
        settings.setRetries(this.getRetries());
        settings.setPollDelay(this.getPollDelay());
        settings.setLowLevel(this.getLowLevel());
        settings.setHighLevel(this.getHighLevel());

        settings.setGain(this.getGain());
        settings.setOffset(this.getOffset());
        settings.setDelay(this.getDelay());
        settings.setVolume(this.getVolume());
        settings.setBaudRate(this.getBaudRate());
        settings.setReaderId(this.getReaderId());

        settings.setReaderName(this.getReaderName());
        // Converts this config's SupportStatus slots to SupportLevel slots at the same indices.
        settings.setReaderSupport(supportToArray(this));

        settings.setFirmwareVersion(this.getFirmwareVersion());
        // As in copy, this reads the stored field, so fast mode keeps the original responseTimeout.
        settings.setResponseTimeout(this.responseTimeout);
        settings.setFastMode(this.getFastMode());
        settings.setFlags(this.getFlags());

        return settings;
    }

    private static ReaderSpec.SupportStatus[] supportFromSettings(ReaderSettings settings){

        // The result is sized to ReaderType, but the loop runs over the length of the settings
        // array. A shorter source leaves the tail null, and a longer one throws
        // ArrayIndexOutOfBoundsException.
        ReaderSpec.SupportStatus[] readerSupport = new ReaderSpec.SupportStatus[ReaderSpec.ReaderType.values().length];

        SupportLevel value;
        for (int index = 0; index < settings.getReaderSupport().length; index++) {
            if (settings.getReaderSupport()[index] != null) {
                value = settings.getReaderSupport()[index];
                // Maps by constant name at the same index; for example,
                // SupportLevel.MAYBE_SUPPORTED at slot 2 becomes SupportStatus.MAYBE_SUPPORTED at
                // slot 2. A constant outside these three cases leaves the slot null.
                switch (value) {
                    case SUPPORTED:
                        readerSupport[index] = ReaderSpec.SupportStatus.SUPPORTED;
                        break;
                    case MAYBE_SUPPORTED:
                        readerSupport[index] = ReaderSpec.SupportStatus.MAYBE_SUPPORTED;
                        break;
                    case UNSUPPORTED:
                        readerSupport[index] = ReaderSpec.SupportStatus.UNSUPPORTED;
                        break;
                }
            } else {
                // Null slots stay null; the fresh array already holds null, so this only states
                // the rule.
                readerSupport[index] = null;
            }
        }

        return readerSupport;
    }


    private static SupportLevel[] supportToArray(ReaderConfig2 config) {
        // Sized by ReaderModel, which the static check holds equal to ReaderType, the length of
        // this config's own array.
        SupportLevel[] readerSupport = new SupportLevel[ReaderModel.values().length];

        ReaderSpec.SupportStatus value;
        // Each getReaderSupport call returns a fresh clone, so the loop bound and every lookup
        // read a copy. A null slot stays null, and any unmatched constant leaves its slot null.
        for (int index = 0; index < config.getReaderSupport().length; index++) {
            if (config.getReaderSupport()[index] != null) {
                value = config.getReaderSupport()[index];
                switch (value) {
                    case SUPPORTED:
                        readerSupport[index] = SupportLevel.SUPPORTED;
                        break;
                    case MAYBE_SUPPORTED:
                        readerSupport[index] = SupportLevel.MAYBE_SUPPORTED;
                        break;
                    case UNSUPPORTED:
                        readerSupport[index] = SupportLevel.UNSUPPORTED;
                        break;
                }
            } else {
                readerSupport[index] = null;
            }
        }

        return readerSupport;
    }


    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy rather than Object.clone, so the result gets its own support array. Because
        // copy declares no checked exception, this never throws CloneNotSupportedException.
        return copy();
    }
}
