// Stand-in for ksoap2-android's HttpTransportSE: a small SOAP 1.1 client over HttpURLConnection,
// only the members AGLeitura calls. The request is
// <v:Envelope ...><v:Body><Method xmlns="ns"><name>text</name>...</Method></v:Body></v:Envelope>
// (byte[] as Base64, null as i:nil); the reply's result is the first element inside the Body's
// first element, and a Fault is thrown as SoapFault. Connection errors (ConnectException,
// SocketTimeoutException, ...) pass through unchanged.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each call builds the request text, posts it on a new connection kept in conn, parses the reply
 * with a namespace-aware DOM parser and stores the result text in bodyIn; Connection.disconnect
 * closes whichever connection the last call opened.
 */
public class HttpTransportSE {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Setting debug has no effect in this stub, unlike ksoap2, where it keeps requestDump and
	 * responseDump.
	 */
	public boolean debug;

	private final String url;
	private final int timeout;
	private HttpURLConnection conn;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	//----------------------------------------------------------------------------------------------

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		SoapObject so = (SoapObject) envelope.bodyOut;
		StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:v=\"" + ENV + "\"><v:Body><" + so.name + " xmlns=\"" + so.namespace + "\">");
		for (PropertyInfo p : so.properties) {
			if (p.value == null)
				sb.append("<" + p.name + " i:nil=\"true\" />");
			else
				sb.append("<" + p.name + ">" + esc(p.value instanceof byte[] ? Base64.encode((byte[]) p.value) : String.valueOf(p.value)) + "</" + p.name + ">");
		}
		byte[] body = sb.append("</" + so.name + "></v:Body></v:Envelope>").toString().getBytes(StandardCharsets.UTF_8);

		conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
		conn.setFixedLengthStreamingMode(body.length);
		try (OutputStream os = conn.getOutputStream()) {
			os.write(body);
		}
		int code = conn.getResponseCode();
		if (code != 200 && code != 500)
			throw new IOException("HTTP " + code + " " + conn.getResponseMessage());

		Element r;
		try (InputStream in = code == 200 ? conn.getInputStream() : conn.getErrorStream()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			r = first(f.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0));
		} catch (SAXException | ParserConfigurationException e) {
			throw new XmlPullParserException(e.getMessage());
		}
		if ("Fault".equals(r.getLocalName()))
			throw new SoapFault(r.getElementsByTagName("faultstring").item(0).getTextContent());
		r = first(r);
		envelope.bodyIn = (r == null ? "" : r.getTextContent());
	}

	public Connection getConnection() {
		return new Connection();
	}

	public class Connection {
		public void disconnect() throws IOException {
			if (conn != null)
				conn.disconnect();
		}
	}

	//----------------------------------------------------------------------------------------------

	private static Element first(Node n) {
		for (n = n.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
