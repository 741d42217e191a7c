/*
 * Serializes a NodeStyle label value by passing it to the output handlers of kind "label".
 */
package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.nodes.NodeStyle;

/**
 * Writes a label value through the "label" handlers.
 */
public class LabelModelReader extends HandlerPart implements Serializer {
	public LabelModelReader(GraphMLHandler handler) {
		super(handler);
	}

	public void serialize(SerializationEvent event) {
		if (event.getItem() instanceof NodeStyle) {
			// The event is handled only when one of those handlers wrote the label.
			event.setHandled(((OutputContext) event.getContext()).write("label", event.getItem()));
		}
	}
}
