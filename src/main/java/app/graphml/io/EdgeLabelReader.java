package app.graphml.io;

import a.x.a.input.DeserializationEvent;
import a.x.a.input.Deserializer;

/**
 * Reads a EdgeLabel element as a label, through the registered {@link LabelWriterBase}.
 */
public class EdgeLabelReader extends HandlerPart implements Deserializer {
	public EdgeLabelReader(GraphMLHandler handler) {
		super(handler);
	}

	public void deserialize(DeserializationEvent event) {
		LabelWriterBase labels = (LabelWriterBase) event.getContext().lookup(LabelWriterBase.class);
		if ("EdgeLabel".equals(event.getElement().getLocalName()) && labels != null) {
			event.setResult(labels.read(event.getContext(), event.getElement()));
		}
	}
}
