/*
 * A Port element is turned into a new FlagHolder whose only setting taken from the element is its
 * active flag.
 */
package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;
import app.nodes.FlagHolder;
import org.w3c.dom.Element;

/**
 * Reads a Port element as a port's state.
 */
public class PortReader extends HandlerPart implements Deserializer {
	public PortReader(GraphMLHandler handler) {
		super(handler);
	}

	public void deserialize(DeserializationEvent event) {
		Element e = event.getElement();
		if ("Port".equals(e.getLocalName())) {
			FlagHolder port = new FlagHolder();
			// Any value other than "true", ignoring case, leaves the port inactive, and that
			// includes a missing attribute.
			port.setActive(Boolean.parseBoolean(e.getAttribute("active")));
			event.setResult(port);
		}
	}
}
