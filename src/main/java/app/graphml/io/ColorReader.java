/*
 * Answers deserialization events for Color elements by parsing their value attribute with
 * ColorUtil; any other element gets no result.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import java.awt.Color;
import org.w3c.dom.Element;

/**
 * Reads a Color element as a colour.
 */
public class ColorReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Color".equals(e.getLocalName())) {
			event.setResult(ColorUtil.parseColor(e.getAttribute("value")));
		}
	}
}
