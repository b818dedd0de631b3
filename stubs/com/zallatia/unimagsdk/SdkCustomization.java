/*
 * Stand-in (stubs/): the build customisation of the reader library part that UniMagManager (007)
 * belongs to (missing from every folder). 0 is the generic build, which asks the app before it
 * connects a plugged-in reader.
 */
package com.zallatia.unimagsdk;

final class SdkCustomization {
    static final int CUST = 0;
}
