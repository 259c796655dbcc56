/*
 * Part of the stand-ins for the HTTPS SOAP services (token service, contacts services): reading a
 * request leniently (no namespaces, elements found by local name) and writing a reply.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Reads SOAP requests with a plain DOM parser and finds elements by matching the name after any
 * prefix; writes replies as UTF-8 XML with a fixed text/xml content type.
 */
final class Soap {

	private Soap() {
	}

	/** Null when the body is not XML. */
	static Document parse(byte[] body) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
	}

	/** Text of the first element with that local name, whatever its prefix; null if none. */
	static String text(Document doc, String localName) {
		if (doc == null) {
			return null;
		}
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			String name = all.item(i).getNodeName();
			if (name.equals(localName) || name.endsWith(":" + localName)) {
				return all.item(i).getTextContent().trim();
			}
		}
		return null;
	}

	static void reply(HttpExchange exchange, int status, String xml) throws IOException {
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
