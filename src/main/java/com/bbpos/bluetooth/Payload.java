/*
 * Printer outcomes delivered through onPrinterResult: success or a failure reason.
 */
package com.bbpos.bluetooth;

public enum Payload {
   SUCCESS,
   NO_PAPER,
   WRONG_CMD,
   OVERHEAT,
   PRINTER_ERROR;
}
