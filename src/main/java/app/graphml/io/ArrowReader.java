/*
 * Answers deserialization events for Arrow elements with an arrow style; any other element leaves
 * the event's result unset.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import core.geom.ArrowStyle;
import org.w3c.dom.Element;

/**
 * Reads a Arrow element as an arrow style.
 */
public class ArrowReader implements Deserializer {
	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Arrow".equals(e.getLocalName())) {
			// Both attributes must parse as doubles, or parseDouble throws NumberFormatException.
			event.setResult(new ArrowStyle(Double.parseDouble(e.getAttribute("x")), Double.parseDouble(e.getAttribute("y"))));
		}
	}
}
