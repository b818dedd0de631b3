/*
 * Five decoder model constants, with ordinals following the declared order.
 */
package unnamed;

enum DecoderModel {
    NORMAL,
    MOTOROLA,
    NexusOneWithOldSwiper,
    DiffNew2K,
    DiffNew4K
}
