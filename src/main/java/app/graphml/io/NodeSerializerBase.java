/*
 * Writing emits Geometry, Fill and BorderStyle in that order and then calls writeContent, which
 * subclasses may override. Parsing walks the element's children in document order and sets the
 * same properties back by matching local names, so it accepts those children in any order.
 * Subclasses give the element name, namespace and realizer class that NodeStyleHandler and
 * ProxyWriter match on when they pick a serializer.
 */
package app.graphml.io;

import a.x.a.input.ParseContext;
import a.x.a.input.ParseException;
import a.x.a.u.SerializationException;
import a.x.a.u.WriteContext;
import a.x.a.u.XmlWriter;
import app.graphml.io.ColorUtil;
import app.nodes.GraphObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes and reads what every node realizer has: its box (a Geometry element) and its colours (a
 * Fill element and a BorderStyle element); the content (the label text, a NodeLabel element) is
 * written by {@link #writeContent}.
 */
public abstract class NodeSerializerBase implements ElementSerializer {
	public static final String NAMESPACE = "http://www.yworks.com/xml/graphml";

	public abstract String getElementName();

	public abstract String getNamespaceURI();

	public abstract Class getRealizerClass();

	/**
	 * The box goes out as four attributes on an empty Geometry element; number() in parse needs
	 * all four of them back.
	 */
	public void write(GraphObject go, XmlWriter writer, WriteContext context) throws SerializationException {
		writer.writeStartElement("Geometry", NAMESPACE).writeAttribute("x", go.getX()).writeAttribute("y", go.getY())
				.writeAttribute("width", go.getWidth()).writeAttribute("height", go.getHeight()).writeEndElement();
		writer.writeStartElement("Fill", NAMESPACE);
		ColorUtil.writeColorAttribute(writer, "color", go.getFillColor());
		writer.writeEndElement();
		writer.writeStartElement("BorderStyle", NAMESPACE);
		ColorUtil.writeColorAttribute(writer, "color", go.getLineColor());
		writer.writeEndElement();
		// The content comes last, so a subclass overriding writeContent adds its elements after
		// the two colour elements.
		writeContent(go, writer);
	}

	/**
	 * Writes the label text, when there is one.
	 */
	protected void writeContent(GraphObject go, XmlWriter writer) {
		String text = go.getLabelText();
		if (text != null) {
			writer.writeStartElement("NodeLabel", NAMESPACE).writeTextAttribute("text", text).writeEndElement();
		}
		// When the writer is a ShapeNodeWrapper, this ends the ShapeNode element the wrapper
		// opened, after the label, so the label sits inside it.
		if (writer instanceof ShapeNodeWrapper) {
			((ShapeNodeWrapper) writer).close();
		}
	}

	/**
	 * A later child of the same name overwrites what an earlier one set. Fill, BorderStyle or
	 * NodeLabel without its attribute is skipped and leaves the property as it was.
	 */
	public void parse(GraphObject go, Node n, ParseContext context) throws ParseException {
		for (Node xml = n.getFirstChild(); xml != null; xml = xml.getNextSibling()) {
			if (xml.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			NamedNodeMap a = xml.getAttributes();
			String name = xml.getLocalName();
			if ("Geometry".equals(name)) {
				// For x="10" y="20" width="30" height="40" the realizer is placed at (10, 20) with
				// size 30 by 40.
				go.setLocation(number(a, "x"), number(a, "y"));
				go.setSize(number(a, "width"), number(a, "height"));
			} else if ("Fill".equals(name) && a.getNamedItem("color") != null) {
				go.setFillColor(ColorUtil.parseColor(a.getNamedItem("color").getNodeValue()));
			} else if ("BorderStyle".equals(name) && a.getNamedItem("color") != null) {
				go.setLineColor(ColorUtil.parseColor(a.getNamedItem("color").getNodeValue()));
			} else if ("NodeLabel".equals(name) && a.getNamedItem("text") != null) {
				go.setLabelText(a.getNamedItem("text").getNodeValue());
			} else if ("ShapeNode".equals(name)) {
				parse(go, xml, context);
			}
		}
	}

	/**
	 * A missing attribute raises a ParseException naming it; a value that isn't a number makes
	 * Double.parseDouble throw NumberFormatException.
	 */
	private static double number(NamedNodeMap a, String name) {
		Node v = a.getNamedItem(name);
		if (v == null) {
			throw new ParseException("Geometry without " + name);
		}
		return Double.parseDouble(v.getNodeValue());
	}
}
