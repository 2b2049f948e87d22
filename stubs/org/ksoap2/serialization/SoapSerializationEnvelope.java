// Stand-in for ksoap2-android's SoapSerializationEnvelope. The request is always written in the
// .NET form (parameters in the method's namespace, no type attributes), so dotNet and
// implicitTypes are kept only because the callers set them.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;
	public boolean implicitTypes;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The text of the method's result element ("" when empty), as a String. */
	public Object getResponse() {
		return bodyIn;
	}
}
