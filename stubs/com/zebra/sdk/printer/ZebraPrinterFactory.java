// Stand-in for the Zebra Link-OS SDK's ZebraPrinterFactory: a printer on a BluetoothConnection
// stand-in. printImage sends a plain text line "IMAGE <width>x<height> AT <x>,<y>" instead of
// graphics data.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.BluetoothConnection;
import com.zebra.sdk.comm.ConnectionException;

public class ZebraPrinterFactory {

	public static ZebraPrinter getInstance(BluetoothConnection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException {
		return ((image, x, y, width, height, insideFormat) -> connection.write(("IMAGE " + (width > 0 ? width : image.getWidth()) + "x" + (height > 0 ? height : image.getHeight()) + " AT " + x + "," + y + "\r\n").getBytes()));
	}
}
