/*
 * Builds a namespace-aware DOM in memory, with current as a cursor: each started element is
 * appended under it and becomes the new cursor. Ending an element moves the cursor back to its
 * parent, so starts and ends must pair for later siblings to land in the right place.
 */
package a.x.a.u;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML writer that builds a DOM document; elements written at the top go under a root element
 * of the given name, and an attribute belongs to the element last started.
 */
public class DomXmlWriter implements XmlWriter {
  private final Document document;
  /**
   * Starts as the root element; every attribute goes on whatever element this points to.
   */
  private Node current;

  public DomXmlWriter(String rootName, String namespaceURI) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      document = f.newDocumentBuilder().newDocument();
    } catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
    current = document.appendChild(document.createElementNS(namespaceURI, rootName));
  }

  public Document getDocument() {
    return document;
  }

  public XmlWriter writeStartElement(String localName, String namespaceURI) {
    // For example, starting Extension and then Entry nests Entry inside Extension.
    current = current.appendChild(document.createElementNS(namespaceURI, localName));
    return this;
  }

  public XmlWriter writeAttribute(String name, int value) {
    return writeTextAttribute(name, Integer.toString(value));
  }

  public XmlWriter writeAttribute(String name, double value) {
    return writeTextAttribute(name, Double.toString(value));
  }

  public XmlWriter writeAttribute(String name, boolean value) {
    return writeTextAttribute(name, Boolean.toString(value));
  }

  /**
   * The cast assumes the cursor is an element, which holds while it stays at or below the root.
   */
  public XmlWriter writeTextAttribute(String name, String value) {
    ((Element) current).setAttribute(name, value);
    return this;
  }

  public XmlWriter writeEndElement() {
    current = current.getParentNode();
    return this;
  }
}
