/*
 * Only an ArrowStyle item is written and marked handled; its x and y values become the attributes
 * of an Arrow element in the shared namespace.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import core.geom.ArrowStyle;

/**
 * Writes an edge end's arrow style as a Arrow element.
 */
public class StyleReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof ArrowStyle) {
			ArrowStyle v = (ArrowStyle) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Arrow", NodeSerializerBase.NAMESPACE);
			// Both values are written with the XmlWriter's attribute overloads for their types and
			// are read back through whatever deserializer handles Arrow.
			w.writeAttribute("x", v.getX()).writeAttribute("y", v.getY());
			w.writeEndElement();
			event.setHandled(true);
		}
	}
}
