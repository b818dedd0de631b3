package com.ralnenor.interfaces;

import a.a.b.h;

/**
 * Adds no members; it only exposes h under a public name.
 */
public interface ValvoNixUniMagReaderMsg
  extends h {
}
