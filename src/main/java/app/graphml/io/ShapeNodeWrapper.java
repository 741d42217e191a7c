package app.graphml.io;

import a.x.a.u.XmlWriter;

/**
 * Writes a node's content inside a ShapeNode element of its own: it opens the element when made
 * and {@link #close} ends it.
 */
class ShapeNodeWrapper implements XmlWriter {
	private final XmlWriter writer;

	ShapeNodeWrapper(XmlWriter writer) {
		this.writer = writer;
		writer.writeStartElement("ShapeNode", NodeSerializerBase.NAMESPACE);
	}

	void close() {
		writer.writeEndElement();
	}

	public XmlWriter writeStartElement(String localName, String namespaceURI) {
		writer.writeStartElement(localName, namespaceURI);
		return this;
	}

	public XmlWriter writeAttribute(String name, int value) {
		writer.writeAttribute(name, value);
		return this;
	}

	public XmlWriter writeAttribute(String name, double value) {
		writer.writeAttribute(name, value);
		return this;
	}

	public XmlWriter writeAttribute(String name, boolean value) {
		writer.writeAttribute(name, value);
		return this;
	}

	public XmlWriter writeTextAttribute(String name, String value) {
		writer.writeTextAttribute(name, value);
		return this;
	}

	public XmlWriter writeEndElement() {
		writer.writeEndElement();
		return this;
	}
}
