/*
 * Only a Dimension2D item is written and marked handled, as a Size element. That includes the
 * Dimension values SizeReader produces.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import java.awt.geom.Dimension2D;

/**
 * Writes a size as a Size element.
 */
public class ViewportReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof Dimension2D) {
			Dimension2D v = (Dimension2D) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Size", NodeSerializerBase.NAMESPACE);
			// Width and height are written as doubles, but SizeReader rounds them up on reading,
			// so 10.2 is read back as 11.
			w.writeAttribute("width", v.getWidth()).writeAttribute("height", v.getHeight());
			w.writeEndElement();
			event.setHandled(true);
		}
	}
}
