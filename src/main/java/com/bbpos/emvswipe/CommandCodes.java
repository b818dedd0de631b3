package com.bbpos.emvswipe;

/**
 * Settings the controller's parts share. volumeOffset is how many steps below the music stream's
 * maximum the parts set the volume (0: the maximum).
 */
final class CommandCodes {
    static int volumeOffset = 0;

    private CommandCodes() {
    }
}
