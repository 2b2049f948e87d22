// Stand-in for the Zebra Link-OS SDK's ConnectionException: a failed printer connection or write.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {

	public ConnectionException(String msg) {
		super(msg);
	}
}
