/*
 * Serializes a FlagHolder port state as a Port element whose one active attribute holds its flag.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import app.nodes.FlagHolder;

/**
 * Writes a port's state as a Port element.
 */
public class LayerReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof FlagHolder) {
			FlagHolder v = (FlagHolder) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Port", NodeSerializerBase.NAMESPACE);
			w.writeAttribute("active", v.isActive());
			w.writeEndElement();
			// Only FlagHolder items are marked handled; other items pass through untouched.
			event.setHandled(true);
		}
	}
}
