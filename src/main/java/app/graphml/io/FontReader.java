/*
 * Builds a font from a Font element's family, style and size attributes.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.awt.Font;
import org.w3c.dom.Element;

/**
 * Reads a Font element as a font.
 */
public class FontReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Font".equals(e.getLocalName())) {
			// Made at size 1 and then resized with the fractional size; a missing or bad number
			// throws NumberFormatException.
			event.setResult(new Font(e.getAttribute("family"), Integer.parseInt(e.getAttribute("style")), 1).deriveFont(Float.parseFloat(e.getAttribute("size"))));
		}
	}
}
