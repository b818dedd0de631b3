/*
 * Outcomes of parsing tag-length-value data: success or the kind of failure.
 */
package unnamed;

public enum TlvResult {
    SUCCESS, 
    TAG_NOT_FOUND, 
    LENGTH_INCORRECT, 
    TLV_INCORRECT, 
    TAG_INCORRECT, 
    BOOTLOADER_NOT_SUPPORT;
}
