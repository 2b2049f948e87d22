// Stand-in for the Zebra Link-OS SDK's BluetoothConnection: no radio. The bytes a printer is sent
// are appended to a file named after its address (':' as '_') in the folder named by the system
// property "zebra.stub.dir" (default java.io.tmpdir). Writing while closed fails, as on a device.
package com.zebra.sdk.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BluetoothConnection {

	private final String address;
	private boolean open = false;

	public BluetoothConnection(String address) {
		this.address = address;
	}

	public void open() throws ConnectionException {
		open = true;
	}

	public void close() throws ConnectionException {
		open = false;
	}

	public boolean isConnected() {
		return (open);
	}

	public void write(byte[] data) throws ConnectionException {
		if (!open)
			throw new ConnectionException("Connection is not open");
		File f = new File(System.getProperty("zebra.stub.dir", System.getProperty("java.io.tmpdir")), address.replace(':', '_'));
		try (FileOutputStream fos = new FileOutputStream(f, true)) {
			fos.write(data);
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
