// Stand-in for ksoap2-android's org.ksoap2.SoapFault: a SOAP Fault reply, thrown by
// HttpTransportSE.call with the fault string as its message.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
