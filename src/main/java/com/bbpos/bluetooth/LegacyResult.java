/*
 * Deprecated success or failure value, held by ResultTextTask.
 */
package com.bbpos.bluetooth;

@Deprecated
public enum LegacyResult {
   SUCCESS,
   FAIL;
}
