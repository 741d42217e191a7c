package app.graphml.io;

import a.x.a.u.OutputContext;
import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.nodes.EdgeStyleEditor;

/**
 * Writes an edge's drawable object in the handler's edge forms, through the registered
 * {@link EdgeRealizerWriter}.
 */
public class ProxyReader extends HandlerPart implements Serializer {
	public ProxyReader(GraphMLHandler handler) {
		super(handler);
	}

	public void serialize(SerializationEvent event) {
		EdgeRealizerWriter edges = (EdgeRealizerWriter) event.getContext().lookup(EdgeRealizerWriter.class);
		if (event.getItem() instanceof EdgeStyleEditor && edges != null) {
			event.setHandled(edges.write((OutputContext) event.getContext(), (EdgeStyleEditor) event.getItem(), GraphMLHandler.getReaders(handler)));
		}
	}
}
