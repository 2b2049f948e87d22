// Stand-in for the Zebra Link-OS SDK's DiscoveryHandler: ZPrinterLib only declares a field of
// this type, so it has no members.
package com.zebra.sdk.printer.discovery;

public interface DiscoveryHandler {
}
