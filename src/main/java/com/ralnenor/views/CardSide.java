package com.ralnenor.views;

/**
 * Side of the card that the card icon shows.
 */
public enum CardSide {
    FRONT,
    BACK
}
