/*
 * Reads an Insets element as an Insets2 padding, each side a double attribute; it is the inverse
 * of GroupNodeReader.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import core.geom.Insets2;
import org.w3c.dom.Element;

/**
 * Reads an Insets element as a group's padding.
 */
public class GroupReader extends HandlerPart implements Deserializer {
	public GroupReader(GraphMLHandler handler) {
		super(handler);
	}

	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Insets".equals(e.getLocalName())) {
			event.setResult(new Insets2(number(e, "left"), number(e, "top"), number(e, "right"), number(e, "bottom")));
		}
	}

	private static double number(Element e, String name) {
		// An absent attribute gives an empty string, which throws NumberFormatException.
		return Double.parseDouble(e.getAttribute(name));
	}
}
