// Stand-in for the Zebra Link-OS SDK's ZebraPrinter: only printImage, which ZPrinterLib calls.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

public interface ZebraPrinter {

	/** width or height 0 keeps the image's own size. */
	void printImage(ZebraImageAndroid image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException;
}
