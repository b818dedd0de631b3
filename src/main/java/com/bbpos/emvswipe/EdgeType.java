package com.bbpos.emvswipe;

/**
 * Three-way classification of a signal transition; NO_EDGE means no transition was seen.
 */
enum EdgeType
{
	// Edge Type Class: Represents the type of edge in a signal.
	
	NO_EDGE, RAISING, FALLING
}
