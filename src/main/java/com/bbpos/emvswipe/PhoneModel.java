/*
 * Names phone model variants as bare constants with no fields.
 */
package com.bbpos.emvswipe;

enum PhoneModel
{
	NORMAL, MOTOROLA, NexusOneWithOldSwiper,
	
	DiffNew2K, DiffNew4K
}
