/*
 * Decoder variants; getDeviceProfile returns only NORMAL or DiffNew2K.
 */
package unnamed;

enum DecoderVariant {
    NORMAL,
    MOTOROLA,
    NexusOneWithOldSwiper,
    DiffNew2K,
    DiffNew4K
}
