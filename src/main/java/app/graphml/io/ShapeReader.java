/*
 * Only a Point2D item is written and marked handled; its x and y become the attributes of a Point
 * element, which PositionReader reads back.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import java.awt.geom.Point2D;

/**
 * Writes a point (a bend) as a Point element.
 */
public class ShapeReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof Point2D) {
			Point2D v = (Point2D) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Point", NodeSerializerBase.NAMESPACE);
			// The coordinates are written as doubles, so fractional bend positions are kept.
			w.writeAttribute("x", v.getX()).writeAttribute("y", v.getY());
			w.writeEndElement();
			event.setHandled(true);
		}
	}
}
