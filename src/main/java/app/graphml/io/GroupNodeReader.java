/*
 * Writes a group's Insets2 padding as an Insets element with left, top, right and bottom
 * attributes, the form GroupReader reads back.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import core.geom.Insets2;

/**
 * Writes a group's padding as a Insets element.
 */
public class GroupNodeReader extends HandlerPart implements Serializer {
	public GroupNodeReader(GraphMLHandler handler) {
		super(handler);
	}

	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof Insets2) {
			Insets2 v = (Insets2) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Insets", NodeSerializerBase.NAMESPACE);
			w.writeAttribute("left", v.left).writeAttribute("top", v.top).writeAttribute("right", v.right).writeAttribute("bottom", v.bottom);
			w.writeEndElement();
			// Only Insets2 items are marked handled; any other item passes through untouched.
			event.setHandled(true);
		}
	}
}
