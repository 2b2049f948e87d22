// Stand-in for the Zebra Link-OS SDK's ZebraPrinterLanguageUnknownException (declared by
// ZebraPrinterFactory.getInstance; the stand-in printer never raises it).
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception {
}
