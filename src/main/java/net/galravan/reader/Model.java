/*
 * Audio handling variants; getAudioType returns only NORMAL or DiffNew2K.
 */
package net.galravan.reader;

 enum Model {
     NORMAL,
     MOTOROLA,
     NexusOneWithOldSwiper,
     DiffNew2K,
     DiffNew4K
}
