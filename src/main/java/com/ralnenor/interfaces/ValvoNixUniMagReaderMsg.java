package com.ralnenor.interfaces;

import IDTech.MSR.uniMag.uniMagReaderMsg;

/**
 * Adds no members; it only exposes uniMagReaderMsg under a public name.
 */
public interface ValvoNixUniMagReaderMsg
  extends uniMagReaderMsg {
}
