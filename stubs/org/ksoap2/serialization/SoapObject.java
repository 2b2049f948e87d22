// Stand-in for ksoap2-android's SoapObject: the method call (namespace, name) and its parameters
// in the order they were added.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	public final String namespace;
	public final String name;
	public final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void addProperty(PropertyInfo p) {
		properties.add(p);
	}
}
