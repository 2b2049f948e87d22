// Stand-in for ksoap2-android's MarshalBase64. HttpTransportSE always writes byte[] values as
// Base64 text, so registering changes nothing.
package org.ksoap2.serialization;

public class MarshalBase64 {

	public void register(SoapSerializationEnvelope envelope) {
	}
}
