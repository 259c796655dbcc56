/*
 * Null-tolerant helpers over the W3C DOM. They parse bytes into a Document, then find elements by
 * exact tag name: one level down, along a path of names, or by depth-first search on an attribute.
 * Matching uses getNodeName with namespaces off, so a prefixed name such as "soap:Body" must be
 * given with its prefix. The text readers turn found elements into strings, ints and dates, and
 * map missing or bad values to null or 0.
 */
package messenger.core.util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers. Every lookup accepts a null element and then finds nothing, so calls can be
 * chained.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Parses without namespace processing ("soap:Body" is an ordinary name and xmlns an ordinary
	 * attribute).
	 *
	 * @return the document, or null for null input or XML that does not parse
	 */
	public static Document createDocumentFromBuffer(byte[] buffer) {
		if (buffer == null)
			return null;
		try {
			// A fresh factory is not namespace aware by default. Any exception, whether a parse or
			// an I/O error, gives null, so a caller cannot tell bad XML from null input.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(buffer));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the first direct child element named tagName, or null
	 */
	public static Element findChild(Element parent, String tagName) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Only element nodes count; text, comments and whitespace between tags are skipped.
			if (n instanceof Element && tagName.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	/**
	 * @return the direct child elements named tagName; never null
	 */
	public static List<Element> findChildren(Element parent, String tagName) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tagName.equals(n.getNodeName()))
				result.add((Element) n);
		}
		return result;
	}

	/**
	 * Follows path from parent, one direct child per name.
	 *
	 * @return the element at the end of the path, or null
	 */
	public static Element findChildByChain(Element parent, String[] path) {
		Element e = parent;
		// An empty path returns parent itself. A missing link makes e null and ends the walk.
		for (int i = 0; i < path.length && e != null; i++)
			e = findChild(e, path[i]);
		return e;
	}

	/**
	 * Follows all but the last name of path as findChildByChain does.
	 *
	 * @return the children named path[last] of the element reached; never null
	 */
	public static List<Element> findChildrenByChain(Element parent, String[] path) {
		Element e = parent;
		// The loop stops one name short of the end. A missing link leaves e null and gives an
		// empty list. path must hold at least one name, or the index below throws.
		for (int i = 0; i < path.length - 1 && e != null; i++)
			e = findChild(e, path[i]);
		return findChildren(e, path[path.length - 1]);
	}

	/**
	 * Depth-first search of root and its descendants.
	 *
	 * @return the first element named tagName whose attribute attrName equals attrValue, or null
	 */
	public static Element locateElement(Element root, String tagName, String attrName,
			String attrValue) {
		if (root == null)
			return null;
		// Checked before the children, so an outer match wins. getAttribute returns "" for an
		// absent attribute, so an empty attrValue matches elements that lack it.
		if (tagName.equals(root.getNodeName()) && attrValue.equals(root.getAttribute(attrName)))
			return root;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element found = locateElement((Element) n, tagName, attrName, attrValue);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * @return the text content, "" for an empty element, null for a null element
	 */
	public static String getText(Element element) {
		// getTextContent joins the text of all descendants, not just direct text.
		return element == null ? null : element.getTextContent();
	}

	/**
	 * @return the trimmed text as an int, 0 when the element is null or not a number
	 */
	public static int getInteger(Element element) {
		String text = getText(element);
		// "<n> 42 </n>" gives 42, while "4.5" or an empty element give 0, the same as a real zero.
		return text == null ? 0 : NumberUtils.stringToInt(text.trim(), 0);
	}

	/**
	 * Parses an XML Schema dateTime such as "2024-01-01T12:00:00Z".
	 *
	 * @return the date, or null for null or unparseable text
	 */
	public static Date getXMLDate(String text) {
		if (text == null)
			return null;
		try {
			// A new DatatypeFactory is made per call. A value with no zone is read in the default
			// time zone by toGregorianCalendar.
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(text.trim())
					.toGregorianCalendar().getTime();
		} catch (Exception e) {
			return null;
		}
	}
}
