/*
 * Only a Font item is written and marked handled, as a Font element with family, style and size
 * attributes.
 */
package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import a.x.a.u.XmlWriter;
import java.awt.Font;

/**
 * Writes a font as a Font element.
 */
public class TagReader implements Serializer {
	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof Font) {
			Font v = (Font) event.getItem();
			XmlWriter w = event.getWriter().writeStartElement("Font", NodeSerializerBase.NAMESPACE);
			// Style is the Font's int style bits, for example BOLD | ITALIC gives 3, and getSize2D
			// keeps a fractional size such as 12.5.
			w.writeTextAttribute("family", v.getFamily()).writeAttribute("style", v.getStyle()).writeAttribute("size", v.getSize2D());
			w.writeEndElement();
			event.setHandled(true);
		}
	}
}
