/*
 * Writes and reads the Shape and DropShadow elements of fv nodes on top of what NodeSerializerBase
 * handles. The write method calls the base writer first, then appends a Shape element and, when
 * the node has one, a DropShadow element. The parse method lets the base parse first, then scans
 * the direct children for Shape, BorderStyle and DropShadow elements. The class returned by
 * getRealizerClass is loaded by name once and cached in a static field.
 */
package app.graphml.io;

import app.nodes.GraphObject;
import app.nodes.fv;
import a.x.a.input.ParseContext;
import a.x.a.input.ParseException;
import a.x.a.u.SerializationException;
import a.x.a.u.WriteContext;
import a.x.a.u.XmlWriter;
import a.x.util.ConversionUtil;
import a.x.util.ShapeTypeNames;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ShapeNodeSerializer extends NodeSerializerBase {
	static Class shapeNodeType;



	public String getElementName() {
		return "ShapeNode";
	}

	public String getNamespaceURI() {
		return "http://www.yworks.com/xml/graphml";
	}

	public Class getRealizerClass() {
		// Loads the class on the first call and caches it in the static field that all instances
		// share.
		return shapeNodeType == null ? (shapeNodeType = loadClass("app.nodes.fv")) : shapeNodeType;
	}

	public void write(GraphObject go, XmlWriter writer, WriteContext context) throws SerializationException {
		super.write(go, writer, context);
		fv node = (fv) go;
		try {
			// The type attribute comes from shapeTypeName, which a subclass can override.
			writer.writeStartElement("Shape", "http://www.yworks.com/xml/graphml").writeTextAttribute("type", this.shapeTypeName(node, context)).writeEndElement();
			// DropShadow is written only when the node reports a shadow; its offsets are written
			// as attributes and its color through ColorUtil.
			if (node.hasDropShadow()) {
				writer.writeStartElement("DropShadow", "http://www.yworks.com/xml/graphml").writeAttribute("offsetX", node.getShadowOffsetX()).writeAttribute("offsetY", node.getShadowOffsetY());
				ColorUtil.writeColorAttribute(writer, "color", node.getShadowColor());
				writer.writeEndElement();
			}
		}
		catch (SerializationException x) {
			throw x;
		}
	}

	protected void writeContent(GraphObject go, XmlWriter writer) {
		fv node = (fv) go;
		// A default-style node is given the writer unchanged; any other node gets a
		// ShapeNodeWrapper around the writer.
		if (node.isDefaultStyle()) {
			super.writeContent(go, writer);
		} else {
			super.writeContent(go, new ShapeNodeWrapper(writer));
		}
	}

	protected String shapeTypeName(fv node, WriteContext context) {
		byte type = node.getShapeType();
		return ShapeTypeNames.nameOf(type);
	}

	public void parse(GraphObject go, Node n, ParseContext context) throws ParseException {
		fv node = (fv) go;
		super.parse(go, n, context);
		// Only direct children are visited; nested elements and elements with unknown names are
		// skipped.
		Node xml = n.getFirstChild();
		while (xml != null) {
			// Type 1 is the DOM ELEMENT_NODE constant, so text and comment nodes are passed over.
			if (xml.getNodeType() == 1) {
				String name = xml.getLocalName();
				try {
					if ("Shape".equals(name)) {
						Node typeNode = xml.getAttributes().getNamedItem("type");
						if (typeNode != null) {
							node.setShapeType(this.parseShapeType(typeNode.getNodeValue(), context));
						}
					} else if ("BorderStyle".equals(name)) {
						Node raisedNode = xml.getAttributes().getNamedItem("raised");
						if (raisedNode != null) {
							// Any value except a case-insensitive false turns the raised border
							// on: FALSE gives false, while no gives true.
							boolean raised = !"false".equalsIgnoreCase(raisedNode.getNodeValue());
							node.setRaisedBorder(raised);
						}
					} else if ("DropShadow".equals(name)) {
						NamedNodeMap attr = xml.getAttributes();
						Node propNode = attr.getNamedItem("offsetX");
						if (propNode != null) {
							// Byte.parseByte accepts only -128 to 127; a value such as 200, or a
							// non-number, throws NumberFormatException, which the ParseException
							// catch does not handle.
							node.setShadowOffsetX(Byte.parseByte(propNode.getNodeValue()));
						}
						// Each attribute is optional; a missing one leaves the node's current
						// value in place.
						propNode = attr.getNamedItem("offsetY");
						if (propNode != null) {
							node.setShadowOffsetY(Byte.parseByte(propNode.getNodeValue()));
						}
						propNode = attr.getNamedItem("color");
						if (propNode != null) {
							node.setShadowColor(ColorUtil.parseColor(propNode.getNodeValue()));
						}
					}
				}
				catch (ParseException x) {
					throw x;
				}
			}
			xml = xml.getNextSibling();
		}
	}

	/**
	 * Delegates to ConversionUtil; a subclass can override this to map names differently.
	 */
	protected byte parseShapeType(String str, ParseContext context) {
		return ConversionUtil.parseShapeType(str);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
