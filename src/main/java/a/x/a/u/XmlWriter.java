package a.x.a.u;

/**
 * Writes XML as a stream of elements with attributes; each call returns the writer, so calls chain.
 */
public interface XmlWriter {
  XmlWriter writeStartElement(String localName, String namespaceURI);

  XmlWriter writeAttribute(String name, int value);

  XmlWriter writeAttribute(String name, double value);

  XmlWriter writeAttribute(String name, boolean value);

  XmlWriter writeTextAttribute(String name, String value);

  XmlWriter writeEndElement();
}
