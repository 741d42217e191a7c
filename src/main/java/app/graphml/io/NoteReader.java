/*
 * Only a Color item is marked handled, so any other item stays unhandled for other serializers.
 * The colour goes into the value attribute of a Color element in the shared namespace.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import java.awt.Color;

/**
 * Writes a colour as a Color element.
 */
public class NoteReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof Color) {
			Color v = (Color) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Color", NodeSerializerBase.NAMESPACE);
			ColorUtil.writeColorAttribute(w, "value", v);
			w.writeEndElement();
			event.setHandled(true);
		}
	}
}
