package com.ralnenor;

/**
 * Defines whether a certain card reader is supported, unsupported or maybe supported.
 */
public enum SupportLevel
{
    /**
     * Declaration order gives ordinal() values 0, 1 and 2, which are not the codes used in
     * DeviceSupportChecker.
     */
    UNSUPPORTED,
    SUPPORTED,
    MAYBE_SUPPORTED
}
