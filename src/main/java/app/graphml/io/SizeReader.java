/*
 * Only a Size element yields a result, an AWT Dimension built from its width and height
 * attributes.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.awt.Dimension;
import org.w3c.dom.Element;

/**
 * Reads a Size element as a size.
 */
public class SizeReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Size".equals(e.getLocalName())) {
			Dimension d = new Dimension();
			// Dimension keeps ints and this setSize rounds up, so width="10.2" becomes 11; a
			// missing or non-numeric value throws NumberFormatException.
			d.setSize(Double.parseDouble(e.getAttribute("width")), Double.parseDouble(e.getAttribute("height")));
			event.setResult(d);
		}
	}
}
