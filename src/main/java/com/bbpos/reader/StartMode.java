/*
 * Two ways to start: a plain start or one that forces online.
 */
package com.bbpos.reader;

public enum StartMode
{
    START,
    START_WITH_FORCE_ONLINE;
}
