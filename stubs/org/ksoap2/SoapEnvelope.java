// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope: the version constant and the request and
// reply bodies that HttpTransportSE reads and fills. Only what AGLeitura uses.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
	}
}
