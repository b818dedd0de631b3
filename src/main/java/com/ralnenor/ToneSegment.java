/*
 * Declares ToneSegment, a final package-private class with no members.
 */
package com.ralnenor;

final class ToneSegment {
}
