package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;

/**
 * Reads a NodeLabel element as a label, through the registered {@link LabelWriterBase}.
 */
public class NodeLabelReader extends HandlerPart implements Deserializer {
	public NodeLabelReader(GraphMLHandler handler) {
		super(handler);
	}

	public void deserialize(DeserializationEvent event) {
		LabelWriterBase labels = (LabelWriterBase) event.getContext().lookup(LabelWriterBase.class);
		if ("NodeLabel".equals(event.getElement().getLocalName()) && labels != null) {
			event.setResult(labels.read(event.getContext(), event.getElement()));
		}
	}
}
