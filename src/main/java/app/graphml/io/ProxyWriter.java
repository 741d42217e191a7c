package app.graphml.io;

import a.x.a.u.SerializationEvent;
import a.x.a.u.Serializer;
import app.nodes.GraphObject;
import java.util.List;

/**
 * Writes a node realizer through the first of the handler's element serializers for its kind,
 * as an element of the serializer's name.
 */
public class ProxyWriter extends HandlerPart implements Serializer {
	public ProxyWriter(GraphMLHandler handler) {
		super(handler);
	}

	public void serialize(SerializationEvent event) {
		List writers = GraphMLHandler.getWriters(handler);
		for (int i = 0; i < writers.size() && !event.isHandled(); i++) {
			ElementSerializer es = (ElementSerializer) writers.get(i);
			if (es.getRealizerClass().isInstance(event.getItem())) {
				event.getWriter().writeStartElement(es.getElementName(), es.getNamespaceURI());
				es.write((GraphObject) event.getItem(), event.getWriter(), event.getContext());
				event.getWriter().writeEndElement();
				event.setHandled(true);
			}
		}
	}
}
